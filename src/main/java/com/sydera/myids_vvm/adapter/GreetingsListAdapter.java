/*
 * Shows custom voicemail greetings as list rows, each with a radio button, and gives the saved
 * greeting an expanded player area with play/pause, a seek bar, elapsed time and a storage-type
 * toggle. Checking a row marks that greeting as the only saved one, tells GreetingsActivity, and
 * redraws the list so the expanded area moves to it. The overflow button opens an edit/delete
 * popup, but only for greetings whose sender id equals the adapter's identity. Confirmed deletes
 * of active greetings queue an IMAP deactivate job, while inactive ones are removed from the
 * greeting content provider and the list is reloaded. All rows share one MediaPlayerUtil instance
 * and one playing flag, and the hosting activity must be a GreetingsActivity because several paths
 * cast to it.
 */
package com.sydera.myids_vvm.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.microsoft.intune.mam.client.widget.MAMPopupMenu;
import com.sydera.branding.provider.VVMContentProvider;
import com.sydera.branding.provider.VoicemailMessage;
import com.sydera.myids_vvm.imap.ImapInterfaceService;
import com.sydera.myids_vvm.sms.Utils;
import com.sydera.myids_vvm.ui.AddNewGreetingsActivity;
import com.sydera.myids_vvm.ui.GreetingsActivity;

import app.log.SecureLog;
import app.audio.ResourcePrefs;
import app.voicemail.GreetingDatabase;
import app.voicemail.MediaPlayerUtil;
import app.voicemail.NetworkState;
import app.voicemail.VvmUtil;
import com.sydera.multilineforintune.R;

import java.util.List;

/**
 * Holds the caller's list directly, so setSaved changes made here are visible to the activity, and
 * notifyDataSetChanged redraws from the same objects.
 */
public class GreetingsListAdapter extends ArrayAdapter<VoicemailMessage> {

    public static final String TAG = "GreetingsListAdapter";
    private final Activity activity;
    private final List<VoicemailMessage> greetings;
    /**
     * Holds whatever value the menu was opened with; getView passes the greeting's row id cast to
     * int, not its list index.
     */
    private int menuPosition = 0;
    /**
     * List index of the saved greeting. It starts at 0 and is updated on each check.
     */
    private int selectedIndex = 0;
    private MediaPlayerUtil player = null;
    /**
     * A single flag shared by every row that tracks whether the play button last meant play or
     * pause; binding the saved row resets it to false.
     */
    private Boolean playing = false;
    /**
     * Keeps the last non-zero UID seen. The menu is given the tapped greeting's own UID.
     */
    private int greetingUid = 0;
    /**
     * Sender id of the current user; it selects which greetings get a menu and scopes the provider
     * delete.
     */
    private long identity;
    private String slsNumber;
    private ResourcePrefs settings;
    private AlertDialog dialog;

    /**
     * The list passed in backs both the ArrayAdapter and this class's own lookups by position.
     */
    public GreetingsListAdapter(Activity context, List<VoicemailMessage> greetings,
                                long identity, String slsNumber) {
        super(context, R.layout.greeting_list_item, greetings);
        SecureLog.info(TAG,"GreetingsListAdapter constructor is called");
        this.activity = context;
        this.greetings = greetings;
        this.player = MediaPlayerUtil.getInstance();
        this.identity = identity;
        this.slsNumber = slsNumber;
        SecureLog.info(TAG,"GreetingList Adapter current_Identity"+this.identity+"slsNumber"+slsNumber);
    }

    /**
     * Receives the row id from the menu and sends it as greetingID with ActivateGreeting false and
     * DeactivateGreeting true. The activity registers its receiver first so the service's result
     * is not missed.
     */
    private void deactivateGreeting(final int position) {
        ((GreetingsActivity)activity).registerActivateDeactivateReceiver();

        final Intent intent = new Intent(activity, ImapInterfaceService.class);
        intent.putExtra("slsNumber",slsNumber);
        // The service reads this ordinal to pick the activate/deactivate branch, so the enum order
        // must match on both sides.
        intent.putExtra("com.sydera.SERVICE_SELECTION", Utils.ServiceSelection.SERVICE_SELECTION_ACTIVATE_DEACTIVATE_GREETING.ordinal());

        final Bundle ActivateDeactivateGreetingBundle = new Bundle();
        ActivateDeactivateGreetingBundle.putInt("greetingID",position);
        ActivateDeactivateGreetingBundle.putBoolean("ActivateGreeting",false);
        ActivateDeactivateGreetingBundle.putBoolean("DeactivateGreeting",true);

        intent.putExtras(ActivateDeactivateGreetingBundle);
        ImapInterfaceService.enqueueImapWork(activity, intent);
    }

    /**
     * Opens AddNewGreetingsActivity in edit mode; editOrNewGreeting 1 together with the sender tag
     * tells that screen it came from an existing greeting rather than a new recording.
     */
    private void openGreetingEditor(int position, int uid, boolean active) {


        Intent greetings = new Intent(activity, AddNewGreetingsActivity.class);
        greetings.putExtra("SENDER_OF_INTENT", "GreetingsListAdapter");
        greetings.putExtra("GreetingEditID",position);
        greetings.putExtra("GreetingEditUID",uid);
        greetings.putExtra("GreetingEditActive",active);
        greetings.putExtra("editOrNewGreeting",1);
        activity.startActivity(greetings);
    }

    /**
     * Recycles rows through ViewHolder, and each call rebinds the radio button's tag, text and
     * checked state before setting up the saved or unsaved layout.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SecureLog.info(TAG,"getView() method is called");
        ViewHolder viewHolder;
        View rowView = view;
        // The checked-change listener is attached only once, when the row is inflated; it finds
        // its row through the button's tag, which is reset on every bind.
        if (view == null) {
            SecureLog.info(TAG,"convertView is null");
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.greeting_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.radioButton = (RadioButton) rowView.findViewById(R.id.greeting_radio);
            viewHolder.radioButton
                    .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // The guard on isSaved stops rebinding from acting as a user choice.
                            // setChecked(true) during binding happens only for the already-saved
                            // greeting, so it is skipped, and setChecked(false) never passes the
                            // isChecked test.
                            if (isChecked && !greetings.get((Integer) buttonView.getTag()).isSaved()) {

                                // Stops any greeting that is playing before the selection moves,
                                // because the shared player may still be attached to the old row's
                                // views.
                                if (player != null)
                                {
                                    player.pause();
                                    player.reset();
                                }
                                int position = Integer.valueOf((Integer)buttonView.getTag());
                                // turn off selected from previously selected radio button
                                for (VoicemailMessage greeting : greetings) {
                                    greeting.setSaved(false);
                                }
                                // store newly selected Index in greetings
                                greetings.get(position).setSaved(true);
                                selectedIndex = position;
                                //notify activity that we are selecting a new greeting
                                ((GreetingsActivity) activity)
                                        .selectCustomGreeting(position);
                                // Redraws every visible row so the old selection collapses and the
                                // new one shows the player area.
                                notifyDataSetChanged();
                            }
                        }
                    });
            rowView.setTag(viewHolder);
            rowView.setTag(R.id.greeting_radio, viewHolder.label);
            rowView.setTag(R.id.greeting_radio, viewHolder.radioButton);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Reassigned on every bind so a recycled button reports the row it now shows, not the one
        // it was created for.
        viewHolder.radioButton.setTag(position);
        /*This function is called for every row on display */
        viewHolder.radioButton.setText(greetings.get(position)
                .getGreetingName());
        viewHolder.radioButton.setChecked(greetings.get(position).isSaved());

        final LinearLayout spinner = (LinearLayout) rowView.findViewById(R.id.spinner_layout);
        final LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border_layout);
        final SeekBar seekbar = (SeekBar) rowView.findViewById(R.id.seekbar);
        final ImageView spinnerplay = (ImageView) rowView.findViewById(R.id.spinner_play);
        final TextView spinnertime = (TextView) rowView.findViewById(R.id.spinner_time);
        final ImageView moreOption = (ImageView) rowView.findViewById(R.id.more_options);
        final View line = rowView.findViewById(R.id.divider_line);
        final ImageView typeSelector = (ImageView) rowView.findViewById(R.id.type_selector);

        // Sets a baseline for recycled rows before the saved or unsaved branch adjusts the
        // controls.
        moreOption.setEnabled(true);
        spinner.setEnabled(false);
        seekbar.setEnabled(false);

        // Picks the storage icon from the current setting, SIM card or phone memory, before any
        // toggle tap.
        VvmUtil.updateAudioIcon(typeSelector,
                R.drawable.sim_card,
                R.drawable.phone_memory);

        moreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SecureLog.info(TAG,"MoreOptions button is clicked");
                // The values are read when the button is tapped, so they reflect the list at that
                // moment rather than at bind time.
                long id = greetings.get(position).getRowId();
                final boolean item_saved = greetings.get(position).isActive();
                final int imap_uid = greetings.get(position).getUid();
                String attachment = greetings.get(position).getAttachment();
                final long greetingIdentity = greetings.get(position).getSenderId();

                // A zero UID leaves greetingUid unchanged, but the menu still receives this
                // greeting's imap_uid even when it is zero.
                if(imap_uid != 0) {
                    SecureLog.info(TAG,"greeting UID is::"+imap_uid);
                    greetingUid = imap_uid;
                }

                // only greetings of the current identity can be edited or deleted
                if(greetingIdentity == identity)
                {
                    SecureLog.info(TAG,"Identities are same");
                    // The second argument is the row id cast to int, which later becomes the edit
                    // position and the delete id.
                    showCustomGreetingMenu(view, (int) id, item_saved,imap_uid,attachment);
                }else{
                    SecureLog.info(TAG,"Identities are not same");
                }


            }
        });

        // Only the saved greeting gets the expanded player area; every other row is collapsed in
        // the else branch.
        if (greetings.get(position).isSaved()) {
            SecureLog.info(TAG,"user selected custom greeting::"+greetings.get(position)
                    .isSaved());
            // Rebinding the saved row always shows the play icon with progress 0 and 0:00, so the
            // flag is cleared to match.
            playing = false;
            spinnerplay.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.ic_play_circle_outline_black_24dp));
            spinner.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            seekbar.setVisibility(View.VISIBLE);
            spinnerplay.setVisibility(View.VISIBLE);
            typeSelector.setVisibility(View.VISIBLE);

            border.setBackgroundColor(activity.getResources().getColor(R.color.caribbeangreen));
            viewHolder.radioButton.setTypeface(Typeface.DEFAULT_BOLD);

            moreOption.setEnabled(true);

            spinner.setEnabled(true);
            seekbar.setEnabled(false);
            seekbar.setProgress(0);
            spinnertime.setText("0:00");
            typeSelector.setEnabled(true);

            // Toggles between starting playback and pausing it, and swaps the icon in step with
            // the shared playing flag.
            spinnerplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SecureLog.info(TAG,"Selected greeting postion id is::"+
                            greetings.get(position).getRowId());
                    final VoicemailMessage item = greetings.get(position);

                    final String amrFilePath =item.getAttachment();

                    final int audioDuration = (int) item.getDuration();

                    SecureLog.info(TAG,"Playing customgreeting AMR File path is ::"+amrFilePath +
                            " AMR File audio duration is::"+audioDuration);


                    if (!playing) {
                        SecureLog.info(TAG,"CustomGreeting Play buttonClicked");
                        spinnerplay.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_pause_circle_outline_black_24dp));
                        playing = true;
                        seekbar.setEnabled(true);

                        // Hands the seek bar, time label and play icon to the shared player, which
                        // updates these views while the audio plays.
                        player.playWithCheckBox(amrFilePath, activity, seekbar, spinnertime, spinnerplay,null);
                    } else {
                        SecureLog.info(TAG,"CustomGreeting Pause buttonClicked");
                        playing = false;
                        seekbar.setEnabled(true);
                        spinnerplay.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play_circle_outline_black_24dp));
                        player.pause();
                    }
                }
            });

            // Switches the stored greeting type and, if audio is playing, restarts it so the new
            // setting takes effect right away.
            typeSelector.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View view) {
                    final VoicemailMessage item = greetings.get(position);

                    String amrFilePath = item.getAttachment();

                    int audioDuration = (int) item.getDuration();

                    SecureLog.info(TAG,"CustomGreet AMR Attachment path is::"+
                            amrFilePath +" Duration of AMR audio is ::"+audioDuration);

                    ResourcePrefs settings = new ResourcePrefs();

                    // A new ResourcePrefs is created on each tap, so the value comes from the
                    // stored preference, not from the adapter's settings field.
                    String defaultAudioSetting = settings.getGreetingType();
                    SecureLog.info(TAG,"Change defaultAudioSetting"+defaultAudioSetting);

                    // Flips the stored value: "0" becomes "1" with the phone-memory icon, and any
                    // other value becomes "0" with the SIM-card icon.
                    if(defaultAudioSetting.equals("0"))
                    {
                        typeSelector.setImageDrawable(activity.getResources().getDrawable(R.drawable.phone_memory));
                        settings.setGreetingType("1");
                    }else{
                        typeSelector.setImageDrawable(activity.getResources().getDrawable(R.drawable.sim_card));
                        settings.setGreetingType("0");
                    }

                    // Compares the current icon bitmap with the play icon. If they differ, the
                    // pause icon is showing, which means audio is actually running.
                    Drawable drawable = spinnerplay.getDrawable();
                    Bitmap spinnerPlayImg = ((BitmapDrawable)drawable).getBitmap();

                    drawable = activity.getResources().getDrawable(R.drawable.ic_play_circle_outline_black_24dp);
                    Bitmap spinnerPauseImg = ((BitmapDrawable)drawable).getBitmap();

                    // restart playback only while the greeting is actually playing
                    if(playing && !spinnerPlayImg.sameAs(spinnerPauseImg))
                    {
                        SecureLog.info(TAG,"Custom greeting playing");
                        player.pause();
                        player.reset();
                        player.playWithCheckBox(amrFilePath,activity,seekbar,spinnertime,
                                spinnerplay,null);
                    }else{
                        SecureLog.info(TAG,"Custom greeting is not playing");
                    }
                }
            });

        } else {
            // Runs for each unsaved row that is bound, so scrolling such rows into view pauses the
            // shared player.
            player.pause();
            spinner.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            seekbar.setVisibility(View.GONE);
            spinnerplay.setVisibility(View.GONE);

            border.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.radioButton.setTypeface(Typeface.DEFAULT);

        }
        return rowView;
    }

    /**
     * Cached per row in the row's tag. label is never assigned from the layout, so it stays null.
     */
    static class ViewHolder {
        protected TextView label;
        protected RadioButton radioButton;
    }

    /**
     * Shows the edit/delete popup and stores position in menuPosition for the item handler; uid,
     * active and attachment are captured per call.
     */
    public void showCustomGreetingMenu(View v, int position, final boolean active, final int uid, final String attachment) {
        SecureLog.info(TAG,"customGreetingMenu() method is called");
        menuPosition = position;
        PopupMenu popup = new MAMPopupMenu(activity,v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.review, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Edit and delete return true to mark the click as handled, and any other item
                // returns false so default handling applies.
                int itemId = item.getItemId();
                if (itemId == R.id.menu_options) {
                    SecureLog.info(TAG,"Edit CustomGreeting");
                    openGreetingEditor(menuPosition, uid, active);
                    return true;
                }
                if (itemId == R.id.menu_delete) {
                    SecureLog.info(TAG,"Delete CustomGreeting");
                    confirmDelete(menuPosition, active,attachment);
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Lets the activity clear the shared playing flag, for example after playback stops outside
     * the adapter; passing false does nothing.
     */
    public void resetPlaying(boolean reset) {
        if (reset) {
            playing = false;
        }
    }

    /**
     * The id is the greeting's row id. useImap is the greeting's active flag and picks the path:
     * IMAP deactivation for active greetings, or a local provider delete otherwise.
     */
    public void confirmDelete(final int id, final boolean useImap, final String attachment) {
        final AlertDialog.Builder builder = new MAMAlertDialogBuilder(
                activity);
        builder.setMessage(R.string.delete_custom_greeting);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.popup_deactivate,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        GreetingsActivity ga = (GreetingsActivity) activity;
                        // Active greetings also exist on the server, so they are removed through
                        // the IMAP service rather than deleted locally here.
                        if(useImap) {

                            NetworkState networkState = NetworkState.getInstance();

                            // Created lazily on first use and then kept, so later deletes reuse
                            // the same instance.
                            if(settings == null) {
                                settings = new ResourcePrefs();
                            }

                            // Allows the job on Wi-Fi, or on mobile data only when the greeting
                            // setting permits mobile use; otherwise nothing is deleted and a toast
                            // explains why.
                            if (networkState.isWifiConnected() ||
                                    (settings.isGreetingEnabled() &&
                                            networkState.isMobileConnected()))
                            {
                                SecureLog.info(TAG,"Internet Connection availble");
                                // The local audio file is deleted before the job is queued, so it
                                // is gone even if the server deactivation later fails.
                                Utils.deleteFile(attachment);
                                deactivateGreeting(id);
                            } else {
                                SecureLog.error(TAG,"There is not internet connection");
                                Toast.makeText(activity, activity.getResources()
                                        .getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            }

                        }
                        else
                        {
                            Utils.deleteFile(attachment);
                            // Both the identity and the _id must match, so a greeting belonging to
                            // another identity with the same id is left alone.
                            int numberofrecords = MAMContentResolverManagement.delete(activity.getContentResolver(),
                                    VVMContentProvider.UriContract.GREETING_URI,
                                    "identity=? AND _id=?",
                                    new String[]{String.valueOf(identity),String.valueOf(id)});

                            // Reloads the list only when a row was actually removed; when zero
                            // rows are removed, only the count is logged.
                            if(numberofrecords != 0) {
                                GreetingDatabase gd = new GreetingDatabase(activity);
                                // Builds a fresh list from the database for this identity and
                                // hands it to the activity instead of editing the adapter's list
                                // in place.
                                List<VoicemailMessage> custom_greetings = gd.getGreetings(2,false,identity);

                                ga.updateGreetingsList(custom_greetings);

                                SecureLog.info(TAG,
                                        "Deleted custom greeting in database status is::" +
                                                numberofrecords);
                            }
                            else {
                                SecureLog.info(TAG,
                                        "Deleted custom greeting in database status is::" +
                                                numberofrecords);
                            }
                        }
                    }

                });
        builder.setNegativeButton(R.string.popup_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        // Uses the dialog field, which is assigned before show, so it is set by
                        // the time this button can be pressed.
                        dialog.dismiss();

                    }
                });
        // Kept in a field so the cancel listener, created before the dialog exists, can dismiss it
        // later.
        dialog = builder.create();
        dialog.show();
    }
}
