package com.sydera.myids.service.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Bundle;

import com.sydera.adkserver.AdkServer;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.start.StartHost;
import com.sydera.myids.util.BlockedNumbers;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.webclientlibrary.WebRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.contact.AppEvent;
import app.contact.CdrRecord;
import app.contact.GlobalSettings;
import app.contact.Identity;
import app.contact.RelationshipRecord;
import app.contacts.events.ContactDetails2;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids_vvm.sms.Utils;
import org.robolectric.shadows.ShadowApplication;
import app.contacts.events.AddressDetails;
import app.contacts.events.CallInfo2;
import app.contacts.events.ContactFilter;
import app.contacts.events.Credentials2;
import app.contacts.events.ErrorInfo;
import app.contacts.events.NamedPhone;
import app.contacts.events.ScheduleResult;
import app.contacts.events.ScheduledCall;

/**
 * The background actions as the screens start them: each start method queues an intent on
 * BackProcessorService, which hands it to the registered action; the action talks to the
 * provisioning server stand-in on this machine and posts its outcome on EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuedActionsTest {

    private static final String LINE = "15550100002";
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private AdkServer server;
    private String device;
    private String password;
    private long identityRow;

    public class Listener {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        server = new AdkServer().start(0);
        server.addOrganization("ACME", "42", "Acme", "+15550100001", "+" + LINE);
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        WebRequest request = BackProcessorService.getWebRequest();
        request.setServer("http", server.getPort());
        post(request, "VERIFY_INFO", "email_id", "user@acme.example");
        Bundle created = post(request, "CREATE_IDENTITY", "identity", "+" + LINE,
                "otp", server.getOtpFor("user@acme.example"), "orgid", "42", "device_type", "android");
        device = created.getString("device_data[1].sip_username[1]");
        password = created.getString("device_data[1].sip_password[1]");
        MyIDsApplication.getSettingsStore().setDeviceNumber(device);
        ProviderTestSupportAccess.forgetHelpers();
        appProvidersSeeTheAppAsCaller();
        Identity identity = new Identity();
        identity.setNumber(LINE);
        identity.setSipPassword(password);
        assertTrue(identity.insert2());
        identityRow = identity.getId();
        assertTrue(identityRow > 0);
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() throws InterruptedException {
        // what an action still does after its event (a call log row) ends before the next test's app
        StartHost.settle(Duration.ofSeconds(10));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyIDsApplication.getThreadPool();
        for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        EventBus.getDefault().unregister(listener);
        server.stop();
    }

    /** As StartHost.providerCallers, for the app's own providers only (WorkManager's starts once per process). */
    static void appProvidersSeeTheAppAsCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo info : own.providers) {
            if (info.name.startsWith("com.sydera.")) {
                ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(info.authority.split(";")[0]);
                Shadows.shadowOf(client.getLocalContentProvider()).setCallingPackage(app.getPackageName());
                client.close();
            }
        }
    }

    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws InterruptedException {
        Object event;
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " posted");
    }

    private Identity stored() {
        Identity identity = new Identity();
        identity.loadById(identityRow);
        identity.close();
        return identity;
    }

    @Test
    public void allowAniSetIsStoredAsBlockCallerIdByTheNextGet() throws Exception {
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
        BlockListProclet.startSetBlockListForId(LINE, password, device, "block", "+1 555 010 7777",
                identityRow, new ArrayList<>(Collections.singletonList("15550107777")));
        AddressDetails set = next(AddressDetails.class);
        assertEquals("0", set.street);
        assertEquals(1, BlockedNumbers.countFor(identityRow));

        BlockCallerListAction.start(identityRow, LINE, password, device);
        AddressDetails read = next(AddressDetails.class);
        assertEquals("0", read.street);
        assertEquals("15550107777", read.state);
        assertEquals(1, BlockedNumbers.countFor(identityRow));
    }

    @Test
    public void scheduleSetIsWhatTheNextGetReads() throws Exception {
        SetScheduleTask.start(RuntimeEnvironment.getApplication(), device, password, LINE, "Office", "1", "true", "mon-fri 09:00-17:00");
        ContactFilter set = next(ContactFilter.class);
        assertEquals("0", set.query);
        assertFalse(set.active);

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
        assertFalse(server.getLineNumbers().contains(LINE));
    }

    @Test
    public void blindTransferCompletesAndItsStatusIsReadByTheTargetNumber() throws Exception {
        HardTransferAction.start(device, "15550104444", "15550105555");
        Credentials2 transfer = next(Credentials2.class);
        assertEquals("0", transfer.username);

        TransferCallStatusAction.startTransferCallStatus("localhost", "15550105555");
        assertEquals("completed", next(NamedPhone.class).phone);
    }

    /** Polls a condition that background work makes true (no event marks it). */
    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    @Test
    public void relationsSyncReplacesTheLocalRelationshipsWithTheServersList() throws Exception {
        Bundle relation = post(BackProcessorService.getWebRequest(), "GET_RELATION", "device_number", device,
                "sip_password", password, "identity", LINE, "guest", "15550106666");
        String relationNumber = relation.getString("sls_relationship[1]");
        MyIDsApplication.getMainConfig().getInitialConfig().setSipPasswordLocal(password);

        SyncRelationsService.startSyncRelations();
        RelationshipRecord stored = new RelationshipRecord();
        await("relation stored", () -> stored.searchSorted(null, null, null));
        assertEquals("+15550106666", stored.getGuestNum());
        assertEquals("+" + relationNumber, stored.getRelationNum());
        assertEquals(identityRow, stored.getIdentity());
        stored.close();
    }

    @Test
    public void identitiesUpdateAnswersOkAndKeepsTheServersLines() throws Exception {
        GlobalSettings settings = MyIDsApplication.getMainConfig().getGlobalSettings();
        settings.setDefaultOrgIdAndPersist("42");
        settings.setConfigured(true);
        settings.setSipUsernameLocal(device);
        settings.setSipPasswordLocal(password);

        AdkServices.startUpdateIdentities(RuntimeEnvironment.getApplication());
        ContactDetails2 result = next(ContactDetails2.class);
        assertEquals("0", result.name);
        assertFalse(result.enabled);
        Identity line = new Identity();
        assertTrue(line.searchSorted("number=?", new String[]{LINE}, null));
        line.close();
    }

    @Test
    public void vvmRegistrationActivatesVoicemailOnTheServersPort() throws Exception {
        MyIDsApplication.getMainConfig().getSettings().setEnableGcmLocal(false);
        RegisterVvmAction.startRegisterVvm(RuntimeEnvironment.getApplication(), device, password, LINE);
        await("voicemail port set", () -> Utils.getInstance().getVvmActivePort() == 143);
        assertTrue(server.getRequestLog().toString().contains("registerVVM"));
    }

    @Test
    public void splitBillingRecordRefusedByAnUnpaidAccountIsKeptForRetry() throws Exception {
        SplitBillingCdrHandler.start("call-1", identityRow, device, password, "android", "60", LINE, "");
        CdrRecord kept = new CdrRecord();
        await("record kept", () -> kept.countWhere(kept.buildSessionWhere(identityRow, "call-1"), null) == 1);
    }

    @Test
    public void eventLogIsHandedToTheScreenThatSendsIt() throws Exception {
        SendEventLogAction.startSendEventLog("log", null);
        assertNotNull(next(AppEvent.class));
    }

    @Test
    public void messageFromAnSmsIdentityGoesToTheNativeSmsApp() throws Exception {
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
        await("SMS app opened", () -> (sms[0] = app.getNextStartedActivity()) != null);
        assertEquals("android.intent.action.SENDTO", sms[0].getAction());
        assertEquals("smsto:+15550108888", sms[0].getDataString());
        assertEquals("hello", sms[0].getStringExtra("sms_body"));
    }
}
