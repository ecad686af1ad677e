/*
 * Applies links to a message containing a web address, an email address and a phone number. It
 * then clicks every resulting ClickableSpan in text order and checks that the listener receives
 * each link's own text.
 */
package com.sydera.myids.ui.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkEnabledTextViewTest {

    @Test
    public void eachLinkInAMessageHandsItsOwnTextToTheListener() {
        LinkEnabledTextView view = new LinkEnabledTextView(RuntimeEnvironment.getApplication(), null);
        final List<String> tapped = new ArrayList<>();
        view.setOnTextLinkClickListener(new ViewActionListener() {
            @Override
            public void onViewAction(View v, String action) {
                tapped.add(action);
            }
        });
        // The view is passed as its own target for the links.
        view.applyLinks(view, "see www.example.com or mail ann@example.org, call +1 415 555 0123");

        final Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // getSpans gives no promise of text order, so the spans are sorted by start position to
        // match the expected list.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        for (ClickableSpan span : spans) {
            span.onClick(view);
        }
        assertEquals(Arrays.asList("www.example.com", "ann@example.org", "+1 415 555 0123"), tapped);
    }
}
