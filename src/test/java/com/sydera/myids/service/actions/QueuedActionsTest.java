package com.sydera.myids.service.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.service.OnboardedLine;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.myids_vvm.sms.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;

import app.contact.AppEvent;
import app.contact.CdrRecord;
import app.contact.ContactRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.RecordWrapper;
import app.contact.RelationshipRecord;
import app.contacts.events.AddressDetails;
import app.contacts.events.CallInfo2;
import app.contacts.events.ContactDetails2;
import app.contacts.events.ContactFilter;
import app.contacts.events.Credentials2;
import app.contacts.events.ErrorInfo;
import app.contacts.events.NamedPhone;
import app.contacts.events.PhoneContact;
import app.contacts.events.ScheduleResult;
import app.contacts.events.ScheduledCall;
import app.contacts.provider.ContactsSource;

/**
 * The background actions as the screens start them: each start method queues an intent on
 * BackProcessorService, which hands it to the registered action; the action talks to the
 * provisioning server stand-in on this machine and posts its outcome on EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuedActionsTest {

    /**
     * Digits only; the server's organization holds the same line with a leading plus.
     */
    private static final String LINE = OnboardedLine.LINE;
    private final OnboardedLine line = new OnboardedLine();
    /**
     * Copied from the onboarded line in setUp: the SIP user name the server created, its SIP
     * password and the local identity row id.
     */
    private String device;
    private String password;
    private long identityRow;

    @Before
    public void setUp() throws Exception {
        line.start();
        device = line.device;
        password = line.password;
        identityRow = line.identityRow;
    }

    @After
    public void tearDown() throws Exception {
        // stop waits until the thread pool and queued job work are idle for ten checks in a row,
        // 50 ms apart, so a late write does not reach the next test's databases.
        line.stop();
    }

    /**
     * Waits up to 10 s for each queued event and drops events of other types, so an earlier event
     * of the wanted type is returned first.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        return line.next(type);
    }

    /**
     * Loads a new copy by row id so the check sees what the action wrote to the database; only the
     * loaded fields are read after close.
     */
    private Identity stored() {
        Identity identity = new Identity();
        identity.loadById(identityRow);
        identity.close();
        return identity;
    }

    @Test
    public void allowAniSetIsStoredAsBlockCallerIdByTheNextGet() throws Exception {
        // Allow-ANI is set to false here, and the later get is expected to store block-caller-id
        // as true, the inverse of the allow value.
        SetAllowAniTask.enqueueSetAllowAni(false, LINE, password);
        CallInfo2 set = next(CallInfo2.class);
        assertEquals(0, set.duration);
        assertFalse(set.connected);

        AllowAniProclet.startGetAllowAni(LINE, password);
        ErrorInfo read = next(ErrorInfo.class);
        assertEquals(0, read.code);
        assertFalse(read.retryable);
        assertTrue(stored().getBlockCallerId());
    }

    @Test
    public void blockedNumberIsCleanedStoredAndReadBackIntoTheLocalList() throws Exception {
        // The number goes in its display form and, in the list, in digits only; the local blocked
        // list already counts one entry once the set's event arrives.
        BlockListProclet.startSetBlockListForId(LINE, password, device, "block", "+1 555 010 7777",
                identityRow, new ArrayList<>(Collections.singletonList("15550107777")));
        AddressDetails set = next(AddressDetails.class);
        assertEquals("0", set.street);
        assertEquals(1, BlockedNumbers.countFor(identityRow));

        // The read returns the digits-only number in the state field and leaves exactly one local
        // entry, not a duplicate.
        BlockCallerListAction.start(identityRow, LINE, password, device);
        AddressDetails read = next(AddressDetails.class);
        assertEquals("0", read.street);
        assertEquals("15550107777", read.state);
        assertEquals(1, BlockedNumbers.countFor(identityRow));
    }

    @Test
    public void aRefusedBlockListReadKeepsTheLocalList() throws Exception {
        BlockListProclet.startSetBlockListForId(LINE, password, device, "block", "+1 555 010 7777",
                identityRow, new ArrayList<>(Collections.singletonList("15550107777")));
        next(AddressDetails.class);
        assertEquals(1, BlockedNumbers.countFor(identityRow));

        // A wrong password makes the server refuse the read: street is then not "0", and the local
        // list keeps its one entry instead of being cleared.
        BlockCallerListAction.start(identityRow, LINE, "an old password", device);
        AddressDetails read = next(AddressDetails.class);
        assertFalse("0".equals(read.street));
        assertEquals(1, BlockedNumbers.countFor(identityRow));
    }

    @Test
    public void scheduleSetIsWhatTheNextGetReads() throws Exception {
        SetScheduleTask.start(RuntimeEnvironment.getApplication(), device, password, LINE, "Office", "1", "true", "mon-fri 09:00-17:00");
        ContactFilter set = next(ContactFilter.class);
        assertEquals("0", set.query);
        assertFalse(set.active);

        // Asked by identity row; the result carries the schedule text in date and the line number
        // in identity.
        GetAvailabilityScheduleService.enqueueGetSchedule(RuntimeEnvironment.getApplication(), device, password, identityRow);
        ScheduleResult read = next(ScheduleResult.class);
        assertEquals("0", read.returnValue);
        assertEquals("mon-fri 09:00-17:00", read.date);
        assertEquals(LINE, read.identity);
    }

    @Test
    public void deletedIdentityLeavesTheServerAndTheLocalStore() throws Exception {
        DeleteIdentityAction.start(identityRow, LINE, device, password);
        ScheduledCall result = next(ScheduledCall.class);
        assertEquals("0", result.number);
        assertEquals(identityRow, result.time);
        assertFalse(new Identity().loadById(identityRow));
        assertFalse(line.server.getLineNumbers().contains(LINE));
    }

    @Test
    public void blindTransferCompletesAndItsStatusIsReadByTheTargetNumber() throws Exception {
        // Transfers the call between the two numbers on the device; the status read afterwards is
        // keyed by the target number, not the device.
        HardTransferAction.start(device, "15550104444", "15550105555");
        Credentials2 transfer = next(Credentials2.class);
        assertEquals("0", transfer.username);

        TransferCallStatusAction.startTransferCallStatus("localhost", "15550105555");
        assertEquals("Up", next(NamedPhone.class).phone);
    }

    /** The target rings, then answers: CallTransferManager's "Ringing" and "Up", on which Confirm is offered. */
    @Test
    public void softTransferRingsAndThenIsUp() throws Exception {
        CallTransferSoftProclet.start(device, "15550104444", "15550106666");
        assertFalse(next(PhoneContact.class).label.isEmpty());

        TransferCallStatusAction.startTransferCallStatus("localhost", "15550106666");
        assertEquals("Ringing", next(NamedPhone.class).phone);
        TransferCallStatusAction.startTransferCallStatus("localhost", "15550106666");
        assertEquals("Up", next(NamedPhone.class).phone);
    }

    @Test
    public void relationsSyncReplacesTheLocalRelationshipsWithTheServersList() throws Exception {
        Bundle relation = line.post("GET_RELATION", "device_number", device,
                "sip_password", password, "identity", LINE, "guest", "15550106666");
        String relationNumber = relation.getString("sls_relationship[1]");
        // startSyncRelations takes no credentials, so the SIP password is put into the app's
        // initial config before the sync starts.
        MyIDsApplication.getMainConfig().getInitialConfig().setSipPasswordLocal(password);

        SyncRelationsService.startSyncRelations();
        RelationshipRecord stored = new RelationshipRecord();
        // No event marks the end of the sync; await retries the query until a row is found, which
        // leaves stored on that row for the getters below.
        OnboardedLine.await("relation stored", () -> stored.searchSorted(null, null, null));
        // The guest number was posted without a plus and is stored with one.
        assertEquals("+15550106666", stored.getGuestNum());
        assertEquals("+" + relationNumber, stored.getRelationNum());
        assertEquals(identityRow, stored.getIdentity());
        stored.close();
    }

    @Test
    public void identitiesUpdateAnswersOkAndKeepsTheServersLines() throws Exception {
        // The update takes its organization id, configured flag, SIP credentials and token from
        // the global settings, so each is filled with the onboarded values first.
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setDefaultOrgIdAndPersist("42");
        settings.setConfigured(true);
        settings.setSipUsernameLocal(device);
        settings.setSipPasswordLocal(password);
        settings.setMyidToken(line.token);

        AdkServices.startUpdateIdentities(RuntimeEnvironment.getApplication());
        ContactDetails2 result = next(ContactDetails2.class);
        assertEquals("0", result.name);
        assertFalse(result.enabled);
        // Shadows the field line; the search proves the local identity with the line number still
        // exists after the update.
        Identity line = new Identity();
        assertTrue(line.searchSorted("number=?", new String[]{LINE}, null));
        line.close();
    }

    @Test
    public void vvmRegistrationActivatesVoicemailOnTheServersPort() throws Exception {
        // The port is set to 5500 first, so the change to 143 that await waits for can only come
        // from the registration's result.
        MyIDsApplication.getMainConfig().getSettings().setEnableGcmLocal(false);
        Utils.getInstance().setVvmActivePort(5500);
        RegisterVvmAction.startRegisterVvm(RuntimeEnvironment.getApplication(), device, password, LINE);
        OnboardedLine.await("voicemail port set", () -> Utils.getInstance().getVvmActivePort() == 143);
        assertTrue(line.server.getRequestLog().toString().contains("registerVVM"));
    }

    @Test
    public void splitBillingRecordRefusedByAnUnpaidAccountIsKeptForRetry() throws Exception {
        SplitBillingCdrHandler.start("call-1", identityRow, device, password, "android", "60", LINE, "");
        CdrRecord kept = new CdrRecord();
        OnboardedLine.await("record kept", () -> kept.countWhere(kept.buildSessionWhere(identityRow, "call-1"), null) == 1);
    }

    @Test
    public void eventLogIsHandedToTheScreenThatSendsIt() throws Exception {
        // Needs no server; the test only checks that an AppEvent is posted for the screen.
        SendEventLogAction.startSendEventLog("log", null);
        assertNotNull(next(AppEvent.class));
    }

    @Test
    public void messageFromAnSmsIdentityGoesToTheNativeSmsApp() throws Exception {
        // SMS-capable on and outgoing call mechanism 0 make this identity an SMS sender, so the
        // message is handed to the native SMS app instead of the server.
        MyIDsApplication.getMainConfig().getInitialConfig().setSmsCapableLocal(true);
        Identity sender = new Identity();
        sender.loadById(identityRow);
        sender.setCallMechanismOut(0);
        sender.updateById(identityRow);
        sender.close();
        ArrayList<RecipientContact> to = new ArrayList<>(Collections.singletonList(new RecipientContact("+15550108888", identityRow)));

        SendMessageAction.startSendMessage(RuntimeEnvironment.getApplication(), 0, identityRow, 0, to, "hello", false, false);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent[] sms = new Intent[1];
        // The one-element array carries the intent out of the lambda, which cannot assign a local
        // variable.
        OnboardedLine.await("SMS app opened", () -> (sms[0] = app.getNextStartedActivity()) != null);
        assertEquals("android.intent.action.SENDTO", sms[0].getAction());
        assertEquals("smsto:+15550108888", sms[0].getDataString());
        assertEquals("hello", sms[0].getStringExtra("sms_body"));
    }

    /** The contact fix-up gives a message recipient whose number is an app contact's that contact's id and type. */
    @Test
    public void contactFixUpGivesARecipientItsContactsIdAndType() throws Exception {
        ContactRecord contact = new ContactRecord();
        contact.setIconPath("Carol Cole");
        contact.setStarred(true); // in its visible group
        contact.setTimestamp(identityRow); // of this line, as the contact editor makes it
        assertTrue(contact.insert());
        // A phone data row tied to the contact, so the recipient's number can be matched to it.
        RecordWrapper phone = RecordWrapper.create();
        phone.setMimeType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.setContactId(contact.getId());
        phone.setPhoneNumber("+15550100333");
        phone.insert();
        // The recipient is stored before the fix-up, without a contact id or type.
        assertTrue(new RecipientContact("+15550100333", identityRow).insert());

        MyIDsApplication.getSettingsStore().setContactsFlagForIdentity(identityRow, false); // an earlier test's app, in this JVM, set up its contacts
        MasterContactFixUp.getInstance().start(RuntimeEnvironment.getApplication());
        // fixupRunning is a static flag that stays true while the fix-up works; await waits until
        // it is false.
        OnboardedLine.await("fix-up done", () -> !MasterContactFixUp.fixupRunning);
        // Loaded again by number and identity row, so the assertions see what the fix-up stored.
        RecipientContact recipient = new RecipientContact("+15550100333", identityRow);
        assertEquals(contact.getId(), recipient.getContactId());
        assertEquals(ContactsSource.Movius.getName(), recipient.getContactType());
    }
}
