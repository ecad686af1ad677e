/*
 * Pairs a SettingItem with a string value; the constructor sets both public fields, which stay
 * mutable afterward.
 */
package app.contacts.events;

import com.sydera.myids.ui.setting.SettingItem;

public class ContactsSourceSetting {
    public ContactsSourceSetting(SettingItem source, String value) {
        this.source = source;
        this.value = value;
    }
    public SettingItem source;
    public String value;
}
