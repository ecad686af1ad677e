/*
 * Checks that CallStateMapper converts between a settings list position and the mechanism stored
 * in each {label, mechanism} pair, in both directions.
 */
package com.sydera.myids.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallStateMapperTest {
    // {label, mechanism} pairs in the shape the routing settings use
    private static final long[][] OPTIONS = {{11L, 1L}, {12L, 0L}, {13L, 2L}};

    @Test
    public void settingPositionAndCallMechanismMapBothWays() {
        CallStateMapper mapper = new CallStateMapper(OPTIONS);
        for (int position = 0; position < OPTIONS.length; position++) {
            // A round trip through the mechanism must return every position.
            assertEquals(position, mapper.fromMechanism(mapper.toMechanism(position)));
        }
        // Position 1 holds mechanism 0, and mechanism 2 sits at position 2. Mechanism 7 is in no
        // pair, so it maps to -1.
        assertEquals(0L, mapper.toMechanism(1));
        assertEquals(2, mapper.fromMechanism(2L));
        assertEquals(-1, mapper.fromMechanism(7L));
    }
}
