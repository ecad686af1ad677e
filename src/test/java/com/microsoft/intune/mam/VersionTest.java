/*
 * Tests of Version: numeric segment-by-segment comparison, where isLessThan also holds for equal
 * versions and isStrictlyLessThan does not, the rules for rejecting bad strings, and a Parcel
 * round trip.
 */
package com.microsoft.intune.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    private static Version v(String s) {
        return new Version(s);
    }

    @Test
    public void comparesSegmentsNumericallyFromTheLeft() {
        assertTrue(v("1.2").isLessThan(v("1.10")));
        assertFalse(v("1.10").isLessThan(v("1.2")));
        assertTrue(v("2.0.9").isLessThan(v("2.1")));
        // isLessThan means less than or equal, so a version is less than itself.
        assertTrue(v("1.2").isLessThan(v("1.2")));
        assertFalse(v("1.2").isStrictlyLessThan(v("1.2")));
        assertTrue(v("1.2").isStrictlyLessThan(v("1.3")));
    }

    @Test
    public void extraSegmentsCountOnlyWhenNotZero() {
        assertTrue(v("1.2").isLessThan(v("1.2.5")));
        assertTrue(v("1.2.3.0").isLessThan(v("1.2.3")));
        assertFalse(v("1.2.3.1").isLessThan(v("1.2.3")));
        // 1.2 and 1.2.0 are each <= the other, so neither is strictly less
        assertFalse(v("1.2").isStrictlyLessThan(v("1.2.0")));
        assertFalse(v("1.2.0").isStrictlyLessThan(v("1.2")));
    }

    @Test
    public void parsesAndRejectsVersionStrings() {
        // A trailing dot is dropped rather than read as an empty segment.
        assertEquals("1.2", v("1.2.").toString());
        assertEquals(3, v("10.0.7").getComponentCount());
        for (String bad : new String[]{"", ".", "1.a", "1..2"}) {
            try {
                v(bad);
                fail("accepted " + bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void survivesAParcel() {
        Parcel parcel = Parcel.obtain();
        v("4.3.21").writeToParcel(parcel, 0);
        // The parcel is rewound to the start before it is read back.
        parcel.setDataPosition(0);
        Version back = Version.CREATOR.createFromParcel(parcel);
        assertEquals("4.3.21", back.toString());
        parcel.recycle();
    }
}
