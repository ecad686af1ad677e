/*
 * Shows one voicemail whose details arrive as extras on the launching Intent: onMAMCreate reads
 * the caller name, number, date, transcript, attachment path, duration, uid, type and folder,
 * fills the toolbar and body views, and wires the play and speaker buttons. Playback goes through
 * the shared MediaPlayerUtil singleton and the ProximityManager, with the static isPlaying flag
 * recording the current state. Two receivers, registered in onMAMResume and unregistered in
 * onStop, reset that state when "Player_Completion" or "Player_Paused" broadcasts arrive.
 * Options-menu actions open a delete confirmation that hands the message to
 * AttachedMessageController, or block and unblock requests whose result string is handled in
 * onActionResult.
 */
package com.sydera.myids_vvm.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.sydera.branding.provider.MessageRecord;
import com.sydera.myids_vvm.sms.Utils;

import app.branding.BrandResources;
import app.log.SecureLog;
import app.model.Preferences;
import app.model.UserAccount;
import app.main.VvmApp;
import app.audio.ResourcePrefs;
import app.core.main.callback.ActionCallback;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.MessageStore;
import app.voicemail.NetworkState;
import app.voicemail.ProximityManager;
import app.voicemail.VoicemailFiles;
import app.voicemail.VvmUtil;
import app.core.res.AppResources;
import app.mail.client.api.FlagType;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This activity is showing the voicemail details
 */
public class DetailsActivity extends MAMAppCompatActivity implements ActionCallback {

    /**
     * Log tag passed to every SecureLog call in this class.
     */
    public static final String TAG = "DETAILS ACTIVITY";
    TextView transcriptView;
    private IntentFilter playerCompletionFilter;
    private IntentFilter playerPausedFilter;
    TextView durationView;
    ImageView playButton;
    SeekBar seekBar;
    private ImageView speakerButton;
    /**
     * Static, so every instance of this activity drives the same MediaPlayerUtil object, fetched
     * once when the class loads.
     */
    static MediaPlayerUtil player = MediaPlayerUtil.getInstance();
    /**
     * Obtained in onMAMCreate; started when playback begins, and stopped on every pause,
     * completion, file-not-found case and in onStop, so start and stop calls stay paired with
     * playback.
     */
    private ProximityManager playbackController;
    /**
     * Contact id from the "person" extra; the default 0 means no contact, and then no photo is
     * bound in the toolbar.
     */
    int personId = 0;
    /**
     * Static, so the flag outlives a single activity instance and is shared by all of them; it is
     * true from a successful play tap until pausePlayback, a pause or completion broadcast, or a
     * failed decryption sets it back to false.
     */
    private static Boolean isPlaying = Boolean.FALSE;
    /**
     * Holds the delete confirmation built in showAlertDialog so its button handlers can dismiss it
     * through the activity.
     */
    private AlertDialog dialog = null;
    /**
     * Message length in seconds from the "duration" extra; 0 leaves the duration text as the
     * layout defines it, both in onMAMCreate and after completion.
     */
    int duration = 0;
    /**
     * Only "inbox" or "trash" (any case) lead to a delete action in deleteMessageFromServer; null
     * or any other value makes delete a no-op.
     */
    String folderType = null;
    private String contactName = null;
    /**
     * Set while the menu is built in onCreateOptionsMenu and read by confirmBlockCaller to choose
     * between the block confirmation and the direct unblock request.
     */
    private boolean isBlocked;

    /**
     * Raw number from the Intent, replaced in onMAMCreate by its formatted form when no contact
     * name is given, so later menu checks compare against that formatted text; an empty value
     * disables block and unblock.
     */
    private String senderNumber = null;

    /**
     * Message uid and type from the Intent; the delete menu item passes both to showAlertDialog,
     * and type becomes the flag-update argument for inbox messages.
     */
    int uid;
    int type;
    ActionBar actionBar;
    /**
     * Stored path that is passed to VoicemailFiles.decryptVoicemail before each playback; null
     * makes the play button show a not-available toast instead of playing.
     */
    String attachment;

    /*This receiver is used for detecting finish of voice message */
    BroadcastReceiver playerCompletionReceiver = new MAMBroadcastReceiver() {
        // Stops the proximity manager for any broadcast delivered here, before the action and
        // extras are checked.
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            if (playbackController != null) {
                playbackController.stop();
            }
            // Only a broadcast that carries extras and has the "Player_Completion" action resets
            // the play state and restores the duration text.
            if (intent.getExtras() != null && intent.getAction().equals("Player_Completion")) {
                isPlaying = Boolean.FALSE;
                SecureLog.debug(TAG, "onReceive() - playing voicemail is completed");
                if (duration != 0) {
                    // playWithBluetooth is given durationView, so the full length is written back
                    // here; for 125 seconds, minutes = 2 and seconds = 125 - 120 = 5, giving
                    // "2:05".
                    durationView.setText(String.format("%d:%02d",
                            TimeUnit.SECONDS.toMinutes(duration),
                            TimeUnit.SECONDS.toSeconds(duration)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))));
                }
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // Leaves the speakerphone off once the message has finished, whichever route
                // playback used.
                if (null != audioManager && audioManager.isSpeakerphoneOn()) {
                    SecureLog.debug(TAG, "onReceive() - turn off the speaker");
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }

    };

    /*This receiver is used for detecting pause of voice message */

    BroadcastReceiver playerPausedReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Same rule as the completion receiver: the proximity manager stops for any delivered
            // broadcast, and the state reset needs extras plus the "Player_Paused" action.
            if (playbackController != null) {
                playbackController.stop();
            }
            if (intent.getExtras() != null && intent.getAction().equals("Player_Paused")) {
                SecureLog.debug(TAG, "onReceive() - playing voicemail is paused");
                // Only the flag and icon are reset here; the duration text is left as the player
                // last set it.
                if (playButton != null) {
                    isPlaying = Boolean.FALSE;
                    playButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                }
            }
        }
    };

    /**
     * ActionCallback failure hook; it only logs.
     */
    public void onFail() {
        SecureLog.info(TAG, "onFail");

    }

    /**
     * Treats data "0" as success: details "block" (any case) leads to removePref on the sender
     * number, any other details to setPasscode; every other data value shows a request_failed
     * toast on the UI thread. invalidateOptionsMenu then runs onCreateOptionsMenu again so the
     * block and unblock items are rebuilt from current state; exceptions are only logged.
     */
    @Override
    public void onActionResult(String data, String type, String details) {
        try {
            SecureLog.info(TAG, "onSuccess");
            if (TextUtils.equals(data, "0")) {
                if (details != null && details.equalsIgnoreCase("block")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    VvmApp.getConfig().removePref(senderNumber);

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    VvmApp.getConfig().setPasscode(senderNumber);

                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(AppResources.StringRes.request_failed),
                                Toast.LENGTH_SHORT).show();

                    }
                });
            }
            invalidateOptionsMenu();
        } catch (Exception exception) {
            SecureLog.error(TAG, "onSuccess() - Exception: " + exception.getMessage());
        }
    }

    /**
     * This method is used to show the AlertDialog
     */
    public void showAlertDialog(final int uid, final int type, final long timeStamp) {
        // Builds the delete confirmation; uid, type and timeStamp are captured by the Yes handler
        // and used only when it is pressed.
        try {
            Preferences config = VvmApp.getConfig();
            NetworkState cm = NetworkState.getInstance();
            // The account for the configured country code decides, through isExpired(timeStamp),
            // whether deletion needs Wi-Fi.
            final UserAccount userAccount = config.getUserSettings(VvmApp.getConfig().getCountryCode());

            AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
            // Setting Dialog Title
            builder.setTitle(AppResources.StringRes.delete_dialog_title);
            // Setting Dialog Message
            builder.setMessage(AppResources.StringRes.delete_dialog_message);
            // Not cancelable, so back presses and outside taps don't close it; only the Yes and No
            // buttons do.
            builder.setCancelable(false);


            // Setting OK Button
            builder.setPositiveButton(AppResources.StringRes.delete_dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion is refused with a wifi_not_connected toast only when the account
                    // reports the timestamp expired and Wi-Fi is off; in every other case the
                    // delete starts.
                    if (userAccount.isExpired(timeStamp) && !cm.isWifiConnected()) {
                        SecureLog.info(TAG, "alertDialog() - Wifi is not connected");
                        Toast.makeText(VvmApp.getContext(),
                                getResources().getString(AppResources.StringRes.wifi_not_connected),
                                Toast.LENGTH_SHORT).show();
                        if (null != DetailsActivity.this.dialog) {
                            DetailsActivity.this.dialog.dismiss();
                        }
                    } else {
                        SecureLog.info(TAG, "alertDialog() - Wifi/cellular data is connected");
                        // finish() runs right after the delete request is started, without waiting
                        // for any result from the controller.
                        deleteMessageFromServer(uid, type, timeStamp);
                        finish();
                    }

                }
            });
            builder.setNegativeButton(AppResources.StringRes.delete_dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != DetailsActivity.this.dialog) {
                        DetailsActivity.this.dialog.dismiss();
                    }

                }
            });

            // Showing Alert Message
            dialog = builder.create();
            // The dialog is stored in the field before show() so both button handlers can reach it
            // through DetailsActivity.this.dialog.
            dialog.show();

        } catch (Exception exception) {
            SecureLog.error(TAG, "alertDialog() - Exception: " + exception.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The delete icon follows the theme flag: false picks the black icon, true picks the blue
        // one.
        getMenuInflater().inflate(AppResources.MenuRes.menu_details_activity, menu);
        menu.findItem(AppResources.IdRes.delete).setIcon(!VvmApp.getConfig().getAppTheme() ? AppResources.DrawableIds.ic_delete_icon_black : AppResources.DrawableIds.ic_delete_icon_blue);

        // Block and unblock stay in the menu only when there is a sender number, isVibrateEnabled
        // is true and canSendTo is false; every other combination removes both items.
        if (senderNumber != null) {
            if (VvmApp.getConfig().isVibrateEnabled()) {
                if (!VvmApp.getConfig().canSendTo(this, senderNumber)) {
                    MenuItem blockItem = menu.findItem(AppResources.IdRes.block);
                    MenuItem unblockItem = menu.findItem(AppResources.IdRes.unblock);
                    // When the number is blocked, the block item is hidden and isBlocked becomes
                    // true, leaving unblock visible; otherwise unblock is hidden and isBlocked
                    // becomes false.
                    if (VvmApp.getConfig().isBlocked(senderNumber)) {
                        if (null != blockItem) {
                            isBlocked = true;
                            blockItem.setVisible(false);
                        }
                    } else {
                        if (null != blockItem) {
                            isBlocked = false;
                            unblockItem.setVisible(false);
                        }
                    }
                } else {
                    menu.removeItem(AppResources.IdRes.block);
                    menu.removeItem(AppResources.IdRes.unblock);
                }
            } else {
                menu.removeItem(AppResources.IdRes.block);
                menu.removeItem(AppResources.IdRes.unblock);
            }
        } else {
            menu.removeItem(AppResources.IdRes.block);
            menu.removeItem(AppResources.IdRes.unblock);
        }
        return true;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Either condition is enough to set FLAG_SECURE, which keeps the window's content out of
        // screenshots and non-secure displays.
        if (SecureLog.isDisabled() && VvmApp.getConfig().isMmsEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SecureLog.isDisabled() && VvmApp.getConfig().isAppInForeground() && !VvmApp.getConfig().isKeyguardLocked(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The layout must be set before any findViewById call below, or each of those returns
        // null.
        setContentView(AppResources.LayoutRes.activity_details);
        // Any exception stops the rest of the setup and is only logged, so views and listeners
        // after the failing step stay unwired.
        try {
            playbackController = ProximityManager.getInstance(this);
            //Intent to get data from previous activity
            Intent receivedIntent = getIntent();

            contactName = receivedIntent.getStringExtra("contactName");
            String time = receivedIntent.getStringExtra("messageDate");
            String transcript = receivedIntent.getStringExtra("voiceToText");
            senderNumber = receivedIntent.getStringExtra("senderNumber");
            // Missing int extras fall back to 0, which the code treats as no contact, no duration
            // and uid 0.
            personId = receivedIntent.getIntExtra("person", 0);
            attachment = receivedIntent.getStringExtra("attachment");
            duration = receivedIntent.getIntExtra("duration", 0);
            uid = receivedIntent.getIntExtra("uid", 0);
            type = receivedIntent.getIntExtra("type", 0);
            folderType = receivedIntent.getStringExtra("folder_type");
            String callBackNumber = receivedIntent.getStringExtra("callBackNumber");
            // Getting View Reference
            playButton = (ImageView) findViewById(AppResources.IdRes.play_button);
            seekBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar);
            durationView = (TextView) findViewById(AppResources.IdRes.duration_text);
            // The seek bar stays disabled until the play button starts playback.
            if (seekBar != null) {
                seekBar.setEnabled(false);
            }
            //Getting ToolBar Reference
            Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
            toolbar.setPopupTheme(AppResources.StyleRes.toolbar_popup);
            toolbar.setOverflowIcon(!VvmApp.getConfig().getAppTheme() ? getResources().getDrawable(AppResources.DrawableIds.ic_overflow_dark_theme)
                    : getResources().getDrawable(AppResources.DrawableIds.ic_overflow_light_theme));
            setSupportActionBar(toolbar);
            TextView title = (TextView) toolbar.findViewById(AppResources.IdRes.toolbar_title);
            TextView messageDate = (TextView) toolbar.findViewById(AppResources.IdRes.toolbar_date);
            ImageView photo = (ImageView) toolbar.findViewById(AppResources.IdRes.toolbar_photo);

            // The filters are created here and used when onMAMResume registers the receivers,
            // which always happens after onCreate in the activity lifecycle.
            playerCompletionFilter = new IntentFilter("Player_Completion");
            playerPausedFilter = new IntentFilter("Player_Paused");

            TextView number = (TextView) findViewById(AppResources.IdRes.callback_number);
            TextView callBackText = (TextView) findViewById(AppResources.IdRes.callback_label);
            LinearLayout subtitleLayout = (LinearLayout) findViewById(AppResources.IdRes.subtitle_layout);
            LinearLayout audioLayout = (LinearLayout) findViewById(AppResources.IdRes.audio_layout);
            subtitleLayout.setBackground(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));

            // The callback row appears only when a callback number exists; the audio controls are
            // additionally hidden when the attachment is null or empty.
            if (!TextUtils.isEmpty(callBackNumber)) {
                SecureLog.info(TAG, "onCreate() - mAttachment Back :" + attachment);
                if (attachment != null && attachment.length() > 0) {
                    audioLayout.setVisibility(View.VISIBLE);
                    subtitleLayout.setVisibility(View.VISIBLE);
                    number.setText(callBackNumber);
                    // Tapping the number passes its displayed text to setDefaultSearch; both
                    // branches install the same listener.
                    number.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SecureLog.info(TAG, "onCreate() - Call Back :" + number.getText().toString());
                            VvmApp.getConfig().setDefaultSearch(number.getText().toString());
                        }
                    });
                } else {
                    audioLayout.setVisibility(View.GONE);
                    subtitleLayout.setVisibility(View.VISIBLE);
                    number.setText(callBackNumber);
                    number.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SecureLog.info(TAG, "onCreate() - Call Back :" + number.getText().toString());
                            VvmApp.getConfig().setDefaultSearch(number.getText().toString());
                        }
                    });
                }
            } else {
                subtitleLayout.setVisibility(View.GONE);
            }

            if (personId != 0) {
                VvmApp.getConfig().bindThreadView(this, photo, personId);
            }

            // Theme flag false gives white header text; true gives black text plus the light-theme
            // home indicator.
            if (!VvmApp.getConfig().getAppTheme()) {
                title.setTextColor(Color.parseColor("#FFFFFF"));
                messageDate.setTextColor(Color.parseColor("#FFFFFF"));
                callBackText.setTextColor(Color.parseColor("#FFFFFF"));
                number.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                title.setTextColor(Color.parseColor("#000000"));
                messageDate.setTextColor(Color.parseColor("#000000"));
                callBackText.setTextColor(Color.parseColor("#000000"));
                number.setTextColor(Color.parseColor("#000000"));
                getSupportActionBar().setHomeAsUpIndicator(AppResources.DrawableIds.ic_home_light_theme);
            }
            SecureLog.info(TAG, "onCreate() - Name" + contactName);

            // Title priority: contact name, then the formatted sender number, then the
            // unknown_caller string when the number is empty.
            if (contactName == null || TextUtils.isEmpty(contactName)) {
                if (senderNumber != null) {
                    // replaceFirst swaps only the first hyphen of the formatted number for a
                    // space; the field itself is overwritten, so the menu logic later sees this
                    // formatted text.
                    senderNumber = PhoneNumberUtils.formatNumber(senderNumber).replaceFirst("-", " ");
                }
                if (TextUtils.isEmpty(senderNumber)) {
                    title.setText(getResources().getString(AppResources.StringRes.unknown_caller));
                } else {
                    title.setText(senderNumber);
                }
            } else {
                title.setText(contactName);
            }

            if (duration != 0) {
                // Same minutes and seconds split as the completion receiver, e.g. 59 seconds shows
                // "0:59" and 600 shows "10:00".
                durationView.setText(String.format("%d:%02d", TimeUnit.SECONDS.toMinutes(duration),
                        TimeUnit.SECONDS.toSeconds(duration)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration)))
                );
            }
            messageDate.setText(time);
            speakerButton = (ImageView) findViewById(AppResources.IdRes.speaker_button);
            // The initial speaker icon is chosen by VvmUtil from the two drawables, before any
            // toggle.
            VvmUtil.updateAudioIcon(speakerButton, AppResources.DrawableIds.ic_speaker_off, AppResources.DrawableIds.ic_speaker_on);
            // The click goes through toggleSpeaker, which checks the view id before changing the
            // stored setting.
            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSpeaker(v);
                }
            });

            actionBar = getSupportActionBar();

            // getSupportActionBar can return null; the home-as-up and branding steps are skipped
            // then.
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setBackgroundDrawable(BrandResources.getImageDrawable(BrandResources.ImageType.ACTION_BAR));
                actionBar.show();
            }

            transcriptView = (TextView) findViewById(AppResources.IdRes.transcript_text);
            // A null transcript extra leaves the text view empty.
            transcriptView.setText(transcript);
            //Click listener to play the voicemail audio
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // When not playing and an attachment exists, the flag, pause icon, seek bar
                    // and proximity manager switch to playing before decryption, and all four are
                    // rolled back if decryption yields an empty path; when playing, the tap
                    // pauses.
                    if (!isPlaying) {
                        if (attachment != null) {
                            SecureLog.info(TAG, "onCreate() - VoiceMail audio is not null");
                            isPlaying = Boolean.TRUE;
                            playButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_pause));
                            if (seekBar != null) {
                                seekBar.setEnabled(true);

                            }
                            if (playbackController != null) {
                                playbackController.start();
                            }
                            // Decryption runs on the UI thread on every tap, and the result path
                            // is what the player receives.
                            String decryptedFile = VoicemailFiles.decryptVoicemail(attachment);
                            if (!TextUtils.isEmpty(decryptedFile)) {
                                player.playWithBluetooth(decryptedFile, DetailsActivity.this, seekBar, durationView, playButton);
                            } else {
                                // For diagnostics, the parent directory of an inbox voicemail file
                                // name is passed to logFileSizes; the attachment itself is not
                                // retried.
                                String parentPath = new File(Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox())).getParent();
                                SecureLog.error(TAG, "File not found: " + attachment);
                                VoicemailFiles.logFileSizes(parentPath);
                                isPlaying = Boolean.FALSE;
                                playButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
                                if (seekBar != null) {
                                    seekBar.setEnabled(false);
                                }
                                if (playbackController != null) {
                                    playbackController.stop();
                                }
                            }
                        } else {
                            if (playbackController != null) {
                                playbackController.stop();
                            }
                            SecureLog.info(TAG, "onCreate() - VoiceMail auido is null");
                            Toast.makeText(getApplicationContext(), getResources().getString(AppResources.StringRes.voicemail_not_available), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (playbackController != null) {
                            playbackController.stop();
                        }
                        // pausePlayback also stops the proximity manager, so stopping it twice
                        // here is harmless.
                        pausePlayback();
                    }
                }
            });

        } catch (Exception exception) {
            SecureLog.info(TAG, "onCreate() - Exception: " + exception.getMessage());
        }
    }

    @Override
    public void onMAMPause() {
        try {
            // Leaving the foreground pauses playback and resets the play icon, so audio does not
            // continue while the activity is hidden.
            super.onMAMPause();
            if (playbackController != null) {
                playbackController.stop();
            }
            pausePlayback();
        } catch (Exception exception) {
            SecureLog.error(TAG, "onPause() - Exception: " + exception.getMessage());
        }
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        // Items removed in onCreateOptionsMenu come back as null from findItem, which is why every
        // use below checks for null.
        MenuItem forwardItem = menu.findItem(AppResources.IdRes.forward);
        MenuItem addContactItem = menu.findItem(AppResources.IdRes.add_contact);
        MenuItem blockItem = menu.findItem(AppResources.IdRes.block);
        MenuItem unblockItem = menu.findItem(AppResources.IdRes.unblock);
        boolean disableBlockAndUnblock = false;
        if (TextUtils.isEmpty(senderNumber)) {
            disableBlockAndUnblock = true;
        }
        // All four items are enabled first and block/unblock are disabled afterwards; reversing
        // the order would re-enable them for an empty sender number.
        setMenuItemsEnabled(forwardItem, addContactItem, blockItem, unblockItem);
        if (disableBlockAndUnblock) {
            if (null != blockItem) {
                blockItem.setEnabled(false);
            }
            if (null != unblockItem) {
                unblockItem.setEnabled(false);
            }
        }


        return super.onMAMPrepareOptionsMenu(menu);
    }

    /**
     * Enables whichever of the four items exist; null items are skipped and any exception is only
     * logged.
     */
    private void setMenuItemsEnabled(MenuItem forwardItem, MenuItem addContactItem, MenuItem blockItem, MenuItem unblockItem) {
        try {
            if (null != forwardItem) {
                forwardItem.setEnabled(true);
            }
            if (null != addContactItem) {
                addContactItem.setEnabled(true);
            }
            if (null != blockItem) {
                blockItem.setEnabled(true);
            }
            if (null != unblockItem) {
                unblockItem.setEnabled(true);
            }
        } catch (Exception exception) {
            SecureLog.error(TAG, "setEnableAllMenu() - Exception :" + exception.getMessage());
        }
    }

    @Override
    public void onMAMResume() {
        // Receivers are registered on every resume and unregistered in onStop, so broadcasts only
        // update the views while the activity is started.
        super.onMAMResume();
        try {
            //Registering receivers
            if (null != playerCompletionReceiver) {
                registerReceiver(playerCompletionReceiver, playerCompletionFilter);
            }
            if (null != playerPausedReceiver) {
                registerReceiver(playerPausedReceiver, playerPausedFilter);
            }
        } catch (Exception exception) {
            SecureLog.error(TAG, "onResume() - Exception: " + exception.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The long preference for the country code is read for every item, but only the delete
        // item uses it, as the timestamp for the expiry check.
        String countrycode = VvmApp.getConfig().getCountryCode();
        long pref = VvmApp.getConfig().getLongPref(countrycode);
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == AppResources.IdRes.delete) {
            showAlertDialog(uid, type, pref);
        } else if (id == AppResources.IdRes.forward) {

            // Forwarding is refused only when the name equals the number (ignoring case) and one
            // of them equals the unknown_caller label; the inner check applies the same rule with
            // private_caller, and otherwise setThreadTitle receives the contact id and number.
            if (!(((!TextUtils.isEmpty(contactName) && contactName.equalsIgnoreCase(getString(AppResources.StringRes.unknown_caller)))) || (!TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase(getString(AppResources.StringRes.unknown_caller)))) || !contactName.equalsIgnoreCase(senderNumber)) {
                if (!(((!TextUtils.isEmpty(contactName) && contactName.equalsIgnoreCase(getString(AppResources.StringRes.private_caller)))) || (!TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase(getString(AppResources.StringRes.private_caller)))) || !contactName.equalsIgnoreCase(senderNumber)) {
                    VvmApp.getConfig().setThreadTitle(personId, senderNumber);
                } else {
                    Toast.makeText(this, AppResources.StringRes.number_not_supported, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, AppResources.StringRes.number_not_supported, Toast.LENGTH_SHORT).show();
            }
        } else if (id == AppResources.IdRes.add_contact) {
            // Same rule as forward, for both labels combined: a matching unknown or private caller
            // gets a number_not_supported toast, and any other caller leads to no action in this
            // branch.
            if ((!TextUtils.isEmpty(contactName) && contactName.equalsIgnoreCase(getString(AppResources.StringRes.unknown_caller)) || !TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase(getString(AppResources.StringRes.unknown_caller))) && contactName.equalsIgnoreCase(senderNumber) || (!TextUtils.isEmpty(contactName) && contactName.equalsIgnoreCase(getString(AppResources.StringRes.private_caller)) || !TextUtils.isEmpty(senderNumber) && senderNumber.equalsIgnoreCase(getString(AppResources.StringRes.private_caller))) && contactName.equalsIgnoreCase(senderNumber)) {
                Toast.makeText(this, AppResources.StringRes.number_not_supported, Toast.LENGTH_SHORT).show();
            }
        } else if (id == AppResources.IdRes.block) {
            // queryThreadIds returns the message type in element 0 and the thread ids in element
            // 1; block and unblock both go to confirmBlockCaller, which chooses the action from
            // isBlocked.
            String params[] = VvmApp.getConfig().queryThreadIds(this, senderNumber, personId);
            if (params.length > 0) {
                String threadIds = params[1];
                String messageType = params[0];
                confirmBlockCaller(threadIds, Integer.parseInt(messageType));
            }
        } else if (id == AppResources.IdRes.unblock) {
            String params[] = VvmApp.getConfig().queryThreadIds(this, senderNumber, personId);
            if (null != params && params.length > 0) {
                String threadIds = params[1];
                String messageType = params[0];
                confirmBlockCaller(threadIds, Integer.parseInt(messageType));
            }
        }
        // The superclass still receives every item, including the ones handled above.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onStop() {
        // Stopping the proximity manager here covers the case where the activity stops without the
        // play button or a broadcast doing it.
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // the catch only logs it.
        try {
            if (null != playbackController) {
                playbackController.stop();
            }
            if (null != playerCompletionReceiver) {
                unregisterReceiver(playerCompletionReceiver);
            }
            if (null != playerPausedReceiver) {
                unregisterReceiver(playerPausedReceiver);
            }

        } catch (Exception exception) {
            SecureLog.error(TAG, "onStop() - Exception: " + exception.getMessage());
        }
    }

    /**
     * With isBlocked false, the block_label string is compared to "block" ignoring case and a
     * confirmation is shown when it matches; with isBlocked true, the unblock request is sent at
     * once without a dialog.
     */
    public void confirmBlockCaller(final String threadIds, final int messageType) {

        try {
            String strToBlockNumber = getResources().getString(isBlocked ? AppResources.StringRes.unblock_label : AppResources.StringRes.block_label);
            SecureLog.info(TAG, "blockCallerNumberConfirmation()");

            if (strToBlockNumber.equalsIgnoreCase("block")) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(AppResources.StringRes.block_dialog_title));
                builder.setMessage(AppResources.StringRes.block_dialog_message);
                builder.setCancelable(false);
                builder.setPositiveButton(AppResources.StringRes.block_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The block request is sent only for message types the config reports as
                        // supported; otherwise a long block_not_supported toast is shown, and the
                        // menu is rebuilt either way.
                        if (VvmApp.getConfig().isMessageTypeSupported(messageType)) {
                            VvmApp.getConfig().showAlertDialog(DetailsActivity.this, VvmApp.getConfig().getCountryCode(),
                                    VvmApp.getConfig().getDefaultNumber(), VvmApp.getConfig().getDeviceToken(), "block", threadIds);
                        } else {
                            Toast.makeText(DetailsActivity.this,
                                    DetailsActivity.this.getResources().getString(AppResources.StringRes.block_not_supported),
                                    Toast.LENGTH_LONG).show();
                        }
                        invalidateOptionsMenu();
                    }
                });

                // No action is needed here; the AlertDialog closes itself when a button is
                // clicked.
                builder.setNegativeButton(AppResources.StringRes.block_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            if (isBlocked) {
                VvmApp.getConfig().showAlertDialog(DetailsActivity.this, VvmApp.getConfig().getCountryCode(),
                        VvmApp.getConfig().getDefaultNumber(), VvmApp.getConfig().getDeviceToken(), "unblock", threadIds);
            }

        } catch (Exception exception) {
            SecureLog.info(TAG, "blockCallerNumberConfirmation() - Exception: " + exception.getMessage());
        }
    }

    public void deleteMessageFromServer(int uid, int type, long timeStamp) {
        try {
            MessageStore messageStore = new MessageStore(this);
            String folder = null;

            // Only "inbox" and "trash" map to a mailbox name; any other folderType leaves folder
            // null.
            if (null != folderType && folderType.equalsIgnoreCase("inbox")) {
                folder = Utils.getInstance().getMailBoxInbox();
            } else if (null != folderType && folderType.equalsIgnoreCase("trash")) {
                folder = Utils.getInstance().getMailBoxTrash();
            }

            AttachedMessageController attachedController = new AttachedMessageController(this);
            ArrayList<MessageRecord> messages = new ArrayList<>();
            // The uid is looked up as a string together with the timestamp; when no record
            // matches, the list passed on stays empty.
            MessageRecord record = messageStore.getMessageByUid(String.valueOf(uid), timeStamp);

            if (record != null) {
                messages.add(record);
            }

            // Trash messages go to startDeletingMessages, while inbox messages are only flagged
            // DELETED with the message type; an empty folderType skips both, and exceptions are
            // only logged.
            if (!TextUtils.isEmpty(folderType)) {
                if (folderType.equalsIgnoreCase("trash")) {
                    attachedController.startDeletingMessages(folder, messages, TAG, 2);
                } else if (folderType.equalsIgnoreCase("inbox")) {
                    attachedController.startFlagsUpdate(folder, messages, FlagType.DELETED, true, TAG, type);
                }

            }

        } catch (Exception exception) {
            SecureLog.debug(TAG, "deleteMessagefromServer() - Exception: " + exception.getMessage());
        }
    }




    private void enableBluetoothSco() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Context context = getApplicationContext();
        AudioManager audiomanage = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (adapter.isEnabled()) {
            if (null == audiomanage
                    || !audiomanage.isBluetoothScoOn()) {
                audiomanage.setMode(AudioManager.MODE_CURRENT);
                audiomanage.setBluetoothScoOn(true);
                audiomanage.startBluetoothSco();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Shared by the play button and onMAMPause; the flag and icon are reset before player.pause(),
     * so the UI shows stopped even if pausing throws, since the exception is only logged.
     */
    private void pausePlayback() {
        try {
            if (playbackController != null) {
                playbackController.stop();
            }
            isPlaying = Boolean.FALSE;
            if (playButton != null) {
                playButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_play));
            }
            if (player != null) {
                player.pause();
            }
        } catch (Exception exception) {
            SecureLog.error(TAG, "pauseGreeting() - Exception: " + exception.getMessage());
        }

    }


    public void toggleSpeaker(View v) {
        try {
            // Any stored value other than "0" counts as speaker on and is switched to "0"; "0"
            // becomes "1" with the speaker_on icon.
            if (v.getId() == AppResources.IdRes.speaker_button) {
                ResourcePrefs resPrfs = new ResourcePrefs();
                String defaultAudioSetting = resPrfs.getGreetingType();
                SecureLog.info(TAG, "toggleSpeaker() - Change defaultAudioSetting: " + defaultAudioSetting);

                if (defaultAudioSetting.equals("0")) {
                    speakerButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_speaker_on));
                    resPrfs.setGreetingType("1");
                } else {
                    speakerButton.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.ic_speaker_off));
                    resPrfs.setGreetingType("0");
                }

            }
            // Playback restarts only when isPlaying is true and the play button's bitmap differs
            // from the play icon, i.e. the pause icon is showing.
            Bitmap currentImage = ((BitmapDrawable) playButton.getDrawable()).getBitmap();
            Bitmap playImage = ((BitmapDrawable) getResources().getDrawable(AppResources.DrawableIds.ic_play)).getBitmap();
            if (isPlaying && !currentImage.sameAs(playImage)) {
                SecureLog.info(TAG, "toggleSpeaker() - Playing voice message is true");
                // The player is paused and reset, then the decrypted file starts again, so a
                // playing message restarts after the speaker setting changes.
                player.pause();
                player.reset();
                if (null != seekBar) {
                    seekBar.setEnabled(true);

                }

                String decryptedFile = VoicemailFiles.decryptVoicemail(attachment);
                if (!TextUtils.isEmpty(decryptedFile)) {
                    player.playWithBluetooth(decryptedFile, DetailsActivity.this, seekBar, durationView, playButton);
                } else {
                    // As in the play button, a failed decryption is only logged with the inbox
                    // directory's file sizes, and isPlaying stays true.
                    String parentPath = new File(Utils.createVoicemailFileName(Utils.getInstance().getMailBoxInbox())).getParent();
                    SecureLog.error(TAG, "File not found: " + attachment);
                    VoicemailFiles.logFileSizes(parentPath);
                }

            } else {
                SecureLog.info(TAG, "toggleSpeaker() - Playing voice message is false");
            }
        } catch (Exception exception) {
            SecureLog.info(TAG, "toggleSpeaker() - Exception: " + exception.getMessage());
        }
    }


}
