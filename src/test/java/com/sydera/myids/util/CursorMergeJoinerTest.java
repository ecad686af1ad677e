/*
 * Feeds CursorMergeJoiner one-column cursors of ids and collects the key at each match. Every
 * match must leave both cursors on equal keys.
 */
package com.sydera.myids.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorMergeJoinerTest {

    private static MatrixCursor keys(long... values) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (long value : values) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    /**
     * Loops until findNextMatch reports false. After each success both cursors point at rows with
     * the same key, which is then recorded.
     */
    private static List<Long> join(MatrixCursor a, MatrixCursor b) {
        CursorMergeJoiner joiner = new CursorMergeJoiner(a, b, 0, 0);
        List<Long> matches = new ArrayList<>();
        while (joiner.findNextMatch()) {
            assertEquals(a.getLong(0), b.getLong(0));
            matches.add(a.getLong(0));
        }
        return matches;
    }

    @Test
    public void joinsSortedCursorsOnEqualKeysSkippingEmptyOnes() {
        // Only 2 and 4 match. Both cursors hold -1, yet it never pairs, so -1 counts as an empty
        // key and is skipped.
        assertEquals(List.of(2L, 4L), join(keys(-1, 1, 2, 4, 5), keys(2, 3, -1, 4)));
        // duplicate keys pair one-to-one
        assertEquals(List.of(1L, 1L), join(keys(1, 1), keys(1, 1, 1)));
    }

    @Test
    public void emptyCursorHasNoMatch() {
        // With the first cursor empty, hasMore() is false from the start and no match is found.
        CursorMergeJoiner joiner = new CursorMergeJoiner(keys(), keys(1, 2), 0, 0);
        assertFalse(joiner.hasMore());
        assertFalse(joiner.findNextMatch());
    }
}
