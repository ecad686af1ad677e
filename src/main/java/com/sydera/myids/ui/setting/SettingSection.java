package com.sydera.myids.ui.setting;

import android.content.Context;
import android.widget.LinearLayout;

/** A settings section populates a layout with settings controls. */
public class SettingSection {

    // The identity id associated with the settings in this section.
    protected long identityId;

    /** Binds the layout to the given identity id. */
    public boolean bindLayout(Context context, LinearLayout detailLayout,
                              SettingTemplate template, long identityId) {
        // Stored before populating so subclasses can read the identity id while building controls;
        // the base version always returns true.
        this.identityId = identityId;
        populateLayout(context, detailLayout, template);
        return true;
    }

    /** Populates the layout with controls associated with the given settings template. */
    protected void populateLayout(Context context, LinearLayout detailLayout,
                                  SettingTemplate template) {
        // Derived class to implement
    }
}
