/*
 * Picker state made of an open flag, a SettingItem reference and title text.
 */
package app.contacts.events;

import com.sydera.myids.ui.setting.SettingItem;

public class PickerState {
    public boolean open;
    public SettingItem picker;
    public String title;
}
