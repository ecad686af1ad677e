/*
 * Builds a collapsible FAQ row: the label shows the question, and a checkbox shows or hides the
 * answer text below it. Either constructor fixes the answer before calling inflateLayout. That
 * method loads the FAQ store from the global settings JSON, logs the FAQ count for the default
 * locale, sets the answer text and wires the checkbox and label listeners. Tapping the label flips
 * the checkbox, and the checkbox listener then changes the answer's visibility and focus.
 */
package com.sydera.myids.ui.setting.control.item;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.setting.SettingItem;
import app.contact.FaqStore;
import app.log.SecureLog;

import java.util.Locale;

public class FaqSetting extends LabelControl {

    private final int questionRes;
    private LinearLayout subLabelLayout;
    private LinearLayout labelLayout;
    private TextView subLabelView;
    private String answer;

    /**
     * Resource form: the string of the question resource becomes the answer text, while label goes
     * to the base class as the title.
     */
    public FaqSetting(Context context, SettingItem controlId, int label, int question) {
        super(context, controlId, R.layout.setting_faq, label);
        this.questionRes = question;
        this.answer = getResources().getString(question);
        inflateLayout(context);
    }

    /**
     * String form: questionRes is set to -1 because no resource backs this row.
     */
    public FaqSetting(Context context, SettingItem settingItem, String question, String answer) {
        super(context, settingItem, R.layout.setting_faq, question);
        this.questionRes = -1;
        this.answer = answer;
        inflateLayout(context);
    }

    @Override
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        FaqStore faqsStore = new FaqStore();

        faqsStore.fromJson(MyIDsApplication.getMainConfig().getGlobalSettings().getFaqs());

        Locale locale = context.getResources().getConfiguration().locale;
        String localeLanguage = Locale.getDefault().toString();
        SecureLog.info("SettingFaq", "localeLanguage in code" + localeLanguage);

        // The count is only logged; the row's content does not depend on it.
        int count = faqsStore.getFaqCount(localeLanguage);
        SecureLog.info("SettingFaq", "localeLanguage length of question size" + count);

        subLabelLayout = (LinearLayout) findViewById(R.id.setting_section_sublabel);
        CheckBox checkBox = (CheckBox) findViewById(R.id.setting_item_checkbox);


        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked shows the answer and moves focus to it. Unchecked first removes
                    // focusability and focus, then hides the answer with GONE.
                    if (isChecked) {
                        subLabelLayout.setVisibility(View.VISIBLE);

                        subLabelLayout.setFocusable(true);
                        subLabelLayout.setFocusableInTouchMode(true);
                        subLabelLayout.requestFocus();
                        subLabelLayout.requestFocusFromTouch();
                    } else {
                        subLabelLayout.setFocusable(false);
                        subLabelLayout.setFocusableInTouchMode(false);
                        subLabelLayout.clearFocus();
                        subLabelLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        subLabelView = (TextView) findViewById(R.id.setting_item_sublabel);
        if (subLabelView != null) {
            subLabelView.setText(answer);
        }

        labelLayout = (LinearLayout) findViewById(R.id.setting_item_label_layout);
        // The label layout is used without a null check, unlike the checkbox and answer views.
        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != checkBox) {
                    // Flipping the checkbox fires its listener above, which sets visibility; the
                    // focus calls that follow repeat its focus steps for the new state. Without a
                    // checkbox a tap does nothing.
                    checkBox.setChecked(!checkBox.isChecked());
                    if (checkBox.isChecked()) {
                        subLabelLayout.setFocusable(true);
                        subLabelLayout.setFocusableInTouchMode(true);
                        subLabelLayout.requestFocus();
                        subLabelLayout.requestFocusFromTouch();
                    } else {
                        subLabelLayout.setFocusable(false);
                        subLabelLayout.setFocusableInTouchMode(false);
                        subLabelLayout.clearFocus();
                    }
                }
            }
        });

    }
}
