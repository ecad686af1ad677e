/*
 * Pairs a SettingItem listener with a query string, both set by the constructor and public
 * afterwards.
 */
package app.contacts.events;

import com.sydera.myids.ui.setting.SettingItem;

public class ContactPicker {
    public SettingItem listener;
    public String query;

    public ContactPicker(SettingItem listener, String query) {
        this.listener = listener;
        this.query = query;
    }
}
