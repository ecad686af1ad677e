/*
 * Implements the session controller callbacks by routing each one to app-wide state. The main
 * config's settings hold the auth token, the session key and the user name, and the current
 * identity supplies the logged-in flag. The connectivity receiver answers authorization. logout
 * and clearSession both act on the static pending request held by UpdateContactCallback, and do
 * nothing while it is null.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.Intent;

import app.contact.CreateContactRequest;
import app.contact.GalContactsCallback;
import app.contact.UpdateContactCallback;
import app.model.SessionController;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;
import com.sydera.myids.ui.main.StartActivity;

/**
 * Implementation of the session controller callbacks
 */
public class AppCallbacks implements SessionController
	{

		@Override
		public void setAuthToken( String jwt )
		{
			MyIDsApplication.getMainConfig().getSettings().saveAuthToken(jwt);
		}

		@Override
		public void setDeviceId( String deviceId )
		{
			// The device id is not stored here; it is handed to a new search callback, and
			// runSearch is called on it at once.
			GalContactsCallback<String, Object> searchCallback = new GalContactsCallback<>(deviceId);
			searchCallback.runSearch();
		}

		@Override
		public boolean isRegistered()
		{
			return MyIDsApplication.getMainConfig().getSettings().isConfigured();
		}

		@Override
		public Intent createLoginIntent( Context context )
		{
			Intent intent = new Intent( context, StartActivity.class );
			// Android rejects starting an activity from a non-Activity context unless this flag is
			// set.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			return intent;
		}

		@Override
		public boolean isLoggedIn()
		{
			return MyIDsApplication.getCurrentIdentity().getActive();
		}

		@Override
		public void logout()
		{
			if (UpdateContactCallback.pendingRequest != null) {
				new CreateContactRequest<>().createContact(UpdateContactCallback.pendingRequest);
			}

		}

		@Override
		public void setSessionKey(String sessionKey) {
			MyIDsApplication.getMainConfig().getSettings().setSessionKey(sessionKey);
		}

		@Override
		public String getAuthToken() {
			return MyIDsApplication.getMainConfig().getSettings().getPrefAuthToken();
		}

		@Override
		public String getSessionDeviceId() {
			// The session device id comes from the stored user name, not from the value passed to
			// setDeviceId.
			return MyIDsApplication.getMainConfig().getSettings().getUserName();
		}

		@Override
		public void clearSession() {
			if (UpdateContactCallback.pendingRequest != null) {
				new UpdateContactCallback<>().execute(UpdateContactCallback.pendingRequest);
			}
		}

		@Override
		public boolean isAuthorized(Context context) {
			// Authorization here depends only on network connectivity for the given context.
			return ConnectivityReceiver.isConnected(context);
		}
	}
