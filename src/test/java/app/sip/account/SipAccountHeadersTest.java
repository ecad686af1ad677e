/*
 * Exercises the static header readers of SipAccount on raw SIP message text, and the
 * P-Access-Network-Info header that SipEventObserver builds from the device's registered cell.
 * Depending on the header, the readers keep only digits, trim, or strip the name, and they return
 * null or an empty string when a header is absent or unreadable. The cell cases set Robolectric's
 * TelephonyManager cell list to one cell before the header is built.
 */
package app.sip.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.pjsip.pjsua2.SipHeaderVector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SipAccountHeadersTest {

    /**
     * Values carry spaces, brackets, punctuation and colons so that each reader's cleanup shows in
     * its result.
     */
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
        // "+1 (555) 010-2000" becomes 15550102000: only the digits are kept.
        assertEquals("15550102000", SipAccount.getActualFromNumber(MESSAGE));
        // The angle brackets around the identity are dropped.
        assertEquals("15550100001", SipAccount.getIdentityNumber(MESSAGE));
        // The two spaces before tx-42 and the one after it are trimmed away.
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
        // An absent DN gives an empty string, where the transaction and session readers gave null.
        assertEquals("", SipAccount.getActualFromNumber(plain));
        // a colon inside a split-read value makes it unreadable
        assertEquals("", SipAccount.getTransactionId("X-CAFE-TRANSACTION-ID: a:b\r\n"));
        assertNull(SipAccount.getMultimediaId("X-CAFE-MULTIMEDIA-ID: a:b\r\n"));
    }

    @Test
    public void systemMessagesAndPendingEvents() {
        // These lines end in a bare newline rather than CRLF, and the reader still finds the
        // header.
        assertTrue(SipAccount.isSystemGenerated("SIP/2.0 200 OK\nX-CAFE-SYSTEMGEN: Yes\n"));
        assertFalse(SipAccount.isSystemGenerated("SIP/2.0 200 OK\nX-CAFE-SYSTEMGEN: No\n"));
        // A null message is reported as not system generated rather than raising an error.
        assertFalse(SipAccount.isSystemGenerated(null));
        // the last X-CAFE-PENDING line wins and its value is not trimmed
        assertEquals(" b", SipAccount.getPendingEvents("X-CAFE-PENDING: a\r\nX-CAFE-PENDING: b\r\n"));
    }

    /** The P-Access-Network-Info header that a registration carries on mobile data, for the cell given. */
    private static String paniOnCell(android.telephony.CellInfo cell) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(cell));
        SipHeaderVector headers = new SipHeaderVector();
        // setPaniHeader adds the header to the vector. The helper asserts it is the first entry
        // and returns only its value.
        new SipEventObserver(SipManager.getInstance()).setPaniHeader(headers);
        assertEquals("P-Access-Network-Info", headers.get(0).getHName());
        return headers.get(0).getHValue();
    }

    @Test
    public void thePaniHeaderKeepsTheCellsLeadingZeros() {
        // network code 01, area 0x00ab, cell 0x0c0d: the fixed-width fields of the cell identity
        String gsm = paniOnCell(CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(0xab).setCid(0xc0d).build()).build());
        // 2620100ab0c0d is MCC 262, MNC 01, LAC 0xab padded to 00ab and cell 0xc0d padded to 0c0d.
        // startsWith leaves anything after the time zone unchecked, and the message argument
        // prints the full value on failure.
        assertTrue(gsm, gsm.startsWith(" 3GPP-GERAN;cgi-3gpp=2620100ab0c0d;local-time-zone=UTC"));
        // LTE: a 16-bit tracking area and a 28-bit cell identity
        String lte = paniOnCell(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("10").setTac(0x12).setCi(0x1234).build()).build());
        // 2341000120001234 is MCC 234, MNC 10, TAC 0x12 padded to four hex digits (0012) and CI
        // 0x1234 padded to seven (0001234).
        assertTrue(lte, lte.startsWith(" 3GPP-EUTRAN; utran-cellid-3gpp=2341000120001234;local-time-zone=UTC"));
    }
}
