/*
 * Backs the recipient list of a compose screen. Positions below recipients.size() show one
 * recipient each, with an avatar, a name and an optional remove button. When a fragment is given,
 * one extra trailing position holds the search EditText. Typing goes to the OnQueryChangeListener
 * and the editor action submits the trimmed query. Backspace on an empty field removes the last
 * recipient, and back calls the activity's onBackPressed. Every removal goes through
 * ArrayAdapter.remove and then notifies the VoicemailCloseListener. When remove buttons are shown,
 * tapping a name opens a picker of the contact's numbers and stores the chosen one on the
 * recipient.
 */
package com.sydera.myids.messaging.ui.recipients;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydera.multilineforintune.R;
import com.sydera.myids.messaging.model.RecipientContact;
import com.sydera.myids.messaging.voicemail.listeners.VoicemailCloseListener;
import com.sydera.myids.ui.main.fragments.SelectContactFragment;
import com.sydera.myids.ui.util.CallUtil;
import com.sydera.myids.ui.util.CircularImageView;
import com.sydera.myids.ui.util.PickNumberPopup;
import com.sydera.myids.util.ThemeUtils;
import com.sydera.myids.util.ViewUtil;

import app.contact.PhoneNumberEntry;
import app.log.SecureLog;

import java.util.ArrayList;
import java.util.List;

public class RecipientAdapter extends ArrayAdapter<RecipientContact> {

    /**
     * TYPE_RECIPIENT and TYPE_SEARCH are the two view types reported by getViewTypeCount.
     */
    private static final int TYPE_RECIPIENT = 0;
    private static final int TYPE_SEARCH = TYPE_RECIPIENT + 1;

    private final String TAG = "RecipientAdapter";
    private boolean showRemoveButtons;
    private LayoutInflater inflater;
    private Context context;
    private List<RecipientContact> recipients;
    /**
     * Replaced every time the search row is bound, so it refers to the search field most recently
     * bound.
     */
    public SearchViewHolder searchHolder;
    private OnQueryChangeListener queryListener;
    private SelectContactFragment fragment;
    private VoicemailCloseListener removalListener;

    public RecipientAdapter(Context context, int resource, int textViewResourceId,
                            List<RecipientContact> recipients, boolean showRemoveButtons, SelectContactFragment fragment) {
        super(context, resource, textViewResourceId, recipients);
        this.context = context;
        // The same list is handed to ArrayAdapter and kept here; getCount, getItemViewType and the
        // backspace handling size it directly.
        this.recipients = recipients;
        this.showRemoveButtons = showRemoveButtons;
        this.fragment =  fragment;
        inflater = LayoutInflater.from(context);
    }

    public static class RecipientViewHolder {
        CircularImageView imageView;
        TextView nameView;
        ImageView closeButton;
    }

    public static class SearchViewHolder {
        public EditText searchField;
    }

    private void onRecipientNameClick(RecipientContact recipient, View view) {
        showNumberPicker(view, recipient);
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        // queryListener must be set before the field's editor action fires. The listener's return
        // value decides whether the action is consumed.
        return queryListener.onSubmitQuery(actionId, searchHolder.searchField.getText().toString().trim());
    }

    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        // Back is handled on key down only and requires the context to be an Activity; the event
        // is then consumed.
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && context != null){
            ((Activity) context).onBackPressed();
            return true;
        }

        // With text in the field, false is returned so the EditText handles the key itself,
        // including ordinary deletion.
        boolean accepted = !TextUtils.isEmpty(searchHolder.searchField.getText());
        if (accepted) {
            return false;
        } else {
            // if the backspace key was pressed
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && recipients.size() > 0) {
                // Removes the last chip; with three recipients, the item at index 2 is removed.
                RecipientContact removedContact = getItem(recipients.size() - 1);
                this.remove(removedContact);

                if(removalListener != null){
                    removalListener.onClose();
                }
            }
        }

        // With an empty field, the key event is reported as consumed.
        return true;
    }


    private void showNumberPicker(final View v, final RecipientContact recipient) {
        // Recipients with contact id -1 get no picker.
        if(recipient.getContactId() == -1){
            return;
        }
        // A contact with no stored numbers shows no popup.
        final ArrayList<PhoneNumberEntry> contactPhones = ViewUtil.getContactPhones(context, recipient.getContactId());
        if (contactPhones == null || contactPhones.isEmpty() || contactPhones.size() < 1) {
            return;
        }

        final PickNumberPopup popup = new PickNumberPopup(context);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final PhoneNumberEntry phone = (PhoneNumberEntry) parent.getItemAtPosition(position);
                // The chosen number is written onto the recipient object before the popup closes.
                recipient.setNumberAndPredict(phone.getNumber());
                popup.dismiss();
            }
        });
        popup.showPopup(v, contactPhones);
    }

    public List<RecipientContact> getRecipients() {
        return recipients;
    }

    @Override
    public int getCount() {
        // With a fragment, one extra position is added for the search row: 0 recipients gives 1
        // and 2 recipients gives 3. Without a fragment, there is no search row.
        if(fragment != null) {
            int in = recipients.size();
            return in > 0 ? in + 1 : 1;
        }
        return recipients.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or beyond the recipient count is the search row; with two recipients,
        // position 2 is search.
        return position < recipients.size() ? TYPE_RECIPIENT : TYPE_SEARCH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipientViewHolder holder = null;
        // Because getViewTypeCount returns 2, a recycled convertView always comes from the same
        // type, so the tag casts below match.
        if (getItemViewType(position) == TYPE_RECIPIENT) {
            final RecipientContact recipient = getItem(position);

                SecureLog.debug(TAG,"RecipientAdapter: " + position);

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.compose_new_message_recipient_item, parent, false);

                    holder = new RecipientViewHolder();
                    holder.imageView = (CircularImageView)convertView.findViewById(R.id.contact_image);
                    holder.nameView = (TextView)convertView.findViewById(R.id.contact_name);
                    holder.closeButton = (ImageView) convertView.findViewById(R.id.icon_close);

                    convertView.setTag(holder);
                } else {
                    holder = (RecipientViewHolder) convertView.getTag();
                }
                String profilePic = recipient.getProfilePic();

                if(holder != null) {
                    if(holder.imageView != null) {
                       // A null picture path shows the default icon; otherwise CallUtil loads the
                       // picture.
                       if(profilePic != null) {
                                CallUtil.setUriIconIfPresent(context, holder.imageView, profilePic, 0);
                       }else {
                           holder.imageView.setImageResource(R.drawable.empty_default_contact_icon);
                       }
                    }

                    // An empty display name falls back to the E.164 number.
                    if (!TextUtils.isEmpty(recipient.getDisplayName())) {
                        holder.nameView.setText(recipient.getDisplayName());
                    } else {
                        holder.nameView.setText(recipient.getE164PhoneNumber());
                    }

                    // The dark theme gets black text and the black close icon; other themes get
                    // white text and the dark close icon.
                    if (ThemeUtils.isDarkTheme()) {
                        holder.closeButton.setImageResource(R.drawable.ic_close_black);
                        holder.nameView.setTextColor(Color.BLACK);
                    } else {
                        holder.closeButton.setImageResource(R.drawable.ic_close_dark);
                        holder.nameView.setTextColor(Color.WHITE);
                    }

                    // The listener is set on every bind, so a recycled view removes the recipient
                    // it currently shows.
                    holder.closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remove(recipient);

                            if(removalListener != null){
                                removalListener.onClose();
                            }
                        }
                    });
                    holder.closeButton.setVisibility(showRemoveButtons ? View.VISIBLE : View.GONE);

                    if (showRemoveButtons) {
                        holder.nameView.setOnClickListener(view -> onRecipientNameClick(recipient, view));
                    }
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.compose_new_message_edit_text, parent, false);

                    // The text watcher is added only when the view is inflated, so a recycled
                    // field does not gain a second watcher.
                    searchHolder = new SearchViewHolder();
                    searchHolder.searchField = (EditText) convertView.findViewById(R.id.cnm_search_contacts);
                    searchHolder.searchField.addTextChangedListener(new SearchTextWatcher());

                    convertView.setTag(searchHolder);
                } else {
                    searchHolder = (SearchViewHolder) convertView.getTag();
                }
                // Focus is requested on every bind of the search row.
                searchHolder.searchField.requestFocus();

                // Once recipients exist and the field is empty, the hint becomes spaces drawn in a
                // transparent colour.
                if(recipients.size() > 0 && TextUtils.isEmpty(searchHolder.searchField.getText())){
                    searchHolder.searchField.setHint("        ");
                    searchHolder.searchField.setHintTextColor(context.getColor(R.color.transparent));
                }

                // The editor and key listeners are reassigned on every bind and route to the
                // adapter's handlers.
                searchHolder.searchField.setOnEditorActionListener((textView, actionId, event) -> onSearchEditorAction(textView, actionId, event));
                searchHolder.searchField.setOnKeyListener((view, keyCode, event) -> onSearchKey(view, keyCode, event));
            }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setQueryListener (OnQueryChangeListener listener) {
        queryListener = listener;
    }

    public void setRemovalListener(VoicemailCloseListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * The value returned by onSubmitQuery is passed back from the editor action listener; true
     * consumes the action.
     */
    public interface OnQueryChangeListener {
        void onQueryChanged(Editable s);
        boolean onSubmitQuery(int actionId, String query);
    }


    class SearchTextWatcher implements TextWatcher {
        /**
         * Only the after-change callback is forwarded, once per edit, with the field's current
         * contents.
         */
        @Override public void afterTextChanged(Editable editable) {
            if (queryListener != null) queryListener.onQueryChanged(editable);
        }

        @Override public void onTextChanged(CharSequence cs, int start, int before, int count) {}

        @Override public void beforeTextChanged(CharSequence cs, int start, int before, int count) {}
    }
}
