/*
 * Holds process-wide state for the library and wires its MAM callbacks. init stores the Context
 * and SessionController in static fields, which stay null until it runs, then registers a
 * MamAuthCallback and two notification receivers. One receiver logs each enrollment result. The
 * other raises complianceChanged on a compliance status notification, and ValritorStartActivty
 * consumes that flag on resume. ValritorStartActivty dereferences getAuthProvider, so init has to
 * run first.
 */
package com.sydera.intunemamsdk;

import android.content.Context;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import app.log.SecureLog;
import app.model.SessionController;
import com.sydera.intunemamsdk.auth.MamAuthCallback;

/**
 * This class is a facade to the functionality exposed by this library.
 */

public class ContactsFeature
{
    private static final String TAG = "ValritorLibrary";
    /**
     * Created eagerly, and the private constructor keeps it the only instance; every field is
     * static, so the instance carries no state of its own.
     */
    private static ContactsFeature instance = new ContactsFeature();
    private static SessionController authProvider;
    private static Context context;

    /**
     * Written by the compliance receiver below, and read and cleared by
     * ValritorStartActivty.onMAMResume.
     */
    public static boolean complianceChanged = false;

    private ContactsFeature()
    {
    }

    public static Context getContext()
    {
        return context;
    }

    public static ContactsFeature getInstance()
    {
        return instance;
    }

    public static SessionController getAuthProvider()
    {
        return authProvider;
    }

    /**
     * Each call overwrites the stored context and provider and registers the auth callback and
     * both receivers again; authSheetId is only passed on to MamAuthCallback.
     */
    public static void init(Context context, SessionController provider, int authSheetId)
    {
        ContactsFeature.context = context;
        ContactsFeature.authProvider = provider;

        SecureLog.info(TAG, "init");

        MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);

        enrollmentManager.registerAuthenticationCallback(new MamAuthCallback(context, authSheetId));

        MAMNotificationReceiverRegistry complianceReceiverRegistry = MAMComponents.get(MAMNotificationReceiverRegistry.class);

        // Registered only for MAM_ENROLLMENT_RESULT; it logs "Enrollment Receiver : " plus the
        // result's enum name and changes no state.
        complianceReceiverRegistry.registerReceiver(notification -> {
            StringBuilder messageBuilder = new StringBuilder();
            if (notification instanceof MAMEnrollmentNotification)
            {
                MAMEnrollmentManager.Result enrollmentResult = ((MAMEnrollmentNotification) notification).getEnrollmentResult();
                switch (enrollmentResult)
                {

                }
                messageBuilder.append("Enrollment Receiver : ");
                messageBuilder.append(enrollmentResult.name());
            }
            else
            {
                // Reached only when a notification that is not a MAMEnrollmentNotification
                // arrives; it is logged and still reported as handled.
                messageBuilder.append("Enrollment Receiver, Unexpected notification type received");
            }

             SecureLog.info(TAG, messageBuilder.toString());

            // Returning true reports the notification to the MAM SDK as handled.
            return true;
        }, MAMNotificationType.MAM_ENROLLMENT_RESULT);


        MAMComponents.get(MAMNotificationReceiverRegistry.class).registerReceiver(new MAMNotificationReceiver()
        {
            @Override
            public boolean onReceive(MAMNotification notification)
            {
                // The type check guards the cast. This receiver is registered only for
                // COMPLIANCE_STATUS, so the flag is raised on every compliance notification,
                // whatever status it carries.
                if (notification.getType() == MAMNotificationType.COMPLIANCE_STATUS)
                {
                    MAMComplianceNotification compliant = (MAMComplianceNotification) notification;

                    SecureLog.info(TAG, "MAMNotificationReceiver COMPLIANCE_STATUS : " + notification.getType());

                    complianceChanged = true;

                }
                return true;
            }
        }, MAMNotificationType.COMPLIANCE_STATUS);


    }


}
