/*
 * Keeps question-and-answer lists grouped by locale string and moves them to and from JSON through
 * Gson. The map can be built by addFaq or replaced wholesale by fromJson. Readers look up entries
 * by locale key and index.
 */
package app.contact;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class FaqStore {

    public static final String TAG = "Faqs";

    private HashMap<String, ArrayList<Faq>> faqsByLocale = new HashMap<>();

    public void addFaq(String locale, String question, String answer) {
        if ( !this.faqsByLocale.containsKey(locale)) {
            faqsByLocale.put(locale, new ArrayList<Faq>());
        }
        // The list for a locale is created on first use, so repeated adds append in call order.
        faqsByLocale.get(locale).add(new Faq(question, answer));

    }

    public void fromJson(String json) {
        try {
            Type listType = new TypeToken<HashMap<String, ArrayList<Faq>>>(){}.getType();
            HashMap<String, ArrayList<Faq>> parsed = new Gson().fromJson(json, listType);
            // A JSON null or empty input yields an empty map rather than null; on a parse
            // exception the previous map is kept.
            this.faqsByLocale = parsed != null ? parsed : new HashMap<String, ArrayList<Faq>>();

        } catch ( Exception e ) {
            app.log.SecureLog.error(TAG, "fromJson() - Exception: " + e.getMessage());
        }
    }

    /**
     * Returns null for an unknown locale or an index at or past the list size; the locale is used
     * exactly as given, without the mapping done in getFaqCount.
     */
    public Faq getFaq(String locale, int faqIndex) {
        Faq faq = null;
        if ( this.faqsByLocale != null ) {
            if ( this.faqsByLocale.containsKey(locale) ) {
                ArrayList<Faq> faqList = this.faqsByLocale.get(locale);
                if (faqIndex < faqList.size()) {
                    faq = faqList.get(faqIndex);
                }
            }
        }
        return faq;
    }

    public int getFaqCount(String locale) {
        int faqCount = 0;

        // Map the language to its default locale
        if (locale.startsWith("es")) {
            locale = "es_US";
        } else
        if (locale.startsWith("en")) {
            locale = "en_US";
        } else
        if (locale.startsWith("pt")) {
            locale = "pt_BR";
        }

        if ( this.faqsByLocale != null ) {
            if ( this.faqsByLocale.containsKey(locale) ) {
                ArrayList<Faq> faqList = this.faqsByLocale.get(locale);
                faqCount = faqList.size();
            }
        }
        return faqCount;
    }

    public int getLocaleCount() {
        return this.faqsByLocale.size();
    }

    public Set<String> getLocales() {
        // HashMap.keySet returns a live view, so later adds or a fromJson call show through it.
        return this.faqsByLocale.keySet();
    }

    public String toJson() {
        String json = "";
        try {
            Type listType = new TypeToken<HashMap<String, ArrayList<Faq>>>(){}.getType();
            json = new Gson().toJson(this.faqsByLocale, listType);
        } catch ( Exception e ) {
            app.log.SecureLog.error(TAG, "toJson() - Error serializing to JSON");
        }
        return json;
    }



} /* FaqStore() */
