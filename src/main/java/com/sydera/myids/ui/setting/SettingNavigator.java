package com.sydera.myids.ui.setting;

import android.content.Context;
import android.content.Intent;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

/** This class is used to select the activity class and template used to render a page of settings. */

public class SettingNavigator {

    // Sets the activity class based on the template being opened
    private static void setActivityClass(Context context, SettingTemplate template, Intent intent) {
        // Templates not listed leave the SettingActivity class set by the caller.
        switch(template) {
            case MainSettings:
            case IdentityCallsSettings:
            case IdentityContacts:
            case IdentityCallHandling:
            case IdentityCallHandlingAddNumber:
            case IdentityBlockCallers:
            case IdentityCFSMSOnlyUBS:
            case E911EditPersonalInformation:
                intent.setClass(context, IdentitySettingActivity.class);
                // Only with a single identity is the active identity id added; in
                // startIdentityTemplate this replaces the IdentityId already put there.
                if ((MyIDsApplication.countIdentities() <= 1)) {
                    intent.putExtra("IdentityId", MyIDsApplication.getActiveIdentityId());
                }
                intent.putExtra("LayoutResId", R.layout.settings_main_layout);
                break;
            case CallFeedBack:
                intent.setClass(context, CallFeedbackActivity.class);
                break;
            case IdentityAdd:
                // No IdentityId: the screen fills a new identity, not the current one.
                intent.setClass(context, IdentityAddActivity.class);
                break;
            default:
                break;
        }
    }

    // Starts the settings activity with the given template and title id
    public static void startTemplate(Context context, SettingTemplate template, int titleId) {
        Intent intent = new Intent(context, SettingActivity.class);

        // Flags are chosen by title id, not template; the call feedback title replaces
        // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_REORDER_TO_FRONT instead of adding to it.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        if (titleId == R.string.call_feedback)
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

        intent.setFlags(flags);
        intent.putExtra("TemplateId", template);
        // A title id of 0 means no Title extra is sent.
        if (titleId != 0)
            intent.putExtra("Title", context.getResources().getString(titleId));

        setActivityClass(context, template, intent);
        intent.putExtra("Menu", true);
        context.startActivity(intent);
    }

    // Starts an identity specific settings activity with the given template
    public static void startIdentityTemplate(Context context, SettingTemplate template, int titleId, boolean isCallSettings) {

        Intent intent = new Intent(context, SettingActivity.class);

        int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        if (titleId == R.string.call_feedback )
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

        intent.setFlags(flags);

        intent.putExtra("TemplateId", template);

        if (titleId != 0)
            intent.putExtra("Title", context.getResources().getString(titleId));

        intent.putExtra("IdentityId", MyIDsApplication.getCurrentIdentity().getId());
        intent.putExtra("CallSettings", isCallSettings);
        // This runs after IdentityId is put, so its own IdentityId extra, when added, is the one
        // delivered.
        setActivityClass(context, template, intent);
        intent.putExtra("Menu", true);
        context.startActivity(intent);
    }

}
