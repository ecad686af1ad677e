package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FAQ store the help screen reads: FAQs travel as JSON by locale, a device language counts the
 * FAQs of its default locale, and a JSON that cannot be read leaves the FAQs already held.
 * Waits for app.contact.FaqStore to enter the default build.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqStoreTest {

    private static String serverFaqs() {
        FaqStore sent = new FaqStore();
        sent.addFaq("en_US", "What is my business number?", "A second number.");
        sent.addFaq("en_US", "How do I call?", "Tap the dialer.");
        sent.addFaq("es_US", "¿Qué es mi número?", "Un segundo número.");
        return sent.toJson();
    }

    @Test
    public void faqsComeBackByLocale() {
        FaqStore store = new FaqStore();
        store.fromJson(serverFaqs());

        assertEquals(2, store.getLocaleCount());
        assertEquals(2, store.getFaqCount("en_GB"));
        assertEquals(1, store.getFaqCount("es_MX"));
        assertEquals(0, store.getFaqCount("fr_FR"));
        assertEquals("How do I call?", store.getFaq("en_US", 1).getQuestion());
        assertEquals("Tap the dialer.", store.getFaq("en_US", 1).getAnswer());
        assertNull(store.getFaq("en_US", 2));
        assertNull(store.getFaq("fr_FR", 0));
    }

    @Test
    public void unreadableJsonKeepsTheFaqsHeld() {
        FaqStore store = new FaqStore();
        store.fromJson(serverFaqs());
        store.fromJson("{not json");

        assertEquals(2, store.getFaqCount("en_US"));
    }
}
