/*
 * Drives ExpandableLayout with one child view and a listener that records each callback as a
 * string. One test opens and then closes the row, checking the child's visibility after each step
 * and the exact order of callbacks. The other sets the state the row already has and expects no
 * callbacks.
 */
package com.sydera.myids.ui.setting.main.cview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandableLayoutTest {

    /** Records every callback the layout sends. */
    private static class RecordingListener implements ExpandableLayout.OnExpandListener {
        /**
         * Holds callbacks in arrival order as "offset X" and "toggle Y", so one equals check
         * compares the whole sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onExpandOffset(ExpandableLayout view, View content, float offset, boolean isExpandOverScreen) {
            calls.add("offset " + offset);
        }

        @Override
        public void onToggle(ExpandableLayout view, View content, boolean expanded) {
            calls.add("toggle " + expanded);
        }
    }

    @Test
    public void tappingARowOpensItsActionsAndTappingAgainClosesThem() {
        Context context = RuntimeEnvironment.getApplication();
        ExpandableLayout row = new ExpandableLayout(context);
        TextView actions = new TextView(context);
        row.addView(actions);
        RecordingListener listener = new RecordingListener();
        row.setOnExpandListener(listener);

        // Inverting isExpanded() opens the row the first time and closes it the second. The
        // assertions run straight after the call, so the new state and visibility must be in place
        // on return even with true as the second argument.
        row.setExpanded(!row.isExpanded(), true);
        assertTrue(row.isExpanded());
        assertEquals(View.VISIBLE, actions.getVisibility());

        row.setExpanded(!row.isExpanded(), true);
        assertFalse(row.isExpanded());
        assertEquals(View.GONE, actions.getVisibility());

        // Each change reports its final offset first and then its toggle: 1.0 then true when
        // opening, 0.0 then false when closing.
        List<String> expected = new ArrayList<>();
        expected.add("offset 1.0");
        expected.add("toggle true");
        expected.add("offset 0.0");
        expected.add("toggle false");
        assertEquals(expected, listener.calls);
    }

    @Test
    public void settingTheCurrentStateAgainTellsNobody() {
        Context context = RuntimeEnvironment.getApplication();
        ExpandableLayout row = new ExpandableLayout(context);
        RecordingListener listener = new RecordingListener();
        row.setOnExpandListener(listener);

        // The row is already collapsed, as the check below confirms. Neither form of the call,
        // with or without the second argument, may notify the listener.
        row.setExpanded(false);
        row.setExpanded(false, true);

        assertFalse(row.isExpanded());
        assertTrue(listener.calls.isEmpty());
    }
}
