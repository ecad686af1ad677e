package com.sydera.myids_vvm.sms;

import com.sydera.myids.provider.ProviderTestSupportAccess;
import com.sydera.branding.provider.VVMContentProvider;
import app.mail.client.api.LoopbackImaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.CheckBox;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.sydera.intunemamsdk.auth.ValritorAuthManager;
import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.codes.MessageHelper;
import com.sydera.myids.messaging.thread.MessageThreadListAdapter;
import com.sydera.myids.messaging.ui.ThreadScreenTest;
import com.sydera.myids.messaging.ui.fragments.ThreadListFragment;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids_vvm.ui.DetailsActivity;
import com.sydera.myids_vvm.ui.VMTrashActivity;
import com.sydera.myids_vvm.ui.VoiceMailGreetings;
import com.icegreen.greenmail.util.GreenMail;
import com.sydera.adkserver.AdkServer;
import com.sydera.myids.messaging.model.ThreadListQuery;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.service.actions.RegisterVvmAction;
import com.sydera.myids.start.AppStart;
import com.sydera.myids.start.ShadowJobIntentService;
import com.sydera.myids.start.StartedLine;
import com.sydera.myids.start.UserSteps;
import com.sydera.webclientlibrary.UrlRegistry;
import com.sydera.myids_vvm.receivers.VVMReceiver;
import com.sydera.webclientlibrary.WebRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;


import app.contact.Identity;
import app.main.VvmApp;
import app.storage.KeyValueStore;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.VvmUtil;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Visual voicemail's start for an identity: the device registers for VVM with the provisioning
 * server (its stand-in), the mailbox's OMTP STATUS SMS provisions the IMAP settings, and the app
 * logs in to the mailbox (GreenMail over IMAPS on loopback) through those settings alone; the inbox
 * sync then lists the voicemail in the thread list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VvmProvisioningOverImapTest {

    private static final String LINE = "15550100002";
    private static final String EXTRA = "com.sydera.myids.service.extra.";

    private AdkServer adk;
    private GreenMail mail;
    private LoopbackImaps imaps;
    private Application app;
    private String device;
    private String sipPassword;
    private long identityId;

    @Before
    public void setUp() throws Exception {
        StartedLine.forgetMessagesTab();
        imaps = new LoopbackImaps(LINE + "/omtp/0/amr");
        mail = imaps.server;
        GreenMailUser user = imaps.user;
        user.deliver(voicemail("15550101234", "call me back"));
        user.deliver(voicemail("15550105678", "lunch is moved"));

        adk = new AdkServer().start(AdkServer.HTTP_PORT);
        adk.addOrganization("ACME", "42", "Acme", "+15550100001", "+" + LINE);
        MyIDsApplication.getMainConfig().getInitialConfig().setDefaultIp("localhost");
        BackProcessorService.initWebRequest();
        WebRequest request = BackProcessorService.getWebRequest();
        // signed up as the app does: the PIN goes to the device number, which the app stores
        device = "15550100099";
        post(request, "GET_PWD", "device_number", device, "orgid", "42");
        MyIDsApplication.getSettingsStore().setDeviceNumber(device);
        Bundle created = post(request, "CREATE_IDENTITY", "identity", "+" + LINE, "otp", adk.getOtpFor(device),
                "orgid", "42", "device_type", "android", "device_number", device);
        sipPassword = created.getString("device_data[1].sip_password[1]");

        app = RuntimeEnvironment.getApplication();
        // The app's providers (the VVM server address is kept with the server addresses) answer the app.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            if (info.name.startsWith("com.sydera.")) {
                Shadows.shadowOf(Robolectric.buildContentProvider(Class.forName(info.name)
                        .asSubclass(ContentProvider.class)).create(info).get()).setCallingPackage(app.getPackageName());
            }
        }
        // The servers that onboarding stores from the server's reply (this organization names no VVM server).
        MyIDsApplication.getHelper().initGeoServers("localhost", "localhost", "localhost", "localhost", null);
        Identity identity = new Identity();
        identity.setName("Work");
        identity.setNumber(LINE);
        identity.setSipPassword(sipPassword);
        identity.setActive(true);
        assertTrue(identity.insert());
        identityId = identity.getId();
        MyIDsApplication.setCurrentIdentityId(identityId);
    }

    @After
    public void tearDown() throws Exception {
        ValritorAuthManager.signInInProgress = false;
        imaps.stop();
        adk.stop();
        // The open helpers are process-wide singletons: the next test gets its own database files.
        ProviderTestSupportAccess.forgetHelpers();
        ThreadScreenTest.forgetSingletons(MessageHelper.class, ThreadListFragment.class);
        MessageThreadListAdapter.isPlaying = false;
    }

    private static Bundle post(WebRequest request, String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(UrlRegistry.getInstance().getUrl(action), UrlRegistry.getInstance().buildQuery(params), false);
    }

    private static MimeMessage voicemail(String from, String transcript) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(from + "@localhost");
        message.setSentDate(new Date(1700000000000L));
        message.addHeader("X-MCPFrom", from);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(transcript);
        parts.addBodyPart(text);
        MimeBodyPart audio = new MimeBodyPart();
        audio.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{35, 33, 65, 77, 82, 10, 9, 8}, "audio/amr")));
        audio.setHeader("Content-Type", "audio/amr");
        audio.addHeader("Content-Duration", "7");
        parts.addBodyPart(audio);
        message.setContent(parts);
        message.saveChanges();
        return message;
    }

    /** The identity's voicemail entries in the thread list: their senders' numbers. */
    private List<String> listedVoicemails() {
        List<String> numbers = new ArrayList<>();
        ThreadListQuery query = new ThreadListQuery();
        try {
            if (query.searchSorted(query.buildMessageListSelection(0, 0, identityId, null), null, null)) {
                do {
                    if (query.getCursor().getInt(query.getCursor().getColumnIndex("thread_type")) == 1) {
                        numbers.add(query.getCursor().getString(query.getCursor().getColumnIndex("phone_number")));
                    }
                } while (query.getCursor().moveToNext());
            }
        } finally {
            query.close();
        }
        return numbers;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean broadcastSent(String action) {
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Registration with the server, then the mailbox's STATUS SMS, up to the login. */
    private void provision() throws Exception {
        provision(null);
    }

    /** As provision(); a STATUS SMS given here comes as a data SMS in parts of 128 octets, as the phone delivers it. */
    private void provision(String dataSms) throws Exception {
        Bundle extras = new Bundle();
        extras.putString(EXTRA + "DEVICE_TYPE", "androidmyIDs");
        extras.putString(EXTRA + "COMMAND", "activate");
        extras.putString(EXTRA + "DEVICE_NUM", device);
        extras.putString(EXTRA + "VIRTUAL_NUMBER", LINE);
        extras.putString(EXTRA + "SIP_PASSWORD", sipPassword);
        // As BackProcessorService hands the queued registration to its action.
        new RegisterVvmAction().runAction(extras);
        await(() -> adk.getRequestLog().toString().contains("registerVVM")
                && "ACTIVATED".equals(Utils.getInstance().getAppState()));

        // The mailbox's STATUS SMS, as VvmMessageReceiver hands on an incoming //VVM: text.
        if (dataSms == null) {
            SMSReceiver.handleTextMessage("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;tui=123;dn=999;ipt="
                    + mail.getImaps().getPort() + ";u=" + LINE + "/omtp/0/amr;pw=secret;spt=25", app);
        } else {
            byte[] text = dataSms.getBytes(StandardCharsets.UTF_8);
            Object[] pdus = new Object[(text.length + 127) / 128];
            for (int i = 0; i < pdus.length; i++) {
                ByteArrayOutputStream pdu = new ByteArrayOutputStream();
                int length = Math.min(128, text.length - i * 128);
                // No SMSC; SMS-DELIVER with a header, from 123; 8-bit data; the time; the header: part i+1 of n, to port 5499.
                pdu.write(new byte[]{0, 0x40, 3, (byte) 0x81, 0x21, (byte) 0xF3, 0, 4, 0x42, 0x10, 0x20, 0x10, 0x30, 0, 0,
                        (byte) (12 + length), 11, 0, 3, 7, (byte) pdus.length, (byte) (i + 1), 5, 4, 0x15, 0x7B, 0x15, 0x7B});
                pdu.write(text, i * 128, length);
                pdus[i] = pdu.toByteArray();
            }
            new SMSReceiver().onReceive(app, new Intent("android.intent.action.DATA_SMS_RECEIVED").putExtra("pdus", pdus));
        }

        await(() -> broadcastSent(Utils.loginDoneMessage));
        assertEquals("127.0.0.1", MyIDsApplication.getHelper().getVvmAddress());
    }

    @Test
    public void registeredDeviceIsProvisionedByTheStatusSmsLogsInAndListsItsVoicemail() throws Exception {
        // A screen in front registers the voicemail receiver (MoviusAppCompactActivity.onResume).
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        // Logged in, the inbox sync brings the voicemail (its headers; the body comes when it is
        // played) into the thread list.
        await(() -> listedVoicemails().size() == 2);
        assertTrue(listedVoicemails().toString(), listedVoicemails().toString().contains("15550101234"));
        // The greetings sync that the login also started ends before the next test.
        await(() -> ShadowJobIntentService.pendingWork() == 0);
    }

    @Test
    public void aStatusSmsInTwoPartsProvisionsTheMailbox() throws Exception {
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision("//VVM:STATUS:st=R;rc=0;rs=https://vvm.example.com/subscribe/" + LINE + ";srv=127.0.0.1;tui=123;dn=999;ipt="
                + mail.getImaps().getPort() + ";u=" + LINE + "/omtp/0/amr;pw=secret;spt=25");
        await(() -> listedVoicemails().size() == 2 && ShadowJobIntentService.pendingWork() == 0);
    }

    @Test
    public void aVoicemailWithoutTheSenderHeaderIsListedToo() throws Exception {
        MimeMessage withheld = voicemail("15550109999", "number withheld");
        withheld.removeHeader("X-MCPFrom");
        imaps.user.deliver(withheld);
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        await(() -> listedVoicemails().size() == 3);
        await(() -> ShadowJobIntentService.pendingWork() == 0);
    }

    @Test
    public void aMailboxUpdateSmsSyncsTheTrash() throws Exception {
        syncAVoicemailIntoTheTrash();
    }

    @Test
    public void aNewMessageSmsAlertsForANewVoicemailNotForOneInTheTrash() throws Exception {
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        await(() -> listedVoicemails().size() == 2 && ShadowJobIntentService.pendingWork() == 0);
        // The line's voicemail alert vibrates.
        Identity line = new Identity();
        assertTrue(line.loadById(identityId));
        line.setVmVibration(true);
        line.updateById(identityId);
        // A voicemail deleted through the phone's voice menu is in the mailbox's Trash; a new-message SMS comes,
        // for a voicemail that the inbox already lists.
        mail.getManagers().getImapHostManager().getFolder(imaps.user, "Trash")
                .appendMessage(voicemail("15550107777", "deleted by phone"), new Flags(), new Date());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        String newMessage = "//VVM:SYNC:ev=NM;id=" + LINE + ";c=1;t=v;s=15550101234;dt=02/01/2024 10:30 +0000;l=7";
        SMSReceiver.handleTextMessage(newMessage, app);
        MessageStore store = new MessageStore(app);
        await(() -> store.countType2Messages(VvmApp.getConfig().getLongPref(LINE)) == 1 && ShadowJobIntentService.pendingWork() == 0);
        assertEquals(0, Shadows.shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // A new voicemail is alerted.
        imaps.user.deliver(voicemail("15550102222", "new one"));
        SMSReceiver.handleTextMessage(newMessage, app);
        await(() -> listedVoicemails().size() == 3 && ShadowJobIntentService.pendingWork() == 0);
        assertEquals(500, Shadows.shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void downloadingAllBodiesFetchesTheTrashedVoicemailsToo() throws Exception {
        // The user's setting: voicemail bodies are not downloaded with the sync.
        new KeyValueStore(PreferenceManager.getDefaultSharedPreferences(app), VvmApp.getConfig().getUsername())
                .putString(app.getString(R.string.PREFERRED_GREETING), "1");
        long identity = syncAVoicemailIntoTheTrash();
        MessageStore store = new MessageStore(app);
        String uid = store.getType2Uids(identity).get(0);
        assertEquals(app.getString(R.string.not_downloaded_value), store.getType2MessageByUid(uid, identity).getAttachment());
        // Download all bodies (the inbox's and the trash's).
        new VvmUtil(app).startBodyDownload(LINE);
        await(() -> ShadowJobIntentService.pendingWork() == 0);
        assertTrue(new File(store.getType2MessageByUid(uid, identity).getAttachment()).exists());
    }

    @Test
    public void downloadingTheTrashBodiesLeavesTheInboxOnes() throws Exception {
        new KeyValueStore(PreferenceManager.getDefaultSharedPreferences(app), VvmApp.getConfig().getUsername())
                .putString(app.getString(R.string.PREFERRED_GREETING), "1");
        long identity = syncAVoicemailIntoTheTrash();
        MessageStore store = new MessageStore(app);
        List<String> inbox = inboxTranscripts();
        // Download the other mailbox's (the trash's) bodies.
        new VvmUtil(app).startAttachmentDownloadAltMailbox(LINE);
        await(() -> ShadowJobIntentService.pendingWork() == 0);
        assertTrue(new File(store.getType2MessageByUid(store.getType2Uids(identity).get(0), identity).getAttachment()).exists());
        // The inbox's voicemails are left as they were (not downloaded).
        assertEquals(inbox, inboxTranscripts());
    }

    /**
     * Provisions the line; then a voicemail deleted through the phone's voice menu is in the mailbox's Trash, the mailbox
     * says so by SMS, and the trash is synced. Returns the line's identity.
     */
    private long syncAVoicemailIntoTheTrash() throws Exception {
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        await(() -> listedVoicemails().size() == 2 && ShadowJobIntentService.pendingWork() == 0);
        mail.getManagers().getImapHostManager().getFolder(imaps.user, "Trash")
                .appendMessage(voicemail("15550107777", "deleted by phone"), new Flags(), new Date());
        // The device's player knows any audio file as 7 s long (the trash sync stores the audio).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        SMSReceiver.handleTextMessage("//VVM:SYNC:ev=MBU;id=" + LINE, app);
        MessageStore store = new MessageStore(app);
        long identity = VvmApp.getConfig().getLongPref(LINE);
        await(() -> store.countType2Messages(identity) == 1 && ShadowJobIntentService.pendingWork() == 0);
        return identity;
    }

    private List<String> inboxTranscripts() {
        List<String> texts = new ArrayList<>();
        try (Cursor inbox = app.getContentResolver().query(VVMContentProvider.UriContract.MESSAGE_URI,
                new String[]{"vm_to_text"}, "type =?", new String[]{"0"}, null)) {
            while (inbox.moveToNext()) {
                texts.add(inbox.getString(0));
            }
        }
        return texts;
    }

    /** The messages of a mailbox folder that are not flagged deleted. */
    private int count(String folder) {
        try {
            return (int) mail.getManagers().getImapHostManager().getFolder(imaps.user, folder).getMessages().stream()
                    .filter(m -> !m.getFlags().contains(Flags.Flag.DELETED)).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The kinds (X-CNS-Greeting-Type) of the greetings in the mailbox, and "on" for each one switched on. */
    public static List<String> greetingTypes(LoopbackImaps imaps) {
        List<String> types = new ArrayList<>();
        try {
            for (StoredMessage m : imaps.server.getManagers().getImapHostManager().getFolder(imaps.user, "Greetings").getMessages()) {
                if (!m.getFlags().contains(Flags.Flag.DELETED)) {
                    types.add(m.getMimeMessage().getHeader("X-CNS-Greeting-Type", null));
                    if (m.getFlags().contains("$CNS-Greeting-On")) {
                        types.add("on");
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return types;
    }

    /** The positions of the voicemail rows in a list. */
    private static List<Integer> voicemailRows(RecyclerView list) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                rows.add(i);
            }
        }
        return rows;
    }

    private static void tap(RecyclerView list, int position, int viewId) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // the list laid out as the screen shows it, then its row
        UserSteps.tap(inRow(list, position, viewId));
    }

    private static View inRow(RecyclerView list, int position, int viewId) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp") // a phone's screen, which shows an opened voicemail row whole
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void voicemailsOnHomePlayShowTheirTranscriptGoToTrashAndComeBack() throws Exception {
        // What the onboarding leaves for Home: permissions granted, the app configured and signed in.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MyIDsApplication.getMainConfig().getSettings().setConfigured(true);
        ValritorAuthManager.signInInProgress = true;
        // The device's player knows any audio file as 7 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The user goes to the messages tab.
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // VVM is provisioned while Home is in front.
        provision();
        await(() -> listedVoicemails().size() == 2 && ShadowJobIntentService.pendingWork() == 0);
        await(() -> home.findViewById(R.id.message_list) != null
                && voicemailRows(home.findViewById(R.id.message_list)).size() == 2);
        RecyclerView list = home.findViewById(R.id.message_list);
        // The tab's page slides in as the screen draws its frames, which this host does not: a frame's scroll.
        home.findViewById(R.id.view_pager).computeScroll();

        for (int position : voicemailRows(list).subList(1, 2)) { // the first stays unheard: its audio is never fetched
            // The row opens in place (no conversation screen), plays, and opens its details.
            tap(list, position, R.id.message_content);
            // Its audio is fetched from the mailbox ("Downloading voicemail" while it comes); the row takes what
            // the fetch stored (its transcript); the next tap plays it (the fetch's end left the shared flag set).
            tap(list, position, R.id.playPauseImageView);
            await(() -> !MessageThreadListAdapter.progressDialog.isShowing());
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            MessageThreadListAdapter.isPlaying = false;
            tap(list, position, R.id.playPauseImageView);
            assertTrue(MediaPlayerUtil.isPlaying);
            // Its details: the row hides "View details" unless it groups several (BaseThreadViewHolder.bindExpansion),
            // so no finger reaches it here.
            inRow(list, position, R.id.view_details_layout).performClick();
            Intent details = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
            assertTrue(details.getStringExtra("voiceToText"),
                    List.of("call me back", "lunch is moved").contains(details.getStringExtra("voiceToText")));
        }
        // Trash, one row after the other (opened, its Delete): the voicemail moves to the mailbox's Trash.
        for (int left = 1; left >= 0; left--) {
            int shown = left + 1; // once the list has taken the last deletion, which closes an opened row
            await(() -> voicemailRows(list).size() == shown && ShadowJobIntentService.pendingWork() == 0);
            tap(list, voicemailRows(list).get(0), R.id.message_content);
            AppStart.show(3 - left, home);
            tap(list, voicemailRows(list).get(0), R.id.vm_delete);
            UserSteps.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            int inbox = left;
            await(() -> count("INBOX") == inbox && count("Trash") == 2 - inbox);
        }
        // Under "Deleted" (the list's menu):
        home.getToolbar().getMenu().performIdentifierAction(R.id.deleted, 0);
        Intent deleted = Shadows.shadowOf(home).getNextStartedActivity();
        VMTrashActivity trash = Robolectric.buildActivity(VMTrashActivity.class, deleted).setup().get();
        RecyclerView trashList = trash.findViewById(R.id.trash_recycler_view);
        // Once the list has reloaded after the screen's sync, the first, never heard, is opened (its arrow), played
        // (Play fetches its audio and plays it; the row closes meanwhile and is opened again) and restored to the
        // inbox; the second is opened and deleted (its dialog's OK): gone from the list, also once it has reloaded,
        // and from the mailbox's Trash.
        settled(trashList);
        assertEquals(2, trashList.getAdapter().getItemCount());
        tap(trashList, 0, R.id.drop_down_image);
        AppStart.show(1, trash);
        tap(trashList, 0, R.id.vm_spare_layout);
        assertTrue(VMTrashActivity.playing);
        settled(trashList);
        tap(trashList, 0, R.id.drop_down_image);
        AppStart.show(2, trash);
        tap(trashList, 0, R.id.vm_speaker_layout);
        await(() -> count("INBOX") == 1 && count("Trash") == 1);
        settled(trashList);
        tap(trashList, 0, R.id.drop_down_image);
        AppStart.show(3, trash);
        tap(trashList, 0, R.id.vm_reply_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(UserSteps.texts(dialog.getWindow().getDecorView()).contains("delete this voicemail"));
        UserSteps.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settled(trashList);
        assertEquals(0, trashList.getAdapter().getItemCount());
        assertEquals(1, count("INBOX"));
        assertEquals(0, count("Trash"));
    }

    /** The list as the screen shows it once the reloads that its syncs and flag changes start have come in. */
    private static void settled(RecyclerView list) throws InterruptedException {
        RecyclerView.Adapter<?> shown;
        do {
            shown = list.getAdapter();
            await(() -> ShadowJobIntentService.pendingWork() == 0);
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } while (list.getAdapter() != shown);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTrashRowOpenedAfterScrollingPlaysItsOwnVoicemail() throws Exception {
        // The mailbox's Trash holds more voicemails than the screen shows; a new-message SYNC SMS brings them in.
        for (int i = 0; i < 16; i++) {
            MimeMessage deleted = voicemail("155501020" + (10 + i), "trash " + i);
            deleted.setSentDate(new Date(1700000000000L + i * 60_000L));
            mail.getManagers().getImapHostManager().getFolder(imaps.user, "Trash").appendMessage(deleted, new Flags(), new Date());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        await(() -> ShadowJobIntentService.pendingWork() == 0);
        SMSReceiver.handleTextMessage("//VVM:SYNC:ev=NM;id=" + LINE + ";c=1;t=v;s=15550101234;dt=02/01/2024 10:30 +0000;l=7", app);
        await(() -> ShadowJobIntentService.pendingWork() == 0);
        ActivityController<VMTrashActivity> trash = Robolectric.buildActivity(VMTrashActivity.class, new Intent(app, VMTrashActivity.class)).setup();
        RecyclerView list = trash.get().findViewById(R.id.trash_recycler_view);
        settled(list);
        assertEquals(16, list.getAdapter().getItemCount());
        // The first row is opened (its arrow); the user scrolls down, opens the row on top (its arrow) and plays it.
        tap(list, 0, R.id.drop_down_image);
        for (int i = 0; i < 6; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        int row = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        tap(list, row, R.id.drop_down_image);
        tap(list, row, R.id.vm_spare_layout);
        // Back on the screen (it reloads the list), that row is heard (no longer bold) and the first is not.
        trash.pause().resume();
        settled(list);
        list.scrollToPosition(row);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((TextView) inRow(list, row, R.id.vm_caller_name)).getTypeface().isBold());
        list.scrollToPosition(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) inRow(list, 0, R.id.vm_caller_name)).getTypeface().isBold());
    }

    @Test
    public void theSpokenNameIsRecordedPlayedUploadedAndTheDefaultGreetingSwitchesItOff() throws Exception {
        app.registerReceiver(new VVMReceiver(), new IntentFilter(Utils.loginDoneMessage));
        provision();
        await(() -> ShadowJobIntentService.pendingWork() == 0);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        // Settings -> Voicemail greetings, as the settings screen opens it for the identity (GreetingsFromHomeTest
        // goes there from Home and records the custom greeting).
        VvmApp.getInstance().openGreetings(String.valueOf(identityId), LINE, true, true);
        VoiceMailGreetings greetings = Robolectric.buildActivity(VoiceMailGreetings.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> ShadowJobIntentService.pendingWork() == 0); // the screen's greetings sync, as it opens
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        UserSteps.tap(greetings.findViewById(R.id.spoken_name_checkbox));
        UserSteps.tap(greetings.findViewById(R.id.spoken_name_record_start));
        recorded(app, "spokenNamePath");
        UserSteps.tap(greetings.findViewById(R.id.spoken_name_record_stop));
        UserSteps.tap(greetings.findViewById(R.id.spoken_name_play_pause));
        Shadows.shadowOf(greetings).clickMenuItem(R.id.item_save);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The spoken name is in the mailbox's Greetings folder once the screen's update has ended.
        await(() -> ShadowJobIntentService.pendingWork() == 0 && greetingTypes(imaps).containsAll(List.of("voice-signature", "on")));
        // Back to the default greeting: the mailbox's greetings are switched off.
        ((CheckBox) greetings.findViewById(R.id.default_greeting_checkbox)).setChecked(true);
        Shadows.shadowOf(greetings).clickMenuItem(R.id.item_save);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowJobIntentService.pendingWork() == 0 && !greetingTypes(imaps).contains("on"));
    }

    /** The device's recorder: a 5 s take in the file that the screen gave it. */
    public static void recorded(Application app, String pathField) throws Exception {
        Field field = VoiceMailGreetings.class.getDeclaredField(pathField);
        field.setAccessible(true);
        String path = (String) field.get(null);
        Files.write(new File(path).toPath(), new byte[]{35, 33, 65, 77, 82, 10, 9, 8});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
    }
}
