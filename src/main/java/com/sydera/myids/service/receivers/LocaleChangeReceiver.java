/*
 * Rewrites stored names that depend on the locale after the device language changes. On
 * LOCALE_CHANGED the receiver first renames contacts whose display name is a known private label.
 * It then renames identities whose names begin with a profile name from another supported locale,
 * and finally records the change in the main settings. updateProfileNames reads the other
 * translations by switching the shared Resources configuration, so the order of switch, read and
 * revert matters.
 */
package com.sydera.myids.service.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.util.NativeContactSync;

import app.contact.Identity;
import app.log.SecureLog;

import java.util.Locale;

public class LocaleChangeReceiver extends MAMBroadcastReceiver
{
    private static final String TAG = "LocaleChangeReceiver";

    private static final String[] privateNames = new String[] { "Private", "Privado" };
    /**
     * An entry with an underscore is split into language and country, e.g. pt_BR becomes language
     * pt and country BR.
     */
    private static final String[] locales = new String[] {"en", "es", "pt_BR"};
    private static final int[] profileNameIds = new int[] {
            R.string.profile_name_work,
            R.string.profile_name_travel,
            R.string.profile_name_receptionist,
            R.string.profile_name_executive,
            R.string.profile_name_call_center,
            R.string.profile_name_building,
            R.string.profile_name_stores,
            R.string.profile_name_house,
            R.string.profile_name_nametag,
            R.string.profile_name_call};

    /**
     * For each profile name resource, reads the current translation, then reads every other
     * supported locale's translation and renames identities whose names start with it. Example:
     * with the device in es and the en text differing, a stored name beginning with the en text
     * gets that text replaced by the es text, is saved by row id and pushed to the native contact.
     * Any exception stops the whole pass and is logged, and the Identity cursor is closed in
     * finally.
     */
    private void updateProfileNames(Context context) {
        Identity user = null;
        try
        {
            user = new Identity();
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();

            Locale currentLocale = config.locale;

            for (int i : profileNameIds) {
                String newLocaleProfileName = context.getString(i);

                for (String locale : locales) {
                    // The skip compares the full Locale string, so a current locale such as en_US
                    // does not equal en; that pass then finds identical translations and renames
                    // nothing.
                    if (TextUtils.equals(currentLocale.toString(), locale)) continue;

                    Locale newLocale;
                    if (locale.contains("_")) {
                        String[] split = locale.split("_");
                        newLocale = new Locale(split[0], split[1]);
                    } else {
                        newLocale = new Locale(locale);
                    }

                    // Switch to the other locale
                    config.locale = newLocale;
                    // updateConfiguration changes the Resources shared with the context, so the
                    // next getString returns the other locale's text.
                    resources.updateConfiguration(config, null);

                    String otherLocaleProfileName = context.getString(i);
                    SecureLog.infoRedacted(TAG, "otherLocaleProfileName: " + otherLocaleProfileName +
                            " newLocaleProfileName: " + newLocaleProfileName);
                    if (!TextUtils.equals(otherLocaleProfileName, newLocaleProfileName)) {

                        // The pattern is the old text plus %, so only names starting with it
                        // match; one Identity object serves as the cursor for every search.
                        for (boolean result = user.searchSorted("name like ?",
                                new String[] {otherLocaleProfileName + "%"}, null); result;
                             result = user.next())
                        {
                            String name = user.getName();
                            SecureLog.infoRedacted(TAG, "Got identity : " + name);
                            user.setName(name.replace(otherLocaleProfileName, newLocaleProfileName));
                            user.updateById(user.getRowId());
                            SecureLog.infoRedacted(TAG, locale + ": if name like ? updated to '" + user.getName() + "'");

                            NativeContactSync.updateContactName(user);
                        }
                    }
                }
                // Revert to current locale
                config.locale = currentLocale;
                // Restoring the device locale after each profile name keeps the next iteration's
                // newLocaleProfileName in the device language.
                resources.updateConfiguration(config, null);
            }
        }
        catch(Exception e)
        {
            SecureLog.error(TAG, "LocaleChangeReceiverexception : " + e.getMessage());
        }
        finally
        {
            if (user != null) user.close();
        }

    }

    /**
     * Sets display_name to the current private_number translation on each contact row whose
     * display_name equals a privateNames entry, skipping the spelling that already matches.
     * Failures are logged and do not stop the receiver.
     */
    private void updatePrivateStrings(Context context)
    {
        if (context != null)
        {
            try
            {
                Uri contactUri = ContactsContentProvider.ContactsUris.CONTACTS_URI;
                ContentValues values = new ContentValues();
                String privateNumber = context.getString(R.string.private_number);
                values.put("display_name", privateNumber);

                for (String name : privateNames) {
                    if (name.compareTo(privateNumber) != 0)
                    {
                        String[] oldName = new String[1];
                        oldName[0] = name;
                        if (context.getContentResolver() != null)
                            MAMContentResolverManagement.update(context.getContentResolver(), contactUri, values, "display_name=?", oldName);
                    }
                }
            }
            catch(Exception e)
            {
                SecureLog.error(TAG, "updatePrivateStrings exception : " + e.getMessage());
            }
        }
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        try {
            // updatePrivateStrings runs before updateProfileNames, and the settings flag is saved
            // only when nothing throws up to that point.
            if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                Locale locale = Locale.getDefault();
                String currentLanguage = locale.getLanguage() + locale.getCountry();
                SecureLog.infoRedacted(TAG, "Locale Changed - " + currentLanguage);

                updatePrivateStrings(context);
                updateProfileNames(context);

                MyIDsApplication.getMainConfig().getSettings().saveOnDeviceLangChange(true);
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "onReceive exception : " + e.getMessage());
        }
    }
}
