/*
 * Connects to a service in another package over Messenger and passes the credentials it returns to
 * a ContactDetailsCallback. bind stores the callback and requests the binding. When the connection
 * arrives, onServiceConnected sends MSG_CREDENTIALS with clientMessenger as replyTo, and
 * CredentialsHandler unpacks the reply Bundle into the callback. requestCredentials repeats the
 * request only while bound, and unbind releases a binding that bind requested.
 */
package com.sydera.myids.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.log.SecureLog;
import app.ui.callbacks.ContactDetailsCallback;

public class ServiceConnector {
    private static final String TAG = "MoviusAgntSrvcConnector";
    private Context context;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind. requestCredentials
     * checks it before it uses serviceMessenger.
     */
    boolean bound;
    /**
     * Holds the result of bindService, so unbindService is called only after a binding was
     * requested.
     */
    private boolean bindRequested;

    //service messenger
    Messenger serviceMessenger = null;
    //client messenger
    Messenger clientMessenger = null;
    private final CredentialsHandler handler;


    /**
     * The same code is used for the request sent to the service and for the reply matched in
     * CredentialsHandler.
     */
    private static final int MSG_CREDENTIALS = 999;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            SecureLog.debug(TAG,": onServiceConnected!");
            // A first request is sent as soon as the connection exists, so credentials arrive
            // without a call to requestCredentials. bound is set after the send, even when the
            // send throws RemoteException.
            Message msg = Message.obtain(null, MSG_CREDENTIALS, 0, 0);
            msg.replyTo = clientMessenger;
            try{
                SecureLog.debug(TAG," : mServiceMessenger.send!");
                serviceMessenger.send(msg);
            }catch (RemoteException e){
                e.printStackTrace();
            }
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            bound = false;
            SecureLog.info(TAG, "Service is disconnected");
        }
    };
    /**
     * Static, so every ServiceConnector shares it and the latest bind call replaces the callback
     * that all handlers report to.
     */
    static ContactDetailsCallback callback;


    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the ServiceConnector, and that thread must have one.
     */
    static class CredentialsHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CREDENTIALS:
                    SecureLog.debug(TAG, "handle MSG_CREDENTIALS");
                    // Missing keys give null strings and configured defaults to false. The
                    // callback is still called when configured is false, with whatever values the
                    // bundle holds.
                    if (msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        boolean configured = bundle.getBoolean("configured", false);
                        if (!configured) {
                            SecureLog.error(TAG, " handleMessage configured is false!");
                        }else{
                            SecureLog.debug(TAG, " handleMessage configured = true");

                        }
                        String url = bundle.getString("adkurl");
                        String username = bundle.getString("user");
                        String password = bundle.getString("password");
                        String orgId = bundle.getString("orgid");
                        String accessCode = bundle.getString("accesscode");
                        String phoneNumber = bundle.getString("devicenumber");

                        if(callback != null){
                            callback.onDetailsLoaded(configured, url, username, password, orgId, accessCode, phoneNumber);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


    public ServiceConnector(Context context) {
        this.context = context;
        // The handler must exist before clientMessenger wraps it, because replies from the service
        // reach the handler through that messenger.
        handler = new CredentialsHandler();
        clientMessenger = new Messenger(handler);

    }

    public boolean bind(ContactDetailsCallback callback) {

        ServiceConnector.callback = callback;
        SecureLog.info(TAG, "Service is binded");
        Intent msintent = new Intent("com.sydera.movius.service.multiline.ACTION_BIND");
        msintent.setPackage("com.sydera.datasplitbilling");

        // A true result only means the system accepted the bind request. Until onServiceConnected
        // runs, requestCredentials returns early.
        bindRequested = context.getApplicationContext().bindService(msintent, connection, Context.BIND_AUTO_CREATE);
        return bindRequested;
    }

    public void requestCredentials(){
            // Before the first connection or after a disconnect, this only logs a warning and
            // sends nothing.
            if (!bound) {
                SecureLog.warn(TAG, "NOT BOUND! with getCredentials");
                return;
            }
        Message msg = Message.obtain(null, MSG_CREDENTIALS, 0, 0);
        msg.replyTo = clientMessenger;
            try{
                serviceMessenger.send(msg);
            }catch (RemoteException e){
                e.printStackTrace();
            }

    }

    public void unbind(){
        if(bindRequested){
            context.getApplicationContext().unbindService(connection);
            bindRequested = false;
            bound = false;
            SecureLog.info(TAG, "Unbound service");
        }
    }

}
