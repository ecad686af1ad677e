/*
 * Builds the FAQ list shown to the user. getFaqItems prefers FAQs parsed from JSON in the main
 * config settings, keyed by locale string. When there is no JSON, or it has nothing for the
 * locale, it falls back to addFaqItems, which builds entries from string resources through
 * buildFaqItem.
 */
package com.sydera.myids.ui.util;

import android.content.Context;
import android.text.TextUtils;

import app.contact.Faq;
import app.contact.FaqStore;
import app.log.SecureLog;
import com.sydera.emmsdk.R;
import com.sydera.myids.app.MyIDsApplication;

import java.util.ArrayList;
import java.util.Locale;

public class FaqUtil {

	/**
	 * Appends a fixed set: three entries when the initial config has a phone number, otherwise
	 * eleven. The number, status-dot and personalize topics appear in both.
	 */
	private static void addFaqItems(Context context, ArrayList<Faq> faqList) {

		if ( !TextUtils.isEmpty(MyIDsApplication.getMainConfig().getInitialConfig().getPhoneNumber()) ) {

			faqList.add(buildFaqItem(context, R.string.faq_moviusnumber_header, R.string.faq_moviusnumber_info));
			faqList.add(buildFaqItem(context, R.string.faq_statusdot_header, R.string.faq_statusdot_info));
			faqList.add(buildFaqItem(context, R.string.faq_personalize_header, R.string.faq_personalize_info));

		} else {

			faqList.add(buildFaqItem(context, R.string.faq_moviusnumber_header, R.string.faq_moviusnumber_info));
			faqList.add(buildFaqItem(context, R.string.faq_wifi_header, R.string.faq_wifi_info));
			faqList.add(buildFaqItem(context, R.string.faq_cellular_header, R.string.faq_cellular_info));
			faqList.add(buildFaqItem(context, R.string.faq_data_header, R.string.faq_data_info));
			faqList.add(buildFaqItem(context, R.string.faq_cellularreceive_header, R.string.faq_cellularreceive_info));
			faqList.add(buildFaqItem(context, R.string.faq_datareceive_header, R.string.faq_datareceive_info));
			faqList.add(buildFaqItem(context, R.string.faq_statusdot_header, R.string.faq_statusdot_info));
			faqList.add(buildFaqItem(context, R.string.faq_vm_header, R.string.faq_vm_info));
			faqList.add(buildFaqItem(context, R.string.faq_voiceover_header, R.string.faq_voiceover_info));
			faqList.add(buildFaqItem(context, R.string.faq_personalize_header, R.string.faq_personalize_info));
			faqList.add(buildFaqItem(context, R.string.faq_log_header, R.string.faq_log_info));

		}

	}
	
	private static Faq buildFaqItem(Context context, int header, int info) {
		
		// Both strings are resolved from the context's resources at call time, so they follow its
		// current locale.
		String infoString = context.getResources().getString(info);
		String headerString = context.getResources().getString(header);

		return new Faq(headerString, infoString);
		
	}
	
	public static ArrayList<Faq> getFaqItems(Context context) {
		
		ArrayList<Faq> faqList = new ArrayList<>();
    FaqStore localFaqList = new FaqStore();
		String faqJson = MyIDsApplication.getMainConfig().getSettings().getFaqs();
			  
		Locale localeLang = context.getResources().getConfiguration().locale;
		String localeLanguage = Locale.getDefault().toString();
		SecureLog.info("FAQUTIL", "localLanguage: "+localeLanguage);
		if ( !TextUtils.isEmpty(faqJson)) {
      localFaqList.fromJson(faqJson);
			// The count is checked for the exact default-locale string before normalizing.
			// Example: default "es_MX" with FAQs stored under "es_MX" then reads items from
			// "es_US"; with none under "es_MX", the resource list is used.
			if ( localFaqList.getFaqCount(localeLanguage) != 0 ) {
	
				// Spanish, English and Portuguese map to one regional key each; other languages
				// keep their full locale string.
				if ( localeLanguage.startsWith("es") ) {
					localeLanguage = "es_US";
			  } else if ( localeLanguage.startsWith("en") ) {
					localeLanguage = "en_US";
			  } else if ( localeLanguage.startsWith("pt") ) {
					localeLanguage = "pt_BR";
				}
				SecureLog.info("FAQUTIL", "localeLanguage" + localeLanguage);
				SecureLog.info("FAQUTIL", " value" + localFaqList.getFaqCount(localeLanguage));
				for ( int i = 0; i < localFaqList.getFaqCount(localeLanguage); i++ ) {

          Faq item = localFaqList.getFaq(localeLanguage, i);
					// Null entries are skipped, so the result can hold fewer items than the count.
					if ( item != null )
						faqList.add(item);

				}
			} else {
			  addFaqItems(context, faqList);
			}
		} else {

		  addFaqItems(context, faqList);

    }
		return faqList;
	}

}
