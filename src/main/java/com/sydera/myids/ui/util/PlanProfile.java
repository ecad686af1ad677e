/*
 * Enumerates plan profiles, each with a display label and a fixed number. fromValue maps the
 * numbers 0 to 11 back to constants and returns null for anything else.
 */
package com.sydera.myids.ui.util;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;

public enum PlanProfile {
    NONE("None", 0),
    /**
     * Labels come from string resources when the enum class is first loaded.
     * MyIDsApplication.getContext() must already return a context at that point, and the labels
     * keep that moment's locale. NONE and PLUS1 use fixed text.
     */
    FREE(MyIDsApplication.getContext().getString(R.string.profile_name_work) , 1),
    LAB(MyIDsApplication.getContext().getString(R.string.profile_name_travel), 2),
    TEMP(MyIDsApplication.getContext().getString(R.string.profile_name_receptionist), 3),
    WORK(MyIDsApplication.getContext().getString(R.string.profile_name_executive), 4),
    UNDERCOVER(MyIDsApplication.getContext().getString(R.string.profile_name_call_center), 5),
    PEOPLE(MyIDsApplication.getContext().getString(R.string.profile_name_building), 6),
    PHOTO(MyIDsApplication.getContext().getString(R.string.profile_name_stores), 7),
    SECRET(MyIDsApplication.getContext().getString(R.string.profile_name_house), 8),
    LETTER(MyIDsApplication.getContext().getString(R.string.profile_name_nametag), 9),
    AVATAR(MyIDsApplication.getContext().getString(R.string.profile_name_call), 10),
    PLUS1("PLUS1",11);

    private String label;
    private final int value;

    private PlanProfile(String label, int val) {
        this.label = label;
        value = val;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return label;
    }

    /**
     * Switches on the number rather than indexing values(), so out-of-range input such as -1 or 12
     * yields null instead of throwing; callers must handle null.
     */
    public static PlanProfile fromValue(int val) {
        switch (val) {
            case 0:
                return NONE;
            case 1:
                return FREE;
            case 2:
                return LAB;
            case 3:
                return TEMP;
            case 4:
                return WORK;
            case 5:
                return UNDERCOVER;
            case 6:
                return PEOPLE;
            case 7:
                return PHOTO;
            case 8:
                return SECRET;
            case 9:
                return LETTER;
            case 10:
                return AVATAR;
            case 11:
                return PLUS1;
        }
        return null;
    }
}
