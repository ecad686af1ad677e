/*
 * Shows the saved E911 address read-only for one identity, but only when that identity's E911
 * status is 1. onMAMCreate reads the identity id from the "IdentityId" intent extra and loads the
 * Identity. In the status-1 case it hides the continue button and the address checkbox and
 * rebuilds the address text from the stored "@@@"-separated fields. The edit menu item hands off
 * to the edit-personal-information setting and finishes, and onMAMDestroy closes the loaded
 * identity.
 */
package com.sydera.myids.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sydera.multilineforintune.R;
import com.sydera.myids.util.DeviceUtil;

import app.contact.Identity;
import app.log.SecureLog;

public class E911InfoActivity  extends SettingActivity {

    private String TAG = E911InfoActivity.class.getSimpleName();
    private LinearLayout e911LinearLayout;
    private Button continueButton;
    private CheckBox addressCheckBox;
    private TextView addressText;
    Identity identity;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu_e911, menu);
        return true;
    }


    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
            SecureLog.info(TAG, "OnCreate called");

            Toolbar toolbar = this.toolbar;
            if (toolbar != null) {
                toolbar.setTitle(getResources().getString(R.string.enine_personal_information));
            }
            // identityId is a field of the base class; if the extra is missing it is -1, and
            // loadById is still called with that value.
            identityId = getIntent().getLongExtra("IdentityId", -1);
            SecureLog.info(TAG, "Identity Ide issss" + identityId);
            identity = new Identity();
            identity.loadById(identityId);
            // 1 is the status E911TCActivity stores when the server response reports acceptance.
            // Any other status leaves the layout as inflated and only logs.
            if(identity.getE911Status() == 1) {
                e911LinearLayout = (LinearLayout) findViewById(R.id.e911linearlayout);
                continueButton = (Button) findViewById(R.id.continueonboard);
                continueButton.setVisibility(View.GONE);
                addressCheckBox = (CheckBox) findViewById(R.id.e911_address_checkbox);
                addressCheckBox.setVisibility(View.GONE);
                String address = identity.getE911PersonalInfo();
                SecureLog.info(TAG, "Address :" + address);
                addressText = (TextView) findViewById(R.id.e911Address);
                if (!TextUtils.isEmpty(address)) {
                    // Each "@@@"-separated field is placed by its index, not by its content. For
                    // example "a@@@b@@@c@@@d@@@e@@@f@@@g@@@h" gives eight fields.
                    String[] addressFields = address.split("@@@");

                    StringBuilder sb = new StringBuilder();
                    // Tracing the eight-field example: index 0 gives "a ", 1 gives "b\n", 2 gives
                    // "c ", 3 to 5 give "d, e, f, ", 6 gives "g " and the last index gives "h".
                    // The text becomes "a b\nc d, e, f, g h". The end-of-list rule is only reached
                    // for indexes from 3 upward other than 6, so a last field at index 0, 1, 2 or
                    // 6 keeps its trailing separator.
                    for (int i = 0; i < addressFields.length; ++i) {
                        String newString = "";
                        // Empty fields, whitespace-only fields and the literal text "null" in any
                        // case add nothing, not even a separator. They still use up their index,
                        // so the fields after them keep their index-based separators.
                        if (!(TextUtils.isEmpty(addressFields[i]) || addressFields[i].equalsIgnoreCase("null")) && !addressFields[i].trim().equals("")) {
                            if (i == 0) {
                                newString = addressFields[i].trim() + " ";
                            } else if (i == 1) {
                                newString = addressFields[i].trim() + "\n";
                            } else if (i == 2 || i == 6) {
                                newString = addressFields[i].trim() + " ";
                            } else if (i + 1 == addressFields.length) {
                                //check to not show comma at end
                                newString = addressFields[i].trim();
                            } else {
                                newString = addressFields[i].trim() + ", ";
                            }
                        }
                        sb.append(newString);
                    }
                    addressText.setText(sb);
                    SecureLog.info(TAG, "Address" + sb);
                }

                // Runs only in the status-1 branch, after the address text has been set.
                DeviceUtil.updateIdentity(identity.getRowId());
            }else{
                SecureLog.info(TAG, "Terms and condition page is opened");
            }

    }
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // The Identity is created in onMAMCreate before the status check, so it exists and is
        // closed whichever branch ran.
        if (identity != null) {
            identity.close();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The edit item opens the edit-personal-information setting and finishes this screen, and
        // the item is still passed on to the base class.
        if(id == R.id.e911edit){
            SettingUtil.applyControlChange(this, SettingItem.E911EditPersonelInformation, null, false);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
