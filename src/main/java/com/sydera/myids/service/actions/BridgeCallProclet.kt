/*
 * Passes a bridge call from a caller to a background service, which later sends it to a web API.
 * The companion's start packs seven strings into an Intent, registers a BridgeCallProclet as the
 * handler for the action if none is registered yet, and enqueues the intent. When the service runs
 * the action, runAction reads the same extras back and passes them to sendCall, which builds the
 * request bundle, calls bridgeCall and logs the reply. The extra key strings in start and
 * runAction must match exactly, or the values arrive as null.
 */
package com.sydera.myids.service.actions

import android.content.Intent
import android.os.Bundle
import app.log.SecureLog
import com.sydera.myids.app.MyIDsApplication
import com.sydera.myids.service.BackProcessorService
import com.sydera.myids.util.adk.WebRequestAPI

class BridgeCallProclet : BaseServiceAction() {

    /**
     * A key that is missing from the extras yields null, and sendCall then leaves that field out
     * of the request.
     */
    override fun runAction(extras: Bundle) {
        sendCall(extras.getString("com.sydera.myids.service.extra.DEVICE_NUM"),
                extras.getString("com.sydera.myids.service.extra.SIPPASSWORD"),
                extras.getString("com.sydera.myids.service.extra.PEER"),
                extras.getString("com.sydera.myids.service.extra.CONNECTED_TO"),
                extras.getString("com.sydera.myids.service.extra.GUEST"),
                extras.getString("com.sydera.myids.service.extra.SESSION_ID"),
                extras.getString("com.sydera.myids.service.extra.ADK_ADDRESS")
        )
    }

    private fun sendCall(deviceNum: String?, sipPassword: String?, peer: String?, connected_to: String?, guest: String?, session_id: String?, adkaddress: String?) {
        val input = Bundle()
        // Numbers are sent without the leading "+" and surrounding whitespace
        deviceNum?.let { input.putString("device_number", it.replace("+","").trim()) }
        // The SIP password is passed through as given, unlike the number fields, where " +4930 "
        // becomes "4930".
        sipPassword?.let { input.putString("sip_password", it) }
        peer?.let { input.putString("peer", it.replace("+","").trim()) }
        connected_to?.let { input.putString("connected_to", it.replace("+","").trim()) }
        guest?.let { input.putString("guest", it.replace("+","").trim()) }
        // Unlike the other fields, session_id is put even when null, so the key is always present
        // in the request.
        input.putString("session_id", session_id)

        // The reply's "return[1]" and "desc[1]" entries are only logged; nothing else here reads
        // the result.
        val response = WebRequestAPI().bridgeCall(input, adkaddress)
        SecureLog.info("BridgeCallProclet", "run() - Response ret :"
                + response.getString("return[1]")
                + " desc "
                + response.getString("desc[1]"))
    }

    companion object {
        private const val ACTION_BRIDGE_CALL = "com.sydera.myids.service.action.bridgecall"
        private const val TAG = "BridgeCallProclet"

        lateinit var startAction : Any

        /**
         * Queues a bridge call with the given parameters on [BackProcessorService],
         * registering this proclet as the handler of the action first if none is registered.
         */
        @JvmStatic
        fun start(DeviceNumber: String,
                  SipPassword: String,
                  peer: String,
                  connected_to: String,
                  guest: String,
                  session_id: String,
                  adkaddress: String) {
            // The application context is used, so callers need no context of their own.
            val context = MyIDsApplication.getContext()
            val intent = Intent(context, BackProcessorService::class.java).apply {
                action = ACTION_BRIDGE_CALL
                putExtra("com.sydera.myids.service.extra.DEVICE_NUM", DeviceNumber)
                putExtra("com.sydera.myids.service.extra.SIPPASSWORD", SipPassword)
                putExtra("com.sydera.myids.service.extra.PEER", peer)
                putExtra("com.sydera.myids.service.extra.CONNECTED_TO", connected_to)
                putExtra("com.sydera.myids.service.extra.GUEST", guest)
                putExtra("com.sydera.myids.service.extra.SESSION_ID", session_id)
                putExtra("com.sydera.myids.service.extra.ADK_ADDRESS", adkaddress)
            }

            // The handler is registered before the intent is enqueued, so it is in place when the
            // service processes the action; later calls reuse that instance.
            if (!BackProcessorService.hasHandler(ACTION_BRIDGE_CALL)) {
                BackProcessorService.registerHandler(ACTION_BRIDGE_CALL, BridgeCallProclet())
            }
            BackProcessorService.enqueueAction(context, intent)
        }
    }
}
