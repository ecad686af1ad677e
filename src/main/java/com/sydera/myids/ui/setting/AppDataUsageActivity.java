/*
 * Lists each active identity with its voice and message usage, and adds an app-wide data card.
 * onMAMCreate reads the active identities from the identities content provider into a list that
 * backs a RecyclerView adapter. When a row is bound without a usage record, it starts
 * GetCycleUsageProclet for that identity, and the loadingUsage flag keeps only one such request
 * open at a time. Results arrive as ContactRecord2 events on the main thread, but only while the
 * activity is registered on EventBus, from resume to pause. A result with a non-empty identity is
 * stored on the matching ContactLink, and the adapter is reattached so the next row without a
 * record starts its own request. A result with an empty identity fills the data card; onMAMResume
 * requests that one with an empty label for the current identity.
 */
package com.sydera.myids.ui.setting;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.provider.IdentitiesContentProvider;
import com.sydera.myids.service.actions.GetCycleUsageProclet;
import com.sydera.myids.ui.main.HomeActivity;
import com.sydera.myids.ui.setting.control.item.SettingUsageCard;
import com.sydera.myids.util.PhoneUtil;
import com.sydera.myids_vvm.sms.Utils;

import app.contact.ContactLink;
import app.contact.Identity;
import app.contacts.events.ContactRecord2;
import app.log.SecureLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity displays app level data usage across all the
 * identities of the user. It includes data, messages & voice usage.
 */
public class AppDataUsageActivity extends SettingActivity {
    public static final String TAG = "AppDataUsageActivity";

    private AppDataUsageActivity.UsageAdapter adapter;
    /**
     * The adapter reads this list directly. Each entry later carries its usage record, once a
     * matching result arrives.
     */
    private ArrayList<ContactLink> identities = new ArrayList<>();
    private RecyclerView usageRecyclerView;
    /**
     * The row count of the last identity query. It decides whether the cursor is walked, and it is
     * logged.
     */
    private int idCount = 0;
    /**
     * The container for the app-wide data card. It is refilled by each successful result with an
     * empty identity.
     */
    private LinearLayout controlLayout2;
    /**
     * True while a per-identity usage request started from binding is pending. It is cleared by a
     * result that carries a number, or on resume, so requests run one identity at a time.
     */
    private boolean loadingUsage;

    /**
     * This method adds the usage card view to the layout
     */
    private void addUsageItem(LinearLayout usageLayout, ContactRecord2 callbackResult, ContactLink identity) {
        View usageSection = createUsageView(callbackResult, identity);
        usageLayout.addView(usageSection);
    }

    /**
     * Builds one identity's block: a heading of the number followed by the normalized label in
     * parentheses, then a voice card and a grey separator unless the client is SMS-only, and
     * always a message card.
     */
    private View createUsageView(ContactRecord2 callbackResult, ContactLink identity) {
        View itemView = LayoutInflater.from(AppDataUsageActivity.this).inflate(R.layout.identity_usage_layout, null, false);

        String phoneNumber = identity.getNumber() + "(" + PhoneUtil.normalizeNumber(identity.getLabel()) + ")";
        TextView settingItemLabel = itemView.findViewById(R.id.setting_item_label);
        settingItemLabel.setText(" " + phoneNumber);
        LinearLayout usageLayout = itemView.findViewById(R.id.identityUsageLayout);
        if (!MyIDsApplication.getMainConfig().getGlobalSettings().isSmsOnlyClient()) {
            // Voice and message counts are passed suffixes "", K, M, B with a step of 1000. The
            // data card uses 1024 instead.
            SettingUsageCard voiceUsageCard = new SettingUsageCard(AppDataUsageActivity.this, SettingItem.IdentityUsageVoice, R.string.usage_voice, R.string.voice_usage_in_minutes, new String[]{"", "K", "M", "B"}, 1000, callbackResult.voiceMinutes, callbackResult.voiceLimit);
            usageLayout.addView(voiceUsageCard);
            View separatorView = createSeparatorView();
            usageLayout.addView(separatorView);
        }
        SettingUsageCard messageUsageCard = new SettingUsageCard(AppDataUsageActivity.this, SettingItem.IdentityUsageMessages, R.string.usage_messages, R.string.usage_type_messages, new String[]{"", "K", "M", "B"}, 1000, callbackResult.messages, callbackResult.messageLimit);
        usageLayout.addView(messageUsageCard);
        return itemView;
    }

    private View createSeparatorView() {
        View view = new View(AppDataUsageActivity.this);
        // A full-width line, 2 pixels high.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        view.setBackgroundColor(Color.parseColor("#808080"));
        return view;
    }

    private void loadIdentities() {
        ContentResolver contentResolver = getContentResolver();
        String[] projection = new String[]{"_id", "icon", "name", "number", "name", "active", "sip_password"};
        // Only rows whose active column is 1 are read.
        String selection = "active=?";
        String[] selectionArg = {"1"};
        Cursor c = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.query(contentResolver, IdentitiesContentProvider.IdentitiesContract.identitiesUri, projection, selection, selectionArg, null);
        try {
            if (c != null) {
                // The count guards the do-while loop, so an empty result skips it and leaves
                // identities cleared.
                idCount = c.getCount();
                c.moveToFirst();

                identities.clear();
                if (idCount > 0) {
                    do {
                        String id = c.getString(c.getColumnIndex("_id"));
                        String img = c.getString(c.getColumnIndex("icon"));
                        String title = c.getString(c.getColumnIndex("name"));
                        String number = c.getString(c.getColumnIndex("number"));
                        String active = c.getString(c.getColumnIndex("active"));
                        String spwd = c.getString(c.getColumnIndex("sip_password"));
                        // Each row becomes a ContactLink holding its id, icon, name, number,
                        // active flag and SIP password.
                        ContactLink contactLink = new ContactLink(id, img, title, number, active, spwd);
                        identities.add(contactLink);
                    } while (c.moveToNext());

                    SecureLog.error(TAG, "mIdCount" + idCount);
                }
            }
            // The adapter is attached even when the cursor is null or empty, which shows no rows.
            adapter = new AppDataUsageActivity.UsageAdapter();
            usageRecyclerView.setAdapter(adapter);
        } catch (Exception ioe) {
            // Loading failures are ignored; the cursor is still closed below
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores the result on the first identity whose label matches data.identity, ignoring case. It
     * then rebinds every row. A result for an unknown label changes nothing, but it still triggers
     * the rebind.
     */
    private void updateUsage(ContactRecord2 data) {
        if (data != null) {
            if (identities.size() > 0) {
                for (int i = 0; i < identities.size(); i++) {
                    if (identities.get(i).getLabel().equalsIgnoreCase(data.identity)) {
                        identities.get(i).setContactRecord(data);
                        break;
                    }
                }
                // Setting null first makes the RecyclerView drop and rebind its rows. That rebind
                // is what lets the next row without a record start its request.
                usageRecyclerView.setAdapter(null);
                usageRecyclerView.setAdapter(adapter);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCycleUsageResult(ContactRecord2 data) {
        SecureLog.infoStrict(TAG, "Data Usage responce got" + data.identity);
        switch (data.resultCode) {
            case 0:
                //SUCCESS
                if (!data.identity.equalsIgnoreCase("")) {
                    // The flag is cleared before updateUsage, so the rebind it triggers can start
                    // the next identity's request.
                    loadingUsage = false;
                    updateUsage(data);
                } else {
                    if (controlLayout2 != null) {
                        controlLayout2.removeAllViews();
                        // Data uses binary steps of 1024 with KB, MB and GB suffixes, unlike the
                        // 1000-based voice and message counts.
                        SettingUsageCard dataUsageCard = new SettingUsageCard(AppDataUsageActivity.this, SettingItem.IdentityUsageData, R.string.usage_data, R.string.usage_type_data, new String[]{"", "KB", "MB", "GB"}, 1024, data.data, data.dataLimit);
                        controlLayout2.addView(dataUsageCard);
                    }
                }
                break;
            case -404:
                showErrorDialog(R.string.settings_identity_usage, R.string.feature_unavailable);
                break;
            default:
                //FAILED
                showErrorDialog(R.string.settings_identity_usage, R.string.network_unreachable);
                break;
        }
    }

    /**
     * Builds the dialog on the inherited context field. OK dismisses it and finishes the activity,
     * unless the activity is already finishing.
     */
    private void showErrorDialog(int title, int msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!isFinishing()) {
                    finish();
                }
            }
        }).show();
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        SecureLog.info(TAG, "OnCreate() called");

        usageRecyclerView = findViewById(R.id.identity_list_recyclerView);
        usageRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        controlLayout2 = (LinearLayout) findViewById(R.id.control_layout);
        // The layout manager and controlLayout2 are set before this call, which attaches the
        // adapter.
        loadIdentities();
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
    }

    @Override
    public void onMAMPause() {
        super.onMAMPause();
        // Results posted while paused are not delivered. That is why onMAMResume clears
        // loadingUsage.
        if (EventBus.getDefault().isRegistered(this)) {
            SecureLog.info(TAG, "Unregister Event bus");
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        Identity identity = null;
        try {
            // Registration comes before any request below, so this activity can receive the
            // results of those requests.
            if (!EventBus.getDefault().isRegistered((this))) {
                SecureLog.info(TAG, "Register event bus...!!");
                EventBus.getDefault().register((this));
            }
            if (loadingUsage) {
                // A result that arrived while paused was not received, so the pending row is
                // requested again.
                loadingUsage = false;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // The current identity's SIP password is sent with an empty label. The result then
            // arrives with the empty identity that feeds the data card.
            identity = MyIDsApplication.getCurrentIdentity();
            if (identity != null) {
                SecureLog.info(TAG, "GetCycleUsage action calling...!!");
                String password = "";
                // Both branches start the same request when a network is available. With airplane
                // mode on, a missing network brings up a dialog asking to turn airplane mode off
                // instead of the network-unreachable dialog.
                if (HomeActivity.isAirplaneModeOn()) {
                    if (!Utils.isNetworkAvailable()) {
                        showErrorDialog(R.string.alert, R.string.turn_off_airplane_mode);
                    } else {
                        password = identity.getSipPassword();
                        GetCycleUsageProclet.start("", password);
                    }
                } else {
                    if (!Utils.isNetworkAvailable()) {
                        showErrorDialog(R.string.settings_identity_usage, R.string.network_unreachable);
                    } else {
                        password = identity.getSipPassword();
                        GetCycleUsageProclet.start("", password);
                    }
                }
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "OnResume Exception : " + e.getMessage());
        } finally {
            // The Identity is closed whether the request started, was skipped, or threw an
            // exception.
            if (identity != null) {
                identity.close();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Exposes one row per entry in identities, and every row has the same view type.
     */
    private class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public UsageAdapter() {
            super();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.identity_usage_adapter_layout, parent, false);
            AppDataUsageActivity.UsageViewHolder holder = new AppDataUsageActivity.UsageViewHolder(v);
            holder.usageLayout.setTag(holder);
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getItemCount() {
            return identities.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppDataUsageActivity.UsageViewHolder vh = (AppDataUsageActivity.UsageViewHolder) holder;
            ContactLink identity = identities.get(position);
            // Removes cards left by an earlier bind, down to the children of the inflated layout,
            // so a recycled row never shows another identity's cards. For example, with a base of
            // 2 and 3 children present, one view is removed.
            while (vh.usageLayout.getChildCount() > vh.baseChildCount) {
                vh.usageLayout.removeViewAt(vh.usageLayout.getChildCount() - 1);
            }
            if (identity.getContactRecord() != null) {
                vh.progressBar.setVisibility(View.GONE);
                addUsageItem(vh.usageLayout, identity.getContactRecord(), identity);
            } else {
                vh.progressBar.setVisibility(View.VISIBLE);
                // Only one request runs at a time. The first row bound without a record claims the
                // flag, and later rows keep their spinner until a result clears the flag and a
                // rebind reaches them.
                if (!loadingUsage) {
                    if (HomeActivity.isAirplaneModeOn()) {
                        // With no network, the spinner is hidden and no request starts. The row
                        // stays empty until it is bound again.
                        if (!Utils.isNetworkAvailable()) {
                            vh.progressBar.setVisibility(View.GONE);
                        } else {
                            loadingUsage = true;
                            // The request carries the identity's label and its getSource value.
                            // The label is what a result is later matched against.
                            GetCycleUsageProclet.start(identity.getLabel(), identity.getSource());
                        }
                    } else {
                        if (!Utils.isNetworkAvailable()) {
                            vh.progressBar.setVisibility(View.GONE);
                        } else {
                            loadingUsage = true;
                            GetCycleUsageProclet.start(identity.getLabel(), identity.getSource());
                        }
                    }
                }
            }
        }
    }

    /**
     * View holder for usage card.
     */
    static class UsageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout usageLayout;
        ProgressBar progressBar;
        /**
         * The number of children the inflated layout holds before any card is added.
         * onBindViewHolder trims each row back to this count.
         */
        int baseChildCount;

        public UsageViewHolder(View view) {
            super(view);
            usageLayout = (LinearLayout) view.findViewById(R.id.identityUsageLayout);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            baseChildCount = usageLayout.getChildCount();
        }
    }

}
