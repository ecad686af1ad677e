package com.sydera.myids.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A dialed conference number is split into the number that is called and the access code that is
 * sent as DTMF once the call connects.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDialHelperTest {

    private final ConferenceDialHelper helper = ConferenceDialHelper.getInstance();

    @Test
    public void splitsOnTheFirstSeparatorKind() {
        String dialed = "5551234,,9;7";
        assertTrue(helper.containsSeparator(dialed));
        assertEquals("5551234", helper.getPrimaryNumber(dialed));
        assertEquals(",,9;7", helper.getOneClickAccessCode(dialed));

        assertEquals("555", helper.getPrimaryNumber("555;12;34"));
        assertEquals(";12;34", helper.getOneClickAccessCode("555;12;34"));
    }

    @Test
    public void plainOrMalformedNumbersGiveNoParts() {
        assertFalse(helper.containsSeparator("5551234"));
        assertNull(helper.getPrimaryNumber("5551234"));
        assertNull(helper.getOneClickAccessCode("5551234"));
        // nothing before the separator: no number to call
        assertNull(helper.getPrimaryNumber(",123"));
        // nothing after it: no code to send
        assertNull(helper.getOneClickAccessCode("555,"));
    }

    @Test
    public void plusSignsAreDroppedFromTheAccessCode() {
        assertEquals(",4412", helper.getOneClickAccessCode("555,+4412"));
    }
}
