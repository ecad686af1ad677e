/*
 * Checks that the call-control button, built as inflation would from a themed context and a Mic
 * controlType attribute, already answers a tap on its icon before any screen attaches a listener.
 */
package com.sydera.myids.ui.main.view;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.sydera.multilineforintune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call-control button as a layout builds it. */
@RunWith(RobolectricTestRunner.class)
public class CMControlViewTest {

    @Test
    public void aTapOnTheIconBeforeTheScreenListensToTheControlIsTaken() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.controlType, "Mic").build();
        CMControlView control = new CMControlView(context, attrs);
        // performClick is true only if a click listener ran, so the view must set one on its icon
        // itself.
        assertTrue(control.findViewById(R.id.cm_control_icon).performClick());
    }
}
