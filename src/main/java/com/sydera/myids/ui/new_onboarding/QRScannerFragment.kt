/*
 * Drives a camera scan of an onboarding QR code and reacts to the server's verdict on it. onStart
 * checks the CAMERA permission and calls initScanner, either at once or from the permission
 * result. The decode callback splits the scanned text into org and clToken, saves the token and
 * starts VerifyInfoService. The outcome comes back as an EventBus ContactOptions event that
 * handleMarketCodeEval checks in a fixed order: allowed application names, minimum client version,
 * SSL handshake failure, then the status code. onPause frees the camera and unregisters from
 * EventBus, so events arrive only while the fragment is registered.
 */
package com.sydera.myids.ui.new_onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import app.contacts.events.ContactOptions
import app.contact.GlobalSettings
import app.log.SecureLog
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.zxing.Result
import com.sydera.multilineforintune.R
import com.sydera.myids.app.MyIDsApplication
import com.sydera.myids.ui.new_onboarding.proclets.VerifyInfoService
import com.sydera.myids.util.AlertUtil
import com.sydera.myids.util.DeviceUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class QRScannerFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var firstArg: String? = null
    private var secondArg: String? = null
    /**
     * Replaced by a new scanner on every initScanner call; null until the permission has been
     * granted, so the lifecycle methods reach it through safe calls.
     */
    internal var codeScanner: CodeScanner? = null
    private lateinit var scannerView: CodeScannerView
    private val TAG = "QRScannerFragment"
    /**
     * Organisation code cut out of the scanned URL by parseToken and passed to VerifyInfoService;
     * it keeps its previous value when parsing fails.
     */
    var org: String = ""
    /**
     * Text after the first "ct=" in the scanned code, saved to GlobalSettings once parsing
     * succeeds.
     */
    var clToken:String = ""
    /**
     * onRequestPermissionsResult checks for this code, so it must match the code used in
     * checkCameraPermission.
     */
    var CAMERA_REQ_CODE: Int = 521
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            firstArg = it.getString(ARG_PARAM1)
            secondArg = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_qrscanner, container, false)
        setupToolbar(view)
        // initScanner builds the CodeScanner on this view, so it has to be set before onStart runs
        // the permission check.
        scannerView = view.findViewById<CodeScannerView>(R.id.scanner_view)!!

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Releasing the camera here lets other apps use it; the preview comes back through onResume,
     * or through onStart when the fragment was stopped.
     */
    override fun onPause() {
        codeScanner?.let {
            it.releaseResources()
            it.isFlashEnabled = false
        }
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    /**
     * Does nothing until initScanner has created the scanner.
     */
    override fun onResume() {
        super.onResume()
        codeScanner?.startPreview()
    }

    /**
     * This runs on every start, so the scanner is rebuilt and the EventBus registration that
     * onPause removed is restored.
     */
    override fun onStart() {
        super.onStart()
        checkCameraPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQ_CODE) {
            // An empty grantResults array, as when the request is cancelled, counts as a denial
            // and goes to PermissionResultHandler.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initScanner()
            } else {
                PermissionResultHandler.handleDenied(activity, requestCode)
            }
        }
    }

    /**
     * Exceptions, including the one thrown when the fragment has no activity, are caught and only
     * logged, which leaves codeScanner unchanged.
     */
    private fun initScanner() {
        try {
            // Registering first means the verification result can be delivered once a code is
            // decoded; the isRegistered check avoids registering twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            codeScanner = activity?.let { CodeScanner(it, scannerView) }!!
            codeScanner!!.apply {
                camera = CodeScanner.CAMERA_BACK
                formats = CodeScanner.ALL_FORMATS
                autoFocusMode = AutoFocusMode.SAFE
                // With SINGLE mode the preview stops after one decode, which is why the click
                // listener below restarts it.
                scanMode = ScanMode.SINGLE
                isAutoFocusEnabled = true
                isTouchFocusEnabled = false
                isFlashEnabled = false
                decodeCallback = object : DecodeCallback {
                    override fun onDecoded(result: Result) {
                        // The library calls back on its decoder thread, so the parsing and the
                        // service start are moved to the UI thread.
                        requireActivity().runOnUiThread {
                            SecureLog.infoStrict(TAG, "QR code Result received")

                            parseToken(result.text)
                            // org is used even when parseToken failed part way, because parseToken
                            // catches its own exceptions.
                            VerifyInfoService.startWithMarketCode(org)


                        }
                    }
                }
                errorCallback = object : ErrorCallback {
                    override fun onError(error: Exception) {
                        requireActivity().runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Camera initialization error: ${error.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
            // Tapping the preview restarts the camera after a single-mode decode or an error.
            scannerView.setOnClickListener {
                codeScanner!!.startPreview()
            }
        } catch (e: Exception) {
            SecureLog.error(TAG, e.message)
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread; each guard below returns after
     * posting its alert, so only the first failing check reports.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleMarketCodeEval(eval: ContactOptions) {
        //Possible provisioning results
        //Status: 13000, Message: Success
        //Status: 25001, Message: The organization is not found.
        //Status: 23013 Message: Device has the same device number of set.
        //Status: 23014 Message: Device has MML as primary line already.

        val allowedNamesMatch = DeviceUtil.splitList(MyIDsApplication.getMainConfig().globalSettings.getAllowedApplicationNames())
        val minClientVersion = MyIDsApplication.getMainConfig().globalSettings.getMinimumClientVersion()

        //check for applicationName is matching or not
        if (!TextUtils.isEmpty(MyIDsApplication.getMainConfig().globalSettings.getAllowedApplicationNames())) {
            // Comparison uses the lower-cased stripped application id; a null split result skips
            // this check.
            if (allowedNamesMatch != null && !allowedNamesMatch.toList()
                    .contains(DeviceUtil.getStrippedApplicationId().lowercase(Locale.getDefault()))
            ) {
                // Posting puts the alert in a later main-thread message, after the current event
                // dispatch has finished.
                Handler(Looper.getMainLooper()).post(Runnable {
                    SecureLog.info(
                        TAG,
                        "This is an older build version . need to upgrade to latest"
                    )
                    MyIDsApplication.getSettingsStore().setSecondaryName(this.resources.getString(R.string.allowed_application_name_error))
                    val activity = activity
                    activity?.let {
                        AlertUtil.showAlert(
                            activity,
                            this.resources.getString(R.string.allowed_application_name_error)
                        )
                    }
                })
                return
            }
        }
        // Runs only when a minimum version is configured; an empty setting accepts every build.
        if (!TextUtils.isEmpty(minClientVersion) && !DeviceUtil.isVersionSupported(
                minClientVersion
            )
        ) {
            Handler(Looper.getMainLooper()).post(Runnable {
                SecureLog.info(
                    TAG,
                    "This is an older build version . need to upgrade to latest"
                )
                MyIDsApplication.getSettingsStore().setSecondaryName(this.resources.getString(R.string.minimum_client_version_error))
                val activity = activity
                activity?.let {
                    AlertUtil.showAlert(
                        activity,
                        this.resources.getString(R.string.minimum_client_version_error)
                    )
                }
            })
            return
        }
        // A null eval.last makes isSSLException null, which skips this branch.
        val isSSLException = eval.last?.let { DeviceUtil.isSslHandshakeError(it) }
        if (isSSLException != null && isSSLException) {
            Handler(Looper.getMainLooper()).post(Runnable {
                SecureLog.info(
                    TAG,
                    "We got SSL Handshake certificate exception...displaying the alert message"
                )
                SecureLog.info(
                    TAG,
                    "Previous value of SSL certification: " + MyIDsApplication.getMainConfig().globalSettings.isCertificateNotValid()
                )
                val activity = activity
                activity?.let {
                    AlertUtil.showAlert(
                        activity,
                        this.resources.getString(R.string.ssl_handshake_exception)
                    )
                }
                // Marks the certificate as invalid before finishing the activity; the favorite
                // branch below sets this flag back to false.
                MyIDsApplication.getMainConfig().globalSettings.setCertificateNotValid(true)

                // The isFinishing check stops finish from being called on an activity that is
                // already closing.
                if (!requireActivity().isFinishing) {
                    requireActivity().finish()
                }
            })
            return
        }

        val errorMsg: String
        // Codes 23013, 23014, 25001 and 24001 each pick a message for the OK alert at the end;
        // 13000, -1 and any other code return early without it.
        if (TextUtils.equals(eval.first, "23013")) {
            errorMsg = getString(R.string.device_number_same)
        } else if (TextUtils.equals(eval.first, "23014")) {
            errorMsg = getString(R.string.mml_already_in_use)
        } else if (TextUtils.equals(eval.first, "13000")) {
            // Success

            codeScanner?.isFlashEnabled = true
            // Status 13000 turns the flash on and returns without an alert or navigation.
            return
        } else if (TextUtils.equals(eval.first, "25001")) {
            errorMsg = resources.getString(R.string.marketcode_error_orgnotfound)
        } else if (TextUtils.equals(eval.first, "24001")) {
            errorMsg = resources.getString(R.string.marketcode_error_othererrors)
        } else if (TextUtils.equals(eval.first, "-1")) {
            //Network exceptions
            val messageId: Int =
                if (TextUtils.isEmpty(eval.last)) R.string.network_unreachable else if (eval.last
                        .contains("Connection")
                ) R.string.connection_failed else R.string.exception_occurred
            // The message is chosen from eval.last: empty gives network_unreachable, text
            // containing "Connection" gives connection_failed, and anything else, such as
            // "Timeout", gives exception_occurred.
            Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show()
            return
        } else {
            // For a code not listed above, favorite decides whether onboarding goes on; when it is
            // false only the flash is turned on.
            if (eval.favorite) {
                SecureLog.info(
                    TAG,
                    "Previous value of SSL certification: " + MyIDsApplication.getMainConfig().globalSettings.isCertificateNotValid
                )
                val currentCfg: GlobalSettings = MyIDsApplication.getMainConfig().globalSettings
                MyIDsApplication.getMainConfig().globalSettings.setCertificateNotValid(false)
                // Only a primary-line setup without ADK identities tries to finish configuration
                // with identity "1"; every other case falls through to plain navigation.
                if (currentCfg.isPrimaryLine && !currentCfg.isUseAdkIdentities) {
                    if (MyIDsApplication.getMainConfig().ids.size > 0) {
                        val id = MyIDsApplication.getMainConfig().ids["1"]
                        // The "[mobile]" placeholder is replaced with the phone number resolved
                        // from the settings store before the identity is checked.
                        if (TextUtils.equals(id!!.number, "[mobile]")) {
                            id.number = MyIDsApplication.getSettingsStore().resolvePrimaryPhone()
                        }
                        // An active identity marks setup as configured, makes it the current
                        // identity, saves and closes it, then navigates; an inactive one still
                        // navigates through the code below.
                        if (id.getActive()) {
                            currentCfg.setConfiguredWithSetup(true, null)
                            currentCfg.setCurrentIdentityLocal(id.getRowId())
                            currentCfg.saveSettings()
                            id.close()
                            navigateToStep(eval.nickname)
                            return
                        }
                    }
                }
                navigateToStep(eval.nickname)
                return
            }
            codeScanner?.isFlashEnabled = true
            return

        }
        // Reached only by the four error codes that set errorMsg.
        AlertUtil.showOkAlert(errorMsg, activity)
    }


    /**
     * The step name "getotp" leads to the PIN screen and any other value to the device-number
     * screen; nothing happens once the view has been destroyed.
     */
    fun navigateToStep(nStep: String) {
        view?.let {
            if (nStep.contentEquals("getotp")) {
                Navigation.findNavController(it)
                    .navigate(R.id.pinScreenFragment)
            } else {
                Navigation.findNavController(it)
                    .navigate(R.id.deviceNumberScreenFragment)
            }
        }
    }

    /**
     * Example: "a//b//org1.host/p?ct=T1" gives org "org1" and clToken "T1", because the host is
     * taken from the third "//" segment.
     */
    fun parseToken(token: String) {
        try {
            // Index 0 keeps everything before the first "ct=", or the whole text when "ct=" is
            // missing.
            org =  token.split("ct=")[0]
            org = org.trim()
            // A string with fewer than two "//" separators throws here, so org keeps the text
            // before "ct=" and no token is saved.
            org = org.split("//")[2]
            org = org.trim()
            org = org.split("/")[0]
            org = org.trim()
            org = org.split(".")[0]
            org = org.trim()
            SecureLog.infoStrict(TAG, "Org = $org")
            // Only the text between the first and any second "ct=" is kept; a code without "ct="
            // throws here after org is already set.
            clToken = token.split("ct=")[1].trim()
            SecureLog.infoStrict(TAG, "clToken received")
            // The token is saved only when both parts were parsed without an exception.
            val currentCfg: GlobalSettings = MyIDsApplication.getMainConfig().globalSettings
            currentCfg.saveClientToken(clToken)
        } catch (e: java.lang.Exception) {
            SecureLog.error(TAG, e.message)
        }

    }



    /**
     * The permission is requested only when it is denied; otherwise the scanner is built at once.
     */
    fun checkCameraPermission() {
        val activity = requireActivity();
        //Check only if CAMERA permission is granted
        if (ContextCompat.checkSelfPermission(
                activity.baseContext,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // The fragment's requestPermissions is used, so the result comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQ_CODE
            )
        } else {
            initScanner()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new WelcomeScreenFragment instance
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): WelcomeScreenFragment {
            // Both strings are stored under ARG_PARAM1 and ARG_PARAM2 in the arguments bundle of
            // the fragment that is returned.
            val fragment = WelcomeScreenFragment()
            val bundle = Bundle()
            bundle.putString(ARG_PARAM1, param1)
            bundle.putString(ARG_PARAM2, param2)
            fragment.arguments = bundle
            return fragment
        }
        const val ARG_PARAM1 = "param1"
        const val ARG_PARAM2 = "param2"

        // Read and write codeScanner for QRScannerCodeScannerRef, the reference to that property.
        @JvmStatic
        fun `access$getCodeScanner$p`(fragment: QRScannerFragment): CodeScanner? = fragment.codeScanner

        /**
         * The setter assigns the field as it is and does not release a scanner that is already
         * there.
         */
        @JvmStatic
        fun `access$setCodeScanner$p`(fragment: QRScannerFragment, value: CodeScanner?) {
            fragment.codeScanner = value
        }
    }

    /**
     * Only a layout that has a toolbar view gets the back icon and the handler.
     */
    fun setupToolbar(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationIcon(R.drawable.navigation_bar_back_light)
            // The listener is on the whole toolbar, so a tap anywhere on it goes back, not only a
            // tap on the icon.
            setOnClickListener {
               activity?.onBackPressed()
            }
        }
    }

}
