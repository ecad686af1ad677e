/*
 * Empty Intune MAM fragment with only a no-argument constructor.
 */
package com.sydera.myids.ui.setting;

import com.microsoft.intune.mam.client.app.MAMFragment;

public class SettingFragment extends MAMFragment {
    public SettingFragment() {

    }

}
