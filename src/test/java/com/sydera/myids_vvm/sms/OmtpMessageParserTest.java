/*
 * Tests of OmtpMessageParser on OMTP STATUS and SYNC texts. Each parser gets a US-locale, UTC date
 * format for the SYNC time field. parse returns a result whose onSmsParsed passes the message to a
 * ResultHandler: Seen keeps a STATUS through onPartFailed and a SYNC through onPartReceived.
 * Malformed texts must throw VvmParseException instead.
 */
package com.sydera.myids_vvm.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OMTP provisioning (STATUS) and mailbox change (SYNC) SMS as the parser reads them.
 * Waits for OmtpMessageParser (and app.audio.VvmSettings) to enter the default build.
 */
@RunWith(RobolectricTestRunner.class)
public class OmtpMessageParserTest {

    private static OmtpMessageParser parser() {
        // This pattern reads the SYNC "dt" field; its time-zone offset makes the result
        // independent of the host's zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new OmtpMessageParser(format);
    }

    /**
     * A recorder, so each test can read the parsed message back after onSmsParsed.
     */
    private static final class Seen implements SmsParserListener.ResultHandler {
        StatusMessage status;
        SyncMessage sync;

        public void onPartFailed(StatusMessage message) {
            status = message;
        }

        public void onPartReceived(SyncMessage message) {
            sync = message;
        }
    }

    @Test
    public void statusSmsProvisionsTheMailbox() throws Exception {
        Seen seen = new Seen();
        // Text before "//VVM:" is skipped, and fields are key=value pairs separated by ';'.
        parser().parse("ignored prefix //VVM:STATUS:st=R;rc=0;srv=127.0.0.1;tui=123;dn=999;ipt=3993;"
                + "u=15550100000/omtp/0/amr;pw=secret;spt=25").onSmsParsed(seen);
        StatusMessage status = seen.status;
        assertEquals(VvmEnums.ProvisioningStatus.SUBSCRIBER_READY, status.getProvisioningStatus());
        assertSame(VvmEnums.StatusReturnCode.SUCCESS, status.getReturnCode());
        assertEquals("127.0.0.1", status.getServerAddress());
        assertEquals("3993", status.getImapPort());
        assertEquals("15550100000/omtp/0/amr", status.getImapUserName());
        assertEquals("secret", status.getImapPassword());
        assertFalse(status.hasSubscriptionUrl());
        assertFalse(status.hasResetGreetingsOnActivation());
    }

    @Test
    public void statusSmsWithAnEmptyFieldStillProvisions() throws Exception {
        Seen seen = new Seen();
        // An empty value, as in "tui=", is kept as "". A key with no '=' at all, like the "rc"
        // case further down, is refused instead.
        parser().parse("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;tui=;dn=999;ipt=3993;u=15550100000/omtp/0/amr;pw=secret")
                .onSmsParsed(seen);
        assertEquals("", seen.status.getTuiAccessNumber());
        assertEquals("secret", seen.status.getImapPassword());
    }

    @Test
    public void syncSmsNamesTheEventTheMailboxAndTheTime() throws Exception {
        Seen seen = new Seen();
        parser().parse("//VVM:SYNC:ev=NM;id=15550100000;c=2;t=v;s=15550101234;dt=02/01/2024 10:30 +0000;l=7")
                .onSmsParsed(seen);
        SyncMessage sync = seen.sync;
        assertEquals(VvmEnums.SyncTriggerEvent.NEW_MESSAGE, sync.getSyncTriggerEvent());
        assertEquals("15550100000", sync.getId());
        assertEquals(2, sync.getNewMessageCount());
        assertEquals(VvmEnums.ContentType.VOICE, sync.getContentType());
        // "02/01/2024 10:30 +0000" is read day first: 2 January 2024, 10:30 UTC, which is
        // 1704191400 s × 1000.
        assertEquals(1704191400000L, sync.getTimeMillis());
        assertEquals(7, sync.getMessageLength());
    }

    @Test
    public void malformedSmsIsRefused() {
        String[] bad = {
                "//VVM:SYNC:id=15550100000;c=1",          // no trigger event
                "//VVM:SYNC:ev=XX;id=1",                  // unknown event
                "//VVM:STATUS:st=R;rc",                   // field without value
                "//VVM:SYNC:ev=NM;c=two",                 // count not a number
                "hello"                                   // neither kind
        };
        // A new parser is used for each text. Any text that parses fails the test, and each
        // refusal must carry a non-empty message.
        for (String text : bad) {
            try {
                parser().parse(text);
                fail("parsed " + text);
            } catch (VvmParseException expected) {
                assertTrue(expected.getMessage().length() > 0);
            }
        }
    }
}
