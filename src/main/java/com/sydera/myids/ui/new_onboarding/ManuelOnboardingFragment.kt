/*
 * Collects a company id, user name and password, and sends them to VerifyInfoService once the
 * inputs pass basic checks. The result comes back as a ContactOptions event on EventBus, which
 * handleMarketCodeEval handles on the main thread. That handler checks, in order, the allowed
 * application names, the minimum client version, an SSL handshake error in eval.last and the error
 * codes in eval.first, and then, when eval.favorite is set, navigates by eval.nickname.
 * verifyMeBtn is the shared state: setupViews must assign it before enableVerify or disableVerify
 * run, and events arrive only between onStart and onStop.
 */
package com.sydera.myids.ui.new_onboarding

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputEditText
import com.sydera.multilineforintune.R
import com.sydera.myids.app.MyIDsApplication
import com.sydera.myids.service.receivers.ConnectivityReceiver
import com.sydera.myids.ui.new_onboarding.proclets.VerifyInfoService
import com.sydera.myids.util.AlertUtil
import com.sydera.myids.util.DeviceUtil
import app.contacts.events.ContactOptions
import app.log.SecureLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class ManuelOnboardingFragment : Fragment() {
    private val TAG = "ManuelOnboardingFragment"

     /**
      * Assigned only in setupViews, which runs from onCreateView; calling enableVerify or
      * disableVerify before that throws UninitializedPropertyAccessException.
      */
     lateinit var verifyMeBtn: Button

    @SuppressLint("ClickableViewAccessibility", "CheckResult")
    private fun setupViews(view: View) {
        val companyIdEditText = view.findViewById<View>(R.id.company_id_edt) as EditText
        val userNameEditText = view.findViewById<View>(R.id.username_edt) as EditText
        val passwordEditText = view.findViewById<View>(R.id.etPassword) as TextInputEditText
        var passwordText: String = ""

        verifyMeBtn = view.findViewById<View>(R.id.verify_me_btn) as Button

        //btn starts inactive
        verifyMeBtn.isEnabled = false
        verifyMeBtn.isClickable = false

        //btn action
        verifyMeBtn.setOnClickListener {
            val companyId = companyIdEditText.text.toString()
            val userName = userNameEditText.text.toString()
            passwordText = passwordEditText.text.toString()
            verifyCredentials(companyId, userName, passwordText)
        }

        //live check of the password input
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // The button state is rechecked only when the password field changes; editing the
                // company id or user name alone does not trigger this. For example, an 8-character
                // password with both other fields filled enables the button, while a 7-character
                // password disables it.
                override fun afterTextChanged(password: Editable?) {
                    password?.let {
                        if (password.length >= 8
                            && !TextUtils.isEmpty(companyIdEditText.text.toString())
                            && !TextUtils.isEmpty(userNameEditText.text.toString())
                        ) {
                            enableVerify()
                        } else {
                            disableVerify()
                        }
                    }
                }
            })
        }


    @SuppressLint("UseRequireInsteadOfGet", "UseCompatLoadingForDrawables", "CheckResult")
    fun verifyCredentials(companyID: String, userName: String, password: String) {
        // When offline, only a toast is shown: the client token and the button state are left
        // unchanged.
        if(ConnectivityReceiver.isConnected(activity)) {
            //clear the clientToken
            if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().globalSettings.getClientToken()))
                // Each connected attempt first overwrites a non-empty stored client token with an
                // empty string, before any field is validated.
                MyIDsApplication.getMainConfig().globalSettings.saveClientToken("")

            // The button is disabled even when one of the empty-field toasts below follows, so it
            // stays disabled until the password is edited again or handleMarketCodeEval runs.
            disableVerify()

            // Only the first empty field is reported, checked in the order company id, user name,
            // password.
            when {
                TextUtils.isEmpty(companyID) -> {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        R.string.enter_access_code,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                TextUtils.isEmpty(userName) -> {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        R.string.please_enter_user_name,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                TextUtils.isEmpty(password) -> {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        R.string.please_enter_user_password,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                else -> {
                    // Nothing is returned here; handleMarketCodeEval is the method that re-enables
                    // the button and acts on the verification outcome.
                    VerifyInfoService.startWithCredentials(companyID, userName, password)
                }
            }
        }else{
            Toast.makeText(activity, R.string.call_network_unreachable, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the main thread and only while the fragment is registered, between onStart and
     * onStop. The first matching branch wins, and every alert branch ends processing for this
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMarketCodeEval(eval: ContactOptions) {
        // Re-enabled first so that every outcome below, including error alerts, leaves the user
        // able to retry.
        enableVerify()

        //if this is an older version
        val allowedApplicationNames: Array<String>? =
            DeviceUtil.splitList(MyIDsApplication.getMainConfig().globalSettings.getAllowedApplicationNames())
        val minimumClientVersion = MyIDsApplication.getMainConfig().globalSettings.getMinimumClientVersion()

        // Blocks only when the raw setting is non-empty, its split list is non-null and the
        // stripped application id is absent from it. Only the id is lowercased, so a list entry
        // with capital letters never matches.
        if (!TextUtils.isEmpty(
                MyIDsApplication.getMainConfig().globalSettings.getAllowedApplicationNames()
            )
            && allowedApplicationNames != null
            && !allowedApplicationNames.toList()
                .contains(DeviceUtil.getStrippedApplicationId().lowercase(Locale.getDefault()))
        ) {
            // Posted to the main looper, so the log, store and alert run after this handler has
            // returned.
            Handler(Looper.getMainLooper()).post {
                SecureLog.info(
                    TAG,
                    "This is an older build version . need to upgrade to latest"
                )

                // The error text is stored through setSecondaryName as well as shown in the alert.
                MyIDsApplication.getSettingsStore().setSecondaryName(
                    resources.getString(R.string.allowed_application_name_error)
                )

                activity?.let {
                    AlertUtil.showAlert(
                        it, resources.getString(R.string.allowed_application_name_error)
                    )
                }
            }
        } else if (!TextUtils.isEmpty(minimumClientVersion)
            && !DeviceUtil.isVersionSupported(minimumClientVersion)
        ) {
            // Reached only when the application-name check passed; the version check is skipped
            // when the minimum version setting is empty.
            Handler(Looper.getMainLooper()).post {
                SecureLog.info(
                    TAG,
                    "This is an older build version . need to upgrade to latest"
                )

                val message = resources.getString(R.string.minimum_client_version_error)

                MyIDsApplication.getSettingsStore().setSecondaryName(message)

                activity?.let {
                    AlertUtil.showAlert(
                        it, resources.getString(R.string.minimum_client_version_error)
                    )
                }
            }
        } else {
            // The return inside this inline let leaves handleMarketCodeEval itself, so after an
            // SSL handshake error none of the error codes or the success path are looked at.
            eval.last?.let {
                //if ssl Handshake exception is caught
                if (DeviceUtil.isSslHandshakeError(it)) {
                    Handler(Looper.getMainLooper()).post {
                        SecureLog.info(
                            TAG,
                            "We got SSL Handshake certificate exception...displaying the alert message"
                        )
                        SecureLog.info(
                            TAG,
                            "Previous value of SSL certification: " + MyIDsApplication.getMainConfig()
                                .globalSettings.isCertificateNotValid
                        )
                        activity?.let {
                            AlertUtil.showAlert(
                                it, resources.getString(R.string.ssl_handshake_exception)
                            )
                        }
                        // Marks the certificate as not valid before the hosting activity is
                        // finished; the success branch below sets it back to false.
                        MyIDsApplication.getMainConfig().globalSettings
                            .setCertificateNotValidLocal(true)

                        //close the Activity
                        if (!requireActivity().isFinishing) requireActivity().finish()
                    }
                    return
                }
            }

            //handle the error codes
            if (TextUtils.equals(eval.first, "23013")) {
                // Each listed code in eval.first maps to its own alert and returns at once. An
                // unlisted non-empty code falls through to the eval.favorite check.
                AlertUtil.showOkAlert(getString(R.string.device_number_same), activity)
                return
            }

            if (TextUtils.equals(eval.first, "23014")) {
                AlertUtil.showOkAlert(getString(R.string.mml_already_in_use), activity)
                return
            }

            if (TextUtils.equals(
                    eval.first,
                    "13000"
                )
            ) {
                // This alert is given MyIDsApplication.getCurrentActivity() instead of the
                // fragment's own activity.
                AlertUtil.showOkAlert(
                    getString(R.string.invalid_device_number),
                    MyIDsApplication.getCurrentActivity()
                )
                return
            }

            if (TextUtils.equals(eval.first, "25001")) {
                AlertUtil.showOkAlert(
                    resources.getString(R.string.marketcode_error_orgnotfound),
                    activity
                )
                return
            }

            if (TextUtils.equals(eval.first, "24001")) {
                AlertUtil.showOkAlert(
                    resources.getString(R.string.marketcode_error_othererrors),
                    activity
                )
                return
            }

            // For eval.first "-1", an empty eval.last gives network_unreachable, a value starting
            // with "Connection" (for example "Connection refused") gives connection_failed, and
            // any other text gives exception_occurred.
            if (TextUtils.equals(eval.first, "-1")) {
                if (TextUtils.isEmpty(eval.last))
                    Toast.makeText(activity, R.string.network_unreachable, Toast.LENGTH_LONG).show()
                else {
                    if (eval.last?.startsWith("Connection") == true)
                        Toast.makeText(activity, R.string.connection_failed, Toast.LENGTH_LONG)
                            .show()
                    else
                        Toast.makeText(activity, R.string.exception_occurred, Toast.LENGTH_LONG)
                            .show()
                }
                return
            }

            //If it doesnt have any errors
            if (eval.favorite) {
                // The success path: the certificate-not-valid flag is logged and then cleared.
                SecureLog.info(
                    TAG,
                    "Previous value of SSL certification: " + MyIDsApplication.getMainConfig()
                        .globalSettings.isCertificateNotValid
                )

                MyIDsApplication.getMainConfig().globalSettings.setCertificateNotValidLocal(
                    false
                )

                // Save the settings, track the account actually having been set up.
                if (MyIDsApplication.getMainConfig().globalSettings
                        .isPrimaryLine && !MyIDsApplication.getMainConfig()
                        .globalSettings.isUseAdkIdentities && MyIDsApplication.getMainConfig()
                        .getIds().size > 0
                ) {
                    // Applies only to a primary line that does not use ADK identities and has at
                    // least one id; the identity is read under the map key "1".
                    val ident = MyIDsApplication.getMainConfig().getIds()["1"]!!
                    // The "[mobile]" placeholder is replaced with the number from
                    // resolvePrimaryPhone before the identity is checked.
                    if (TextUtils.equals(ident.number, "[mobile]")) {
                        ident.number =
                            MyIDsApplication.getSettingsStore().resolvePrimaryPhone()
                    }
                    // Only an active identity has the setup flag and current identity saved, and
                    // is closed, before navigating. Otherwise control falls through to the same
                    // navigation without saving.
                    if (ident.getActive()) {
                        MyIDsApplication.getMainConfig().globalSettings
                            .setConfiguredWithSetup(true, null)
                        MyIDsApplication.getMainConfig().globalSettings
                            .setCurrentIdentityLocal(ident.getRowId())
                        MyIDsApplication.getMainConfig().globalSettings.saveSettings()
                        ident.close()
                        navigateTo(eval.nickname)
                        return
                    }
                }

                navigateTo(eval.nickname)
            } else {
                // A result with favorite false and no recognised error code ends here, with no
                // navigation.
                AlertUtil.showOkAlert(
                    resources.getString(R.string.invalid_device_number),
                    activity
                )
            }
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    fun navigateTo(nStep : String) {
       // Only the exact step "getotp" leads to the PIN screen; any other value leads to the device
       // number screen. When the fragment has no view, nothing happens.
       if(nStep.contentEquals("getotp")) Navigation.findNavController(view ?: return).navigate(R.id.pinScreenFragment)
       else Navigation.findNavController(view ?: return).navigate(R.id.deviceNumberScreenFragment)
    }

    fun setupToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.navigation_bar_back_light)
        // The back arrow hands off to the activity's back handling rather than popping this
        // fragment's navigation itself.
        toolbar!!.setNavigationOnClickListener { requireActivity().onBackPressed() }
    }

    /**
     * The background swap keeps the look in step with the state; the initial disable in setupViews
     * changes only the flags, not the background.
     */
    fun disableVerify() {
        verifyMeBtn.apply {
            isEnabled = false
            isClickable = false
            setBackgroundResource(R.drawable.button_bg_disable)
        }
    }

    fun enableVerify() {
        verifyMeBtn.apply {
            isEnabled = true
            isClickable = true
            setBackgroundResource(R.drawable.button_background)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Pan mode shifts the window up when the keyboard opens instead of resizing it, so the
            // focused field stays visible.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
       }


       override fun onCreateView(
           inflater: LayoutInflater, container: ViewGroup?,
           savedInstanceState: Bundle?
       ): View? {
           // Inflate the layout for this fragment
           val view =  inflater.inflate(R.layout.fragment_manuel_onboarding, container, false)
           // setupViews must run on the new view before it is returned, because that is where
           // verifyMeBtn is first assigned.
           setupToolbar(view)
           setupViews(view)
           return view
       }

       override fun onStart() {
           // Registered here and unregistered in onStop, so results posted while the fragment is
           // stopped do not reach handleMarketCodeEval.
           super.onStart()
           //Registering for Event Bus Events
           EventBus.getDefault().register(this)
       }

       override fun onStop() {
           super.onStop()
           //Unregister all the eventbus events
           EventBus.getDefault().unregister(this)
       }
   }
