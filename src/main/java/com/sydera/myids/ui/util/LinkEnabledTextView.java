package com.sydera.myids.ui.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view for message bodies: web addresses, e-mail addresses and phone numbers in the text
 * become tappable, and a tap hands the tapped text to the listener.
 */
public class LinkEnabledTextView extends AppCompatTextView {
    private static final Pattern[] LINK_PATTERNS = {Patterns.EMAIL_ADDRESS, Patterns.WEB_URL, Patterns.PHONE};

    private ViewActionListener linkClickListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTextLinkClickListener(ViewActionListener listener) {
        this.linkClickListener = listener;
    }

    /**
     * Shows text in textView with a tappable span on each link found. Where links overlap, the
     * one found first (e-mail, then web, then phone) wins, so the domain of an e-mail address is
     * not taken for a web address.
     */
    public void applyLinks(TextView textView, String text) {
        SpannableString spannable = new SpannableString(text);
        for (Pattern pattern : LINK_PATTERNS) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();
                if (spannable.getSpans(start, end, ClickableSpan.class).length > 0) {
                    continue;
                }
                final String link = text.substring(start, end);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (linkClickListener != null) {
                            linkClickListener.onViewAction(widget, link);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable);
    }
}
