/*
 * Collects a device number during onboarding, dispatches a pin request for it, and reacts to the
 * result events that come back. The fragment subscribes to the default EventBus in bindViews and
 * unsubscribes in onDestroyView; both handlers run on the main thread. The isMinutesCall flag of
 * the initial config chooses between two paths. When it is set, the number goes through
 * SendEmailSmsLauncher and handleSendEmailSmsServiceStatus reacts. Otherwise it goes through
 * submitDeviceNumber and PasswordFetcher, and handlePwdReqStatus handles the outcome.
 * globalSettings must be loaded in onCreate before the view is bound, because bindViews
 * dereferences it with !!.
 */
package com.sydera.myids.ui.new_onboarding

import android.content.Context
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
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.textfield.TextInputEditText
import com.sydera.multilineforintune.R
import com.sydera.myids.app.MyIDsApplication
import com.sydera.myids.service.actions.PasswordFetcher
import com.sydera.myids.service.receivers.ConnectivityReceiver
import com.sydera.myids.ui.new_onboarding.proclets.SendEmailSmsLauncher
import com.sydera.myids.ui.new_onboarding.proclets.SendEmailSmsResult
import com.sydera.myids.ui.onboarding.fragments.SecurityPinFragment
import com.sydera.myids.util.AlertUtil
import com.sydera.myids.util.DeviceUtil
import com.sydera.myids.util.E164NumberUtils
import com.sydera.myids.util.PhoneCodeUtils
import com.sydera.myids.util.PhoneUtil

import app.log.SecureLog
import app.country.CountryInfo
import app.contacts.events.ExchangeCredentials
import app.contact.GlobalSettings
import app.contact.RankedLabel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.ArrayList
import java.util.Locale

class DeviceNumberScreenFragment : Fragment() {
    /**
     * Built in bindViews from PhoneCodeUtils.buildList and read by updateCountryCode to turn an
     * ISO code into a calling code, so it stays null until the view exists.
     */
    private var countryList: ArrayList<RankedLabel>? = null
    private val logTag = DeviceNumberScreenFragment::class.java.simpleName
    var deviceNumberEdt: TextInputEditText? = null
    var sendPinButton: Button? = null
    var nameView: TextView? = null
    /**
     * Loaded in onCreate from the main config. The welcome text and the click listener read and
     * write it later.
     */
    var globalSettings: GlobalSettings? = null

    /**
     * The connectivity check comes first, so an offline device shows the network toast whatever
     * was typed. A non-empty number that DeviceUtil.isValidExtension rejects stops here with the
     * invalid-number toast.
     */
    fun submitDeviceNumber(deviceNumber: String, con: Context) {
        if (!ConnectivityReceiver.isConnected(con)) {
            Toast.makeText(con, R.string.call_network_unreachable, Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(deviceNumber)) {
            Toast.makeText(con, R.string.messages_number_not_valid, Toast.LENGTH_SHORT).show()
        } else {
            val validate = DeviceUtil.isValidExtension(deviceNumber)
            if (!validate) {
                Toast.makeText(con, R.string.messages_number_not_valid, Toast.LENGTH_SHORT).show()
                return
            }
        }
        val applicationState =
            MyIDsApplication.getSettingsStore()
        // The number is saved as the primary phone before the password request starts.
        applicationState.setPrimaryPhone(deviceNumber)
        PasswordFetcher.startGetPwd(MyIDsApplication.getContext(), deviceNumber, null)
    }

    /**
     * Applies two gates in order, the allowed application names and then the minimum client
     * version. Only after both does it read the result code, which arrives in the event's username
     * field. Codes 0, 23013, 23014/23007 and 13000 end in navigation or an alert. Every other code
     * ends in a long toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePwdReqStatus(status: ExchangeCredentials) {
        val appConfig = MyIDsApplication.getMainConfig()
        // The name gate only applies when the configured string is non-empty and splitList returns
        // a non-null array.
        val allowedAppName = DeviceUtil.splitList(appConfig.initialConfig.allowedApplicationNames)
        val minimumClientVersion = appConfig.initialConfig.minimumClientVersion
        // Stop here when the server no longer accepts this application id or client version
        if (!TextUtils.isEmpty(appConfig.initialConfig.allowedApplicationNames) && allowedAppName != null) {
            val erpDetails: List<String> = listOf(*allowedAppName)
            // Only the current id is lowercased, so a configured entry matches only if it is
            // written in lower case.
            val currentAppName = DeviceUtil.getStrippedApplicationId().lowercase(Locale.getDefault())
            if (!erpDetails.contains(currentAppName)) {
                // On rejection the message is not shown. It is stored as the secondary name in the
                // settings store, in a runnable posted to the main looper that runs after this
                // handler returns.
                Handler(Looper.getMainLooper()).post {
                    SecureLog.info(
                        logTag,
                        "This is an older build version . need to upgrade to latest"
                    )
                    val appVersionNotEqualsMsg =
                        resources.getString(R.string.allowed_application_name_error)
                    val applicationState =
                        MyIDsApplication.getSettingsStore()
                    applicationState.setSecondaryName(appVersionNotEqualsMsg)
                }
                return
            }
        }
        if (!TextUtils.isEmpty(minimumClientVersion) && !DeviceUtil.isVersionSupported(minimumClientVersion)) {
            Handler(Looper.getMainLooper()).post {
                SecureLog.info(logTag, "This is an older build version . need to upgrade to latest")
                val appVersionNotEqualsMsg =
                    resources.getString(R.string.minimum_client_version_error)
                val applicationState =
                    MyIDsApplication.getSettingsStore()
                applicationState.setSecondaryName(appVersionNotEqualsMsg)
            }
            return
        }
        // "0" is success: the navigation graph moves to pinScreenFragment. This is skipped if the
        // fragment currently has no view.
        if (TextUtils.equals(status.username, "0")) {
            val view = view
            if (view != null) {
                Navigation.findNavController(view).navigate(R.id.pinScreenFragment)
            }
            return
        } else if (TextUtils.equals(status.username, "23013")) {
            AlertUtil.showOkAlert(getString(R.string.device_number_same), activity)
            return
        } else if (TextUtils.equals(status.username, "23014") || TextUtils.equals(
                status.username,
                "23007"
            )
        ) {
            AlertUtil.showOkAlert(getString(R.string.mml_already_in_use), activity)
            return
        } else if (TextUtils.equals(status.username, "13000")) {
            AlertUtil.showOkAlert(getString(R.string.invalid_device_number), activity)
            return
        }

        // The first matching branch wins. The server text is checked only after the listed
        // username codes. For "-1", the domain chooses the message: empty gives
        // network_unreachable, and "Connection refused" contains "Connection" and gives
        // connection_failed. Any other domain gives exception_occurred. Unlisted codes show
        // invalid_login_credentials.
        val toast: Toast

        toast = if (status.username == "26010") {
            Toast.makeText(activity, resources.getString(R.string.getpwd_failed_sms), Toast.LENGTH_LONG)
        } else if (TextUtils.equals(status.username, "25001")) {
            Toast.makeText(activity, resources.getString(R.string.getpwd_org_notfound), Toast.LENGTH_LONG)
        } else if (TextUtils.equals(status.username, "15001")) {
            Toast.makeText(activity, resources.getString(R.string.getpwd_usernot_found), Toast.LENGTH_LONG)
        } else if (TextUtils.equals(status.username, "24001") || TextUtils.equals(status.username, "21002")) {
            Toast.makeText(activity, resources.getString(R.string.getpwd_error_othererrors), Toast.LENGTH_LONG)
        } else if (status.server == "Parameter missing: 'User Name'") {
            Toast.makeText(activity, resources.getString(R.string.username_missing_desc), Toast.LENGTH_LONG)
        } else if (status.username == "-1") {
            if (TextUtils.isEmpty(status.domain)) {
                Toast.makeText(activity, R.string.network_unreachable, Toast.LENGTH_LONG)
            } else if (status.domain?.contains("Connection") == true) {
                Toast.makeText(activity, R.string.connection_failed, Toast.LENGTH_LONG)
            } else {
                Toast.makeText(activity, R.string.exception_occurred, Toast.LENGTH_LONG)
            }
        } else {
            Toast.makeText(activity, resources.getString(R.string.invalid_login_credentials), Toast.LENGTH_LONG)
        }
        toast.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleSendEmailSmsServiceStatus(status: SendEmailSmsResult) {

        // Results are acted on only in the minutes-call flow; otherwise they are ignored here.
        if (MyIDsApplication.getMainConfig().initialConfig.isMinutesCall) {

            // On a "0" return code the pin screen is swapped in through the fragment manager
            // instead of the navigation graph.
            if (TextUtils.equals(status.returnCode, "0")) {

                // The replace targets the fragment_place container. If the fragment is detached,
                // activity is null and nothing happens.
                val fragment = PinScreenFragment()
                val activity = activity
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.fragment_place, fragment)
                    ?.commit()
            } else {
                val toast: Toast
                // Only these five codes produce a toast. Any other non-zero code, say "99999",
                // leaves the branch through the return without feedback.
                toast = if (TextUtils.equals(status.returnCode, "25014")) {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.getpwd_org_notfound),
                        Toast.LENGTH_LONG
                    )
                } else if (TextUtils.equals(status.returnCode, "21002")) {
                    Toast.makeText(
                        activity, resources.getString(R.string.username_missing_desc),
                        Toast.LENGTH_LONG
                    )
                } else if (TextUtils.equals(status.returnCode, "22003")) {
                    Toast.makeText(activity, "Invalid value!", Toast.LENGTH_LONG)
                } else if (TextUtils.equals(status.returnCode, "26010")) {
                    Toast.makeText(activity, "failed to send sms message", Toast.LENGTH_LONG)
                } else if (TextUtils.equals(status.returnCode, "24004")) {
                    Toast.makeText(activity, "Inject SMS fails", Toast.LENGTH_LONG)
                } else {
                    return
                }
                toast.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_PAN pans the window instead of resizing it, so the focused number field stays
        // visible above the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Has to be set here rather than later, because bindViews in onCreateView uses
        // globalSettings!!.
        globalSettings = MyIDsApplication.getMainConfig().initialConfig
        SecureLog.infoStrict(logTag, "onCreate")

        // Back press finishes the whole hosting activity instead of popping the back stack.
        // Registering with this as owner ties the callback to the fragment's lifecycle.
        val onBackPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                activity?.finish()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressCallback)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val newView = inflater.inflate(R.layout.fragment_device_number_screen, container, false)
        SecureLog.infoStrict(logTag, "onCreateView")
        bindViews(newView)
        return newView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the register call at the end of bindViews. Each new view registers again, and
        // EventBus throws when a subscriber that is already registered registers twice.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // Fills the field with the detected prefix only while it is empty, so typed digits stay.
        if (deviceNumberEdt?.text.isNullOrEmpty()) {
            // The field can only be empty before the prefix is filled in or after the user clears
            // it.
            updateCountryCode()
        }
    }

    /**
     * Looks up the views, writes the welcome line and loads the country list. It then starts the
     * button disabled and attaches the click and text listeners. Registering on EventBus is the
     * last step.
     */
    fun bindViews(item: View) {
        deviceNumberEdt = item.findViewById(R.id.device_number_edt)
        sendPinButton = item.findViewById(R.id.send_verification_btn)
        nameView = item.findViewById(R.id.name)

        if (nameView != null) {
            // With welcome_text "Welcome" and first name "Sam", the label reads "Welcome Sam,".
            val welcomeText = getString(R.string.welcome_text) + " " + globalSettings!!.adkFirstName + ","
            nameView!!.text = welcomeText
        }
        countryList = PhoneCodeUtils.buildList(requireActivity().applicationContext)

        // The button starts disabled, and only the text watcher below turns it on.
        if (sendPinButton != null) {
            sendPinButton!!.isEnabled = false
        }
        if (sendPinButton != null) {
            sendPinButton!!.isClickable = false
        }
        if (sendPinButton != null) {
            sendPinButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val deviceNumber = deviceNumberEdt?.text.toString()
                    // The typed number is written into globalSettings before either request path
                    // runs.
                    globalSettings?.deviceNumber = deviceNumber
                    // The same isMinutesCall flag gates handleSendEmailSmsServiceStatus, so the
                    // path chosen here matches the handler that acts.
                    if (globalSettings?.isMinutesCall!!) {
                        SendEmailSmsLauncher.start(globalSettings!!.defaultOrgId,
                            globalSettings!!.sipUsername, globalSettings!!.sipPassword, deviceNumber)
                    } else {
                        submitDeviceNumber(deviceNumber, requireActivity())
                    }
                    deviceNumberEdt?.let {
                        // The keyboard is hidden only after the request has been dispatched.
                        SecurityPinFragment.hideKeyboard(MyIDsApplication.getContext(), it)
                    }
                }
            })
        }
        deviceNumberEdt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) {
                    // The send button becomes active once at least 8 characters are entered
                    if (!(editable.length < 8)) {
                        sendPinButton?.isEnabled = true
                        sendPinButton?.isClickable = true
                        // The background changes together with the enabled state, so the button
                        // looks the way it behaves. A prefilled "+44" counts toward the 8
                        // characters: "+4412345" enables the button, while "+44" alone keeps it
                        // disabled.
                        sendPinButton?.setBackgroundResource(R.drawable.button_background)
                    } else {
                        sendPinButton?.isEnabled = false
                        sendPinButton?.isClickable = false
                        sendPinButton?.setBackgroundResource(R.drawable.button_bg_disable)
                    }
                }
            }
        })

        // Comes after all listeners are attached and is undone in onDestroyView.
        EventBus.getDefault().register(this)
    }

    /**
     * Reads the device's own number and normalises it to E.164. CountryInfo then gives an ISO code
     * for it, and idForName looks that code up in countryList. If reading or normalising throws,
     * an empty number is passed to the ISO lookup instead.
     */
    fun updateCountryCode() {
        var msisdn = ""
        try {
            msisdn = E164NumberUtils.normalizeNumber(
                PhoneUtil.getPhoneNumber(requireActivity().applicationContext)
            )
        } catch (e: Exception) {
            SecureLog.error(logTag, " setCountryCode exceptipn:$e")
            msisdn = ""
        }
        // The locale is only logged and plays no part in the lookup.
        val locale = requireActivity().applicationContext.resources.configuration.locale.country
        SecureLog.info(logTag, "locale: $locale")
        val iso = CountryInfo.getIsoForNumber(activity, msisdn)
        val countryCode = PhoneCodeUtils.idForName(
            countryList,
            iso
        ).toString()
        // A result of "0" is treated as no match and leaves the field empty. An id of 44 fills in
        // "+44".
        if (countryCode != "0") {
            deviceNumberEdt?.setText("+$countryCode")
        }
    }
}
