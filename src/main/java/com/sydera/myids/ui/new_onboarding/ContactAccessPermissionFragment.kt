/*
 * Shows an onboarding screen that explains the contact and phone permissions, asks for them when
 * the accept text is tapped, and moves the onboarding flow on. When the key permissions are
 * granted, one of two paths follows: a stored deferred link is parsed into an organization and a
 * client token and handed to VerifyInfoService, or the app navigates to the welcome screen.
 * ContactOptions events reach the fragment over EventBus while it is started. handleMarketCodeEval
 * checks each event for app-name, version and SSL problems, turns codes into alerts, and on
 * success goes to the PIN or device-number screen. The org field is filled by parseToken and then
 * read by the verification call.
 */
package com.sydera.myids.ui.new_onboarding

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.contact.Identity
import app.contacts.events.ContactOptions
import app.log.SecureLog
import app.permission.PermissionsUtil
import com.sydera.multilineforintune.R
import com.sydera.myids.app.MyIDsApplication
import com.sydera.myids.ui.new_onboarding.proclets.VerifyInfoService
import com.sydera.myids.util.AlertUtil
import com.sydera.myids.util.DeviceUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class ContactAccessPermissionFragment : Fragment() {
    private var tvEula: TextView? = null
    private var contactPerm: TextView? = null
    private var phonePerm: TextView? = null
    private var prompt: TextView? = null
    private var mAccept: TextView? = null
    /**
     * Filled by parseToken with the first label of the link's host. It stays empty until a
     * deferred link is parsed.
     */
    var org: String = ""
    /**
     * Holds the text after "ct=" in the deferred link. parseToken also saves it into global
     * settings.
     */
    var clToken: String = ""
    private val TAG = "ContactAccessPermissionFragment"
    /**
     * Requested when enterprise managers are off. The grant check reads only the first two
     * results, here READ_CONTACTS and READ_PHONE_STATE.
     */
    var PERMISSIONS: Array<String> = arrayOf(
        android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.READ_PHONE_STATE,
        android.Manifest.permission.CALL_PHONE,
        android.Manifest.permission.USE_SIP,
        android.Manifest.permission.WRITE_CONTACTS
    )

    /**
     * Uses the fragment's requestPermissions, so the result comes back to
     * onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE. Nothing is requested while the
     * fragment has no activity.
     */
    private fun requestAppPermissions() {

        if (MyIDsApplication.getMainConfig().enterpriseManagers.isEnabled()) {
            if (activity != null) {
                requestPermissions(ubsPermissions, PERMISSIONS_REQUEST_CODE)
            }
        } else {
            if (activity != null) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE)
            }
        }
    }

    /**
     * Requested when enterprise managers are on. Its first two entries, READ_CONTACTS and
     * WRITE_CONTACTS, decide whether onboarding goes on.
     */
    var ubsPermissions: Array<String> = arrayOf(
        android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.WRITE_CONTACTS,
        android.Manifest.permission.USE_SIP
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_contact_permission, container, false)
        tvEula = view.findViewById<View>(R.id.tvEula) as TextView
        contactPerm = view.findViewById<View>(R.id.contactPerm) as TextView
        phonePerm = view.findViewById<View>(R.id.phonePerm) as TextView
        // The phone text is hidden in the enterprise case, which matches ubsPermissions having no
        // phone permissions.
        if (MyIDsApplication.getMainConfig().enterpriseManagers.isEnabled()) {
            phonePerm!!.visibility = View.GONE
        } else {
            phonePerm!!.text = Html.fromHtml(getString(R.string.phone_string))
        }
        prompt = view.findViewById<View>(R.id.prompt) as TextView
        mAccept = view.findViewById<View>(R.id.contact_accept) as TextView
        // Tapping accept is the only thing that starts the permission request.
        mAccept!!.setOnClickListener(View.OnClickListener { requestAppPermissions() })


        tvEula!!.text = resources.getString(R.string.permission_title)

        // The app name fills the format placeholder before the string is rendered as HTML.
        contactPerm!!.text = Html.fromHtml(String.format(resources.getString(R.string.contact_string),
            resources.getString(R.string.app_name)))

        prompt!!.text = String.format(resources.getString(R.string.welcome_to_workphone),
            resources.getString(R.string.app_name))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first two grant results are checked. An empty result array or any denial there
        // is passed to PermissionsUtil instead.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                // A non-empty deferred link is parsed before startWithMarketCode so that org is
                // set. If parsing fails, org keeps whatever value it reached.
                if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().globalSettings.deferredLink)) {
                    val marketCode = MyIDsApplication.getMainConfig().getGlobalSettings().deferredLink
                    parseToken(marketCode)
                    VerifyInfoService.startWithMarketCode(org)
                } else {
                    // view is null after the view is destroyed, so navigation is skipped rather
                    // than failing.
                    val activityV: View? = view
                    activityV?.let { Navigation.findNavController(it).navigate(R.id.welcomeScreenFragment) }
                }
            } else {
                PermissionsUtil.onRequestPermissionsResult(requireActivity(), requestCode, permissions, grantResults)
            }
        }
    }


    // Takes the organization from the first host label of the link and the client token after "ct=".
    fun parseToken(token: String) {
        // Example: "a//b//myorg.host.com/x?ct=tok" is cut before "ct=" to
        // "a//b//myorg.host.com/x?". Index 2 after splitting on "//" gives "myorg.host.com/x?",
        // the part before "/" is "myorg.host.com", and the part before "." is "myorg". clToken is
        // then "tok". A link with fewer than two "//" or no "ct=" throws an index error. That
        // error is caught below and the token is not saved.
        try {
            org = token.split("ct=")[0].trim()
            org = org.split("//")[2].trim()
            org = org.split("/")[0].trim()
            org = org.split(".")[0].trim()
            SecureLog.infoStrict(TAG, "Org = $org")
            clToken = token.split("ct=")[1].trim()
            // Only the token length is logged.
            SecureLog.infoStrict(TAG, "clToken length = " + clToken.trim().length)
            MyIDsApplication.getMainConfig().globalSettings.saveClientToken(clToken)

        } catch (e: Exception) {
            SecureLog.error(TAG, e.message)
        }
    }

    /**
     * "getotp" leads to the PIN screen, and any other step leads to the device-number screen.
     * Without a view nothing happens.
     */
    fun navigateToStep(nStep: String) {

        if (nStep.contentEquals("getotp")) {
            val view = view ?: return
            Navigation.findNavController(view).navigate(R.id.pinScreenFragment)
        } else {
            val view = view ?: return
            Navigation.findNavController(view).navigate(R.id.deviceNumberScreenFragment)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means ContactOptions events are handled
        // only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Checks run in a fixed order and each one returns early: allowed application names, minimum
     * client version, then SSL handshake failure. Only after these is the code in eval.first read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMarketCodeEval(eval: ContactOptions) {
        val allowedApplicationNames = DeviceUtil.splitList(MyIDsApplication.getMainConfig().globalSettings.allowedApplicationNames)
        val minimumClientVersion: String? = MyIDsApplication.getMainConfig().globalSettings.minimumClientVersion
        // The check applies only when the setting is non-empty and splits into a list. The
        // stripped application id is lowercased with the default locale before lookup, so entries
        // must be lowercase to match.
        if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().globalSettings.allowedApplicationNames)
            && allowedApplicationNames != null
        ) {
            val listName = allowedApplicationNames.toList()
            if (!listName.contains(DeviceUtil.getStrippedApplicationId().lowercase(Locale.getDefault()))) {
                // Posting to the main looper shows the alert after this handler returns. The
                // message is also stored as the settings store's secondaryName.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    SecureLog.info(TAG, "This is an older build version . need to upgrade to latest")
                    val noteToSend = resources.getString(R.string.allowed_application_name_error)
                    MyIDsApplication.getSettingsStore().secondaryName = noteToSend
                    if (activity != null) {
                        AlertUtil.showAlert(activity, resources.getString(R.string.allowed_application_name_error))
                    }
                }
                return
            }
        }
        // True when a minimum version is set and DeviceUtil reports it unsupported. An empty
        // setting skips the check.
        val isUpdateDone = !TextUtils.isEmpty(minimumClientVersion) && !DeviceUtil.isVersionSupported(minimumClientVersion)
        if (isUpdateDone) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                SecureLog.info(TAG, "This is an older build version . need to upgrade to latest")
                val noteToSend = resources.getString(R.string.minimum_client_version_error)
                MyIDsApplication.getSettingsStore().secondaryName = noteToSend
                if (activity != null) {
                    AlertUtil.showAlert(activity, resources.getString(R.string.minimum_client_version_error))
                }
            }
            return
        }
        val exception = eval.last
        // Any exception in eval.last that DeviceUtil classes as an SSL handshake error ends
        // onboarding. The alert is shown, the certificate flag is set locally, and the activity is
        // finished unless it is already finishing.
        if (exception != null && DeviceUtil.isSslHandshakeError(exception)) { //SSL Handshake certificate exception.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post{
                    SecureLog.info(TAG, "We got SSL Handshake certificate exception...displaying the alert message")
                    val globalSettings = MyIDsApplication.getMainConfig().globalSettings
                    SecureLog.info(TAG, "Previous value of SSL certification: " + globalSettings.isCertificateNotValid)
                    if (activity != null) {
                        AlertUtil.showAlert(activity, resources.getString(R.string.ssl_handshake_exception))
                    }
                    MyIDsApplication.getMainConfig().globalSettings.setCertificateNotValidLocal(true)
                    val requireActivity : Activity = requireActivity()
                    if (!requireActivity.isFinishing)
                        requireActivity().finish()
            }
            return
        }
        // Each listed code in eval.first shows its own alert string. For "-1" a toast is picked
        // from eval.last: empty gives network_unreachable, text containing "Connection" gives
        // connection_failed, and anything else gives exception_occurred.
        if (java.util.Objects.equals(eval.first, "23013")) {
            AlertUtil.showOkAlert(getString(R.string.device_number_same), activity)
        } else if (java.util.Objects.equals(eval.first, "23014")) {
            AlertUtil.showOkAlert(getString(R.string.mml_already_in_use), activity)
        }else if (java.util.Objects.equals(eval.first, "13000")) {
            AlertUtil.showOkAlert(getString(R.string.invalid_device_number), activity)
        } else if (java.util.Objects.equals(eval.first, "25001")) {
            AlertUtil.showOkAlert(resources.getString(R.string.marketcode_error_orgnotfound), activity)
        } else if (java.util.Objects.equals(eval.first, "24001")) {
            AlertUtil.showOkAlert(resources.getString(R.string.marketcode_error_othererrors), activity)
        } else if (java.util.Objects.equals(eval.first, "-1")) {
            val toastText = when {
                TextUtils.isEmpty(eval.last) -> R.string.network_unreachable
                eval.last?.contains("Connection") == true -> R.string.connection_failed
                else -> R.string.exception_occurred
            }
            Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show()
        } else if (eval.favorite) {
            val globalSettings = MyIDsApplication.getMainConfig().globalSettings
            SecureLog.info(TAG, "Previous value of SSL certification: " + globalSettings.isCertificateNotValid)
            MyIDsApplication.getMainConfig().globalSettings.setCertificateNotValidLocal(false)
            // For a primary line that does not use ADK identities and has at least one id, the
            // identity under key "1" is checked. Its "[mobile]" number is replaced with the
            // resolved primary phone.
            if (globalSettings.isPrimaryLine && !globalSettings.isUseAdkIdentities
                && MyIDsApplication.getMainConfig().ids.size > 0
            ) {
                val identity = MyIDsApplication.getMainConfig().ids["1"] as Identity
                if (TextUtils.equals(identity.number, "[mobile]")) {
                    identity.number = MyIDsApplication.getSettingsStore().resolvePrimaryPhone()
                }
                // An active identity is stored as configured and current, settings are saved and
                // the identity is closed before navigating. An inactive one falls through to plain
                // navigation and leaves these settings unchanged.
                if (identity.getActive()) {
                    globalSettings.setConfiguredWithSetup(true, null)
                    globalSettings.setCurrentIdentityLocal(identity.getRowId())
                    globalSettings.saveSettings()
                    identity.close()
                    val nextStep = eval.nickname
                    if (nextStep != null) {
                        navigateToStep(nextStep)
                    }
                    return
                }
            }
            // nickname names the next step. When it is null the fragment stays on this screen.
            val nextStep = eval.nickname
            if (nextStep != null) {
                navigateToStep(nextStep)
            }
        } else {
            // A code not listed above that is also not a favorite result shows
            // market_code_invalid.
            AlertUtil.showOkAlert(resources.getString(R.string.market_code_invalid), activity)
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that results of other requests are ignored.
         */
        private const val PERMISSIONS_REQUEST_CODE = 1117
    }
}
