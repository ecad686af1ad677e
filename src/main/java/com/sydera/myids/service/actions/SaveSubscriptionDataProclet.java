/*
 * Stores a subscription plan and the account email from a server reply bundle into the app
 * settings, as a shared helper for subclasses. Nothing is stored while the account is not active
 * or when the bundle is null.
 */
package com.sydera.myids.service.actions;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sydera.myids.app.MyIDsApplication;

import app.contact.AuthToken;
import app.log.SecureLog;

public abstract class SaveSubscriptionDataProclet extends BaseServiceAction {
    private static final String tag = "SaveSubScriptionData";

    /**
     * Returns true only when a non-empty email was found and saved. The plan is stored separately
     * and has no effect on the result.
     */
    public boolean saveSubscription(Bundle bundle) {
        if (MyIDsApplication.getMainConfig().getInitialConfig().isAccountNotActive() || bundle == null) {
            return false;
        }

        boolean r = false;
        try {
            String expires = bundle.getString("plan[1].expires[1]");
            String token = bundle.getString("plan[1].token[1]");
            String name = bundle.getString("plan[1].name[1]");

            AuthToken authToken = new AuthToken();

            if (!TextUtils.isEmpty(expires)) {
                // A non-numeric expires value throws here. The catch below then returns false
                // without storing the plan or the email.
                authToken.setExpires(Long.parseLong(expires));
            }

            if (!TextUtils.isEmpty(token)) {
                authToken.setToken(token);
            }

            if (!TextUtils.isEmpty(name)) {
                authToken.setName(name);
            }

            SecureLog.info(tag, "saveOrbicDataForCurrentPlan : expires : " + expires);

            // The plan is turned into JSON and stored only when its expiry is positive, so a reply
            // without an expiry leaves the stored plan untouched.
            if (authToken.getExpires() > 0) {
                Gson gson = new Gson();
                String json = gson.toJson (authToken);

                if (!TextUtils.isEmpty(json)) {
                    MyIDsApplication.getMainConfig().getSettings().saveOrbicCurrentPlan(json);
                    SecureLog.info(tag, "saveOrbicDataForCurrentPlan : saved successfully ");
                }
            }

            String email = bundle.getString(String.format("email_id[1]"));
            SecureLog.infoStrict(tag, " email ==" + email);

            // An empty or missing email leaves the stored email unchanged and makes the method
            // return false even if a plan was saved.
            if (!TextUtils.isEmpty(email)) {
                r = true;

                MyIDsApplication.getMainConfig().getSettings().setEmail(email);
                r = true;
            }
            return r;
        } catch (Exception ex) {
            SecureLog.error(tag, "saveOrbicDataForCurrentPlan : Exception  " + ex.getMessage());
        }

        return r;
    }
}
