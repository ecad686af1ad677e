/*
 * Robolectric tests that build DialerButtonView and CMControlView from hand-made attribute sets
 * and check the text their child views show, so an attribute read from the wrong index shows up as
 * wrong text. The context wraps the application in AppTheme, the theme the views are built under
 * here.
 */
package app.valritor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.TextView;


import com.sydera.multilineforintune.R;
import com.sydera.myids.ui.main.view.CMControlView;
import com.sydera.myids.ui.main.view.DialerButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The custom views read their XML attributes by index; these check that each attribute lands
 * where the view looks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlStyleablesTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Only the digit and sub-text attributes are set; every other attribute the view reads is left
     * absent.
     */
    private DialerButtonView dialKey(String number, String subText) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dialNumber, number)
                .addAttribute(R.attr.dialSubText, subText)
                .build();
        return new DialerButtonView(context, attrs);
    }

    @Test
    public void dialKeyShowsItsDigitAndLetters() {
        DialerButtonView key = dialKey("2", "ABC");
        assertEquals("2", ((TextView) key.findViewById(R.id.dial_number)).getText().toString());
        assertEquals("ABC", ((TextView) key.findViewById(R.id.dial_sub_text)).getText().toString());
    }

    @Test
    public void keyOneShowsTheInfinitySignInsteadOfItsLetters() {
        DialerButtonView key = dialKey("1", "voicemail");
        // Key 1 shows the infinity sign in its sub-text line whatever sub-text it is given.
        assertEquals("\u221e", ((TextView) key.findViewById(R.id.dial_sub_text)).getText().toString());
    }

    @Test
    public void callControlShowsTheCaptionOfItsControlType() {
        // The control type is given by its name, Mic, and must come out as the MIC constant. The
        // caption is compared with the resource string rather than with fixed text.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.controlType, "Mic")
                .addAttribute(R.attr.controlStyle, "0")
                .build();
        CMControlView control = new CMControlView(context, attrs);
        assertEquals(CMControlView.CMControlType.MIC, control.getControlType());
        assertEquals(context.getString(R.string.mute_text),
                ((TextView) control.findViewById(R.id.cm_control_text)).getText().toString());
    }
}
