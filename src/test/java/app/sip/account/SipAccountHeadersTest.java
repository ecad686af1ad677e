package app.sip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipAccountHeadersTest {

    private static final String MESSAGE = "MESSAGE sip:1555@example.com SIP/2.0\r\n"
            + "X-CAFE-DN: +1 (555) 010-2000\r\n"
            + "X-CAFE-IDENTITY: <15550100001>\r\n"
            + "X-CAFE-TRANSACTION-ID:  tx-42 \r\n"
            + "X-CAFE-MESSAGE-THREAD: th:7\r\n"
            + "X-CAFE-MESSAGE-READ-TIMESTAMP: 10:20\r\n"
            + "X-CAFE-MESSAGE-TIMESTAMP: 2024-01-02\r\n"
            + "X-CAFE-SESSION-ID: abc-123\r\n"
            + "\r\n"
            + "hello";

    @Test
    public void readsTheCafeHeadersOfAMessage() {
        assertEquals("15550102000", SipAccount.getActualFromNumber(MESSAGE));
        assertEquals("15550100001", SipAccount.getIdentityNumber(MESSAGE));
        assertEquals("tx-42", SipAccount.getTransactionId(MESSAGE));
        // headers read by stripping the name keep colons in their value
        assertEquals("th:7", SipAccount.getMessageThread(MESSAGE));
        assertEquals("10:20", SipAccount.getMessageReadTimestamp(MESSAGE));
        // the READ-TIMESTAMP line does not answer for TIMESTAMP
        assertEquals("2024-01-02", SipAccount.getMessageTimestamp(MESSAGE));
        assertEquals("abc-123", SipAccount.getSessionId(MESSAGE));
    }

    @Test
    public void missingOrMalformedHeadersGiveNullOrEmpty() {
        String plain = "MESSAGE sip:1@x SIP/2.0\r\n\r\nbody";
        assertNull(SipAccount.getTransactionId(plain));
        assertNull(SipAccount.getSessionId(plain));
        assertEquals("", SipAccount.getActualFromNumber(plain));
        // a colon inside a split-read value makes it unreadable
        assertEquals("", SipAccount.getTransactionId("X-CAFE-TRANSACTION-ID: a:b\r\n"));
        assertNull(SipAccount.getMultimediaId("X-CAFE-MULTIMEDIA-ID: a:b\r\n"));
    }

    @Test
    public void systemMessagesAndPendingEvents() {
        assertTrue(SipAccount.isSystemGenerated("SIP/2.0 200 OK\nX-CAFE-SYSTEMGEN: Yes\n"));
        assertFalse(SipAccount.isSystemGenerated("SIP/2.0 200 OK\nX-CAFE-SYSTEMGEN: No\n"));
        assertFalse(SipAccount.isSystemGenerated(null));
        // the last X-CAFE-PENDING line wins and its value is not trimmed
        assertEquals(" b", SipAccount.getPendingEvents("X-CAFE-PENDING: a\r\nX-CAFE-PENDING: b\r\n"));
    }
}
