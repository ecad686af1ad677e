/*
 * Gathers view helpers: density conversions, sizing of the identity icon, choice of an identity's
 * themed plan icon, keyboard and margin helpers, branded background colors, and reads of one
 * contact's phone numbers. The phone readers pick the platform contacts table or the app's
 * ContactsContentProvider from a contacts source setting. They walk the rows whose MIME type is a
 * phone item and fill in a missing label from a string array indexed by the row's type. Numbers
 * already in the list are dropped through isDuplicateContact. Each reader catches its exceptions
 * and returns the entries gathered before the failure.
 */
package com.sydera.myids.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ContactsContentProvider;
import com.sydera.myids.provider.ContactsDBHelper;
import com.sydera.myids.ui.setting.SettingItem;
import com.sydera.myids.ui.setting.SettingPersist;
import com.sydera.myids.ui.util.PlanIconUtil;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.contacts.provider.ContactsSource;
import app.contact.Identity;
import app.contact.PhoneNumberEntry;

import java.util.ArrayList;

public class ViewUtil {
    private static final String TAG = "ViewUtil";

    /**
     * Method to check if contact details pops up same number more than once
     *
     * @param phoneNumbers list of contact related numbers and labels
     * @param label        label column from contacts cursor
     * @param number       number column from contacts cursor
     * @return true if the contact number already exists in the list
     */
    private static boolean isDuplicateContact(ArrayList<PhoneNumberEntry> phoneNumbers, String label, String number) {
        // Both branches return true, so equal digits alone mark a duplicate; the label comparison
        // only decides whether the info log is written. An empty number is never a duplicate,
        // entries with a null number are passed over, and any exception counts as not a duplicate.
        try {
            if (!TextUtils.isEmpty(number)) {
                for (PhoneNumberEntry entry : phoneNumbers) {
                    String phone = entry.getNumber();
                    if (phone == null) {
                        continue;
                    }
                    if (PhoneUtil.digitsOnly(number).equals(PhoneUtil.digitsOnly(phone)) && TextUtils.equals(label, entry.getLabel())) {
                        return true;
                    } else if (PhoneUtil.digitsOnly(number).equals(PhoneUtil.digitsOnly(phone))) {
                        SecureLog.info(TAG, "Contact related label and phone which are duplicate its not displaying");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "exception : " + e.getMessage());
        }
        return false;
    }

    public static float dpToPx(float dp)
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics, not the app's. Example: 16 dp at 480 dpi gives 16 * 480
        // / 160 = 48 px; the result is rounded to a whole pixel and returned as a float.
        int px = (int) Math.round(dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * Setup the identity icon layout.
     *
     * @param layout the view holder of the icon.
     * @param res    the resource Id of the icon.
     */
    public static void setupIconLayout(RelativeLayout layout, int res) {
        DisplayMetrics metrics = layout.getContext().getResources().getDisplayMetrics();

        // Calculate the size and the bottom margin of the identity icon.
        float xdpi = metrics.xdpi;
        float density = metrics.density;
        // The factor follows density: up to 2 gives 1.8, strictly between 2 and 3 gives 1.9, and 3
        // or more gives 2.
        double sizeFactor = density <=2 ? 1.8 : (2 < density && density < 3) ? 1.9 : 2;

        // Example: xdpi 420 with density 2.625 gives 420 * 1.9 / 4 = 199.5, truncated to a 199 px
        // square. The bottom margin is then 420 / 20 = 21 px and the padding 420 / 15 = 28 px.
        int id_size = (int) (xdpi * sizeFactor / 4);
        // Set the position and the size of the layout.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(id_size, id_size);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(0, 0, 0, (int) (xdpi / 20));
        layout.setLayoutParams(params);
        int padding = (int) (xdpi / 15);
        layout.setPadding(padding, padding, padding, padding);

        // Set up the inner ImageView.
        ImageView iconView = (ImageView) layout.findViewById(res);
        // res must be the id of an ImageView inside layout, because it is cast without a check.
        // The image fills the padded container and gets the same padding again inside it.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        iconView.setLayoutParams(params);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public static int getDensityPixels() {
        Context ctx = MyIDsApplication.getContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        float den = metrics.density;
        // The density factor itself is treated as a dp value, so density 3.0 on a 480 dpi screen
        // gives 3 * 3 = 9. The metrics read here come from the application context, while dpToPx
        // uses the system metrics.
        int ddp = (int)dpToPx(den);
        return ddp;
    }


    public static float getXdpi() {
        Context ctx = MyIDsApplication.getContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Physical pixels per inch along x, the same measure that setupIconLayout scales the icon
        // by.
        return metrics.xdpi;
    }

    /**
     * Get the icon resource according to the identity's icon setting.
     *
     * @param context  the current context
     * @param identity the identity instance
     * @return the identity's icon
     */
    public static Drawable getIdentityIcon(Context context, Identity identity) {
        // identity_icon_1_off is the result when identity is null.
        Drawable iconDrawable = context.getDrawable(R.drawable.identity_icon_1_off);

            if (context != null && identity != null) {
                int[] planIds = PlanIconUtil.getThemedPlanIconIds();
                String savedIconIndex = SettingPersist.getIdentitySetting(SettingItem.IdentityIcon, identity);

                int index = 0;
                if (!TextUtils.isEmpty(savedIconIndex)) {
                    // The saved setting counts from 1. Example: "3" selects planIds[2], and "0" or
                    // a value above planIds.length falls back to index 0. Non-numeric text makes
                    // Integer.valueOf throw NumberFormatException, which is not caught here.
                    index = Integer.valueOf(savedIconIndex) - 1;
                    index = (index >= 0 && index < planIds.length) ? index : 0;
                }

                iconDrawable = context.getDrawable(planIds[index]);
            }

        return iconDrawable;
    }


    private static int getRawContactId(Context context, long contactId){
        Cursor rawContactCursor = null;
        int rawContactId = 0;
        try {
            // Below API 21 no query runs, the cursor stays null and 0 is returned. 0 is also the
            // result when the contact has no row or the query throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rawContactCursor= MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.NAME_RAW_CONTACT_ID}, ContactsContract.Contacts._ID + "=?", new String[]{contactId + ""}, null);
            }
            if(rawContactCursor!=null && rawContactCursor.getCount()>0&&rawContactCursor.moveToFirst()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // NAME_RAW_CONTACT_ID is the raw contact whose name the aggregate contact
                    // displays.
                    rawContactId = rawContactCursor.getInt(rawContactCursor.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
                }
                rawContactCursor.close();
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(rawContactCursor!=null){
                rawContactCursor.close();
            }
        }
        return rawContactId;
    }

    /**
     * Get the phone numbers of the specified contact ID.
     *
     * @param context   the context param
     * @param contactId the contact ID
     * @return list of the phone numbers
     */
    public static ArrayList<PhoneNumberEntry> getContactPhones(Context context, long contactId) {
        ArrayList<PhoneNumberEntry> numbers = new ArrayList<PhoneNumberEntry>();

        Cursor phones = null;
        try {
            Uri uri= ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;
            String[] projection =  ContactsDBHelper.ContactDataProjections.CONTACT_DATA_PROJECTION;
            // The platform Data table is used only when the app-wide contacts source is Native.
            // Any other source reads the app's own provider with CONTACT_DATA_PROJECTION.
            if(MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
                uri = ContactsContract.Data.CONTENT_URI;
                if(MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()){
                    uri= ContactsContract.Data.CONTENT_URI;
                }
                // DATA1 is the column that Phone.NUMBER reads and DATA4 is the platform's
                // normalized number, and the number choice below needs both.
                projection = new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.Data.DATA1,ContactsContract.CommonDataKinds.Phone.DATA4, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};
            }
            phones = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, Phone.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)}, null);

            if(phones!=null && phones.getCount()>0 && phones.moveToFirst()) {
                do {
                    String mimeType = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                    // Only phone rows are kept; other data kinds of the same contact are skipped.
                    // A null MIME type throws and ends the walk.
                    if (mimeType.contains("vnd.android.cursor.item/phone")) {
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // The normalized DATA4 value is preferred, and the raw NUMBER is used only
                        // when DATA4 is null.
                        number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4)) != null ?  phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4)):number;
                        String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        if (TextUtils.isEmpty(label) || label.length() == 0) {
                            String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (!TextUtils.isEmpty(type)) {
                                // TYPE must be numeric text within the array's bounds. Otherwise
                                // the exception ends the loop, and only entries collected before
                                // that row are returned. An Exchange source uses its own label
                                // array.
                                int type_index = (type == null) ? 0 : Integer.parseInt(type);
                                String[] customTypes;
                                if(MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()){
                                    customTypes = context.getResources().getStringArray(R.array.phone_exchange_custom_phone_type);;
                                }else{
                                    customTypes = context.getResources().getStringArray(R.array.phone_custom_phone_type);
                                }
                                label = customTypes[type_index];
                            }
                        }
                        // Only an IS_PRIMARY value of exactly 1 marks the primary number.
                        boolean isPrimary = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1 ? true : false;
                        // Rows are added in cursor order, so when two rows share the same digits,
                        // the first row's label and primary flag are kept.
                        if(!ViewUtil.isDuplicateContact(numbers, label, number)) {
                            numbers.add(new PhoneNumberEntry(label, number,isPrimary));
                            SecureLog.info(TAG, "Contact related label and phone numbers" + numbers);
                        }
                    }
                } while (phones.moveToNext());
                phones.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return numbers;
    }


    /**
     * Get the phone numbers of the specified contact ID using the identity's contacts source
     *
     * @param context   the context param
     * @param contactId the contact ID
     * @param identity  the identity whose contacts source is used
     * @return list of the phone numbers
     */
    public static ArrayList<PhoneNumberEntry> getCallHandlingContacts(Context context, long contactId, Identity identity) {
        SecureLog.info(TAG, "Fetching contacts based on the settings identity for Call Handling");
        ArrayList<PhoneNumberEntry> numbers = new ArrayList<PhoneNumberEntry>();

        Cursor phones = null;
        try {
            Uri uri= ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;
            String[] projection =  ContactsDBHelper.ContactDataProjections.CONTACT_DATA_PROJECTION;
            // Same walk as getContactPhones, but the source comes from the given identity's
            // setting rather than the app-wide one. A null identity throws inside the try, so an
            // empty list is returned.
            if(identity.getContactsUseNative() == ContactsSource.Native.getCode()) {
                uri = ContactsContract.Data.CONTENT_URI;
                if(identity.getContactsUseNative() == ContactsSource.Native.getCode()){
                    uri= ContactsContract.Data.CONTENT_URI;
                }
                projection = new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.Contacts.Data.DATA1, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};
            }
            phones = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, Phone.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)}, null);

            if(phones!=null && phones.getCount()>0 && phones.moveToFirst()) {
                do {
                    String mimeType = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                    if (mimeType.contains("vnd.android.cursor.item/phone")) {
                        // The number is always the raw NUMBER column here; the normalized DATA4 is
                        // neither requested nor preferred.
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        if (TextUtils.isEmpty(label) || label.length() == 0) {
                            String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (!TextUtils.isEmpty(type)) {
                                int type_index = (type == null) ? 0 : Integer.parseInt(type);
                                String[] customTypes;
                                if(identity.getContactsUseNative() == ContactsSource.Exchange.getCode()){
                                    customTypes = context.getResources().getStringArray(R.array.phone_exchange_custom_phone_type);;
                                }else{
                                    customTypes = context.getResources().getStringArray(R.array.phone_custom_phone_type);
                                }
                                label = customTypes[type_index];
                            }
                        }
                        boolean isPrimary = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1 ? true : false;
                        if(!ViewUtil.isDuplicateContact(numbers, label, number)) {
                            numbers.add(new PhoneNumberEntry(label, number,isPrimary));
                            SecureLog.info(TAG, "Contact related label and phone numbers" + numbers);
                        }
                    }
                } while (phones.moveToNext());
                phones.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return numbers;
    }




    /**
     * Get the phone numbers of the specified contact ID.
     *
     * @param context the context param
     * @param contactId the contact ID
     * @return list of the phone numbers
     */
    public static ArrayList<PhoneNumberEntry> getContactPhonesAlt(Context context, long contactId) {

        ArrayList<PhoneNumberEntry> numbers = new ArrayList<PhoneNumberEntry>();
        Cursor phones = null;
        try {
            Uri uri = ContactsContentProvider.ContactsUris.CONTACTS_DATA_URI;
            String[] projection = ContactsDBHelper.ContactDataProjections.CONTACT_DATA_PROJECTION;
            // The source is chosen from the app-wide setting as in getContactPhones. The Native
            // projection leaves out DATA1 because only DATA4 is read below.
            if(MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
                uri = ContactsContract.Data.CONTENT_URI;
                if (MyIDsApplication.getContactsUseCurrent() == ContactsSource.Native.getCode()) {
                    uri = ContactsContract.Data.CONTENT_URI;
                }
                projection = new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.DATA4, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};
            }
            phones = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, Phone.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)}, null);

            if(phones!=null && phones.getCount()>0 && phones.moveToFirst()) {
                do {
                    String mimeType = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                    if (mimeType.contains("vnd.android.cursor.item/phone")) {
                        // Only the normalized column is read. A row whose DATA4 is null is still
                        // added with a null number, because isDuplicateContact never treats an
                        // empty number as a duplicate.
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4));
                        String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        if (TextUtils.isEmpty(label) || label.length() == 0) {
                            String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (!TextUtils.isEmpty(type)) {
                                int type_index = (type == null) ? 0 : Integer.parseInt(type);
                                String[] customTypes;
                                if(MyIDsApplication.getContactsUseCurrent() == ContactsSource.Exchange.getCode()){
                                    customTypes = context.getResources().getStringArray(R.array.phone_exchange_custom_phone_type);;
                                }else{
                                    customTypes = context.getResources().getStringArray(R.array.phone_custom_phone_type);
                                }
                                label = customTypes[type_index];
                            }
                        }
                        boolean isPrimary = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1 ? true : false;
                        if(!ViewUtil.isDuplicateContact(numbers, label, number)) {
                            numbers.add(new PhoneNumberEntry(label, number,isPrimary));
                            SecureLog.info(TAG, "Contact related label and phone numbers" + numbers);
                        }
                    }
                } while (phones.moveToNext());
                phones.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return numbers;
    }

    /**
     * Get the phone numbers by contact ID.
     *
     *
     * @param contactId
     *            the contact ID
     * @return list of the phone numbers
     */
    public static ArrayList<PhoneNumberEntry> getPhoneNumbersByContactId(
            Context context, long contactId) {
        ArrayList<PhoneNumberEntry> phoneNumberList = new ArrayList<PhoneNumberEntry>();
        String[] args = new String[] { contactId + "" };
        Cursor cursor = null;

        try {
            // Always reads the platform Phone table, whatever the contacts source setting is. The
            // null projection returns every column, so MIMETYPE, TYPE and IS_PRIMARY are all
            // available.
            cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    args, null);
            if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst()) {
                do {
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                    if (mimeType.contains("vnd.android.cursor.item/phone")) {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        if (TextUtils.isEmpty(label)) {
                            // Unlike the other readers, TYPE is read as an int and only the
                            // default label array is used. A TYPE past the end of that array
                            // throws and ends the walk.
                            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String[] customTypes = context.getResources().getStringArray(
                                    R.array.phone_custom_phone_type);
                            // TYPE indexes the label array directly, so TYPE_HOME (1) maps to
                            // customTypes[1]. TYPE_CUSTOM (0) with an empty label takes the
                            // platform's generic type label instead.
                            label = type > 0 ? customTypes[type] : Phone.getTypeLabel(context.getResources(), type, label).toString();
                        }
                        boolean isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1 ? true : false;
                        if(!ViewUtil.isDuplicateContact(phoneNumberList,label,number)) {
                            phoneNumberList.add(new PhoneNumberEntry(label, number,isPrimary));
                            SecureLog.info(TAG, "Contact related label and phone numbers" + phoneNumberList);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return phoneNumberList;
    }


    public static void logScreenDensity() {

        Context ctx = MyIDsApplication.getContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float density = metrics.density;
    }

    public static Point getScreenSize(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Fills x with the default display's width and y with its height, in pixels.
        display.getSize(size);
        return size;
    }

    public static void hideKeyboard(Context context, View view) {

        if(context != null && view != null) {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard however it was shown. Nothing happens when context or
            // view is null.
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * x and y are screen coordinates. The view's bounds, from (0,0) to its width and height, are
     * shifted by the view's screen position. For example, a 50x40 view at (100,200) contains
     * (120,220).
     */
    public static boolean isPointInView(View view, int x, int y) {
        Rect viewRect = new Rect();
        int[] location = new int[2];
        viewRect.set(0, 0, view.getWidth(), view.getHeight());
        view.getLocationOnScreen(location);
        viewRect.offset(location[0], location[1]);

        return viewRect.contains(x, y);
    }

    public static void applyDialerColor(View view){
        if(view == null) return;

        // The DIALER_COLOR brand drawable must be a ColorDrawable, because any other type makes
        // this cast throw ClassCastException. A null brand drawable or a view without a background
        // leaves the view unchanged.
        ColorDrawable defaultBG = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.DIALER_COLOR);
        Drawable brandDrawable = view.getBackground();
        if(brandDrawable == null || defaultBG == null) return;

        // Only a GradientDrawable background is recolored, and it is changed in place on the
        // view's current background object; other drawable types keep their color.
        if(brandDrawable instanceof GradientDrawable){
            int color = defaultBG.getColor();
            SecureLog.info("ViewUtils", "setBrandedBackgroundClr");
            ((GradientDrawable)brandDrawable).setColor(color);
        }
    }

    public static void applyActionBarColor(View view){
        if(view == null) return;
        // Same steps as applyDialerColor, using the ACTION_BAR brand color and without the log
        // line.
        ColorDrawable defaultBG = (ColorDrawable) BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR);
        Drawable brandDrawable = view.getBackground();
        if(brandDrawable == null || defaultBG == null) return;

        if(brandDrawable instanceof GradientDrawable){
            int color = defaultBG.getColor();
            ((GradientDrawable)brandDrawable).setColor(color);
        }
    }


    public static void setMargins (View v, int l, int t, int r, int b) {
        // Views whose layout params hold no margins are left unchanged. requestLayout makes the
        // new margins take effect on the next layout pass.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }


    public static void showKeyboard(Context context, View view) {
        if(context != null && view != null){
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT sends the request as an implicit one. Nothing happens when context or
            // view is null.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

    }
}
