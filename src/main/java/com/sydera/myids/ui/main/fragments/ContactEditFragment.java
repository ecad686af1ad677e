package com.sydera.myids.ui.main.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.microsoft.intune.mam.client.app.MAMFragment;
import com.sydera.multilineforintune.R;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.ui.main.view.ContactEditItem;
import com.sydera.myids.ui.util.ContactsUtil;

import app.contact.ContactRecord;
import app.contact.GenericContact;
import app.contact.RecordWrapper;
import app.contacts.events.EventPoster;
import app.log.SecureLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contact editor shown by AncillaryActivity. Each data row of the contact (phone, email,
 * address) is a ContactEditItem that writes its changes straight into its RecordWrapper; rows
 * the user deletes are kept in the deleted list until the save, which writes every changed row
 * and deletes the removed ones. With a new phone number (the "add to contact" path) an extra
 * phone row holding it is added. The name field holds the contact's display name; a new contact
 * (id 0) is created on save with it.
 */
public class ContactEditFragment extends MAMFragment {
    private static final String TAG = "ContactEditFragment";
    public static final int REQUEST_CAMERA_CAPTURE = 1126;
    public static final int REQUEST_GALLERY_PICK = 1127;

    private Context context;
    private long contactId = -1;
    private boolean contactMoveInvisible;
    private String phoneNumber;
    private String newPhoneNumber;

    private final List<RecordWrapper> dataItems = new ArrayList<>();
    private final List<RecordWrapper> deletedItems = new ArrayList<>();
    private boolean dirty;
    private LinearLayout itemsLayout;
    private EditText nameField;
    private File photoFile;

    public static ContactEditFragment newInstance(Context context, long contactId, boolean contactMoveInvisible,
                                                  String phoneNumber, String newPhoneNumber) {
        ContactEditFragment fragment = new ContactEditFragment();
        fragment.context = context;
        fragment.contactId = contactId;
        fragment.contactMoveInvisible = contactMoveInvisible;
        fragment.phoneNumber = phoneNumber;
        fragment.newPhoneNumber = newPhoneNumber;
        Bundle args = new Bundle();
        args.putLong("contactId", contactId);
        args.putBoolean("contactMoveInvisible", contactMoveInvisible);
        args.putString("phoneNumber", phoneNumber);
        args.putString("newPhoneNumber", newPhoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            contactId = args.getLong("contactId", -1);
            contactMoveInvisible = args.getBoolean("contactMoveInvisible");
            phoneNumber = args.getString("phoneNumber");
            newPhoneNumber = args.getString("newPhoneNumber");
        }
        if (context == null) {
            context = getActivity();
        }
    }

    @Override
    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_edit, container, false);
        itemsLayout = (LinearLayout) rootView.findViewById(R.id.contact_edit_items);
        nameField = (EditText) rootView.findViewById(R.id.contact_edit_name);
        rootView.findViewById(R.id.contact_edit_add_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoneRow(null);
            }
        });
        loadContactData();
        return rootView;
    }

    /** A phone row for a further number (empty), or for the number handed to the editor. */
    private void addPhoneRow(String number) {
        RecordWrapper phone = RecordWrapper.create();
        phone.setMimeType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.setContactId(contactId);
        if (number != null) {
            phone.setPhoneNumber(number);
        }
        dataItems.add(phone);
        itemsLayout.addView(new ContactEditItem(getActivity(), phone, this));
    }

    private void loadContactData() {
        dataItems.clear();
        deletedItems.clear();
        GenericContact contact = null;
        try {
            contact = GenericContact.ofAccount(MyIDsApplication.getCurrentIdentity().getRowId());
            if (contactId > 0 && contact.moveToRawId(contactId)) {
                dataItems.addAll(ContactsUtil.getContactDataList(contact));
                nameField.setText(contact.getNickname());
            }
        } catch (Exception e) {
            SecureLog.error(TAG, "loadContactData Exception :" + e.getMessage());
        } finally {
            if (contact != null) {
                contact.close();
            }
        }

        for (RecordWrapper item : dataItems) {
            itemsLayout.addView(new ContactEditItem(getActivity(), item, this));
        }
        // A new contact starts with one phone row (holding the number it was opened with).
        if (!TextUtils.isEmpty(newPhoneNumber) || contactId <= 0) {
            addPhoneRow(!TextUtils.isEmpty(newPhoneNumber) ? newPhoneNumber : phoneNumber);
            dirty = !TextUtils.isEmpty(newPhoneNumber);
        }
    }

    public List<RecordWrapper> getDataItems() {
        return dataItems;
    }

    public List<RecordWrapper> getDeletedItems() {
        return deletedItems;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Called by a ContactEditItem's delete button: the row is marked deleted (it is removed from
     * the store on save) and its view leaves the list.
     */
    public void removeContactView(long rowId, ContactEditItem view) {
        for (RecordWrapper item : dataItems) {
            if (item == view.getContactData() && !deletedItems.contains(item)) {
                deletedItems.add(item);
                break;
            }
        }
        if (itemsLayout != null) {
            itemsLayout.removeView(view);
        }
        dirty = true;
    }

    /**
     * Writes every remaining row (rows without a row id are inserted) and deletes the removed
     * ones. Returns false when nothing changed.
     */
    private boolean saveContact() {
        String name = nameField.getText().toString().trim();
        ContactRecord record = new ContactRecord();
        if (contactId <= 0) {
            // a new contact of the current identity, named as typed, in the visible group that the list shows
            record.setIconPath(name);
            record.setTimestamp(MyIDsApplication.getActiveIdentityId());
            record.setStarred(true);
            if (!record.insert()) {
                return false;
            }
            contactId = record.getId();
            dirty = true;
        } else if (record.loadById(contactId) && !TextUtils.equals(name, record.getSubtitle())) {
            record.setIconPath(name);
            record.updateById(contactId);
            dirty = true;
        }
        record.close();
        if (!dirty) {
            return false;
        }
        for (RecordWrapper item : dataItems) {
            if (item.getRowId() <= 0 && TextUtils.isEmpty(item.getData1())) {
                continue; // a phone row left empty
            }
            item.setContactId(contactId);
            if (deletedItems.contains(item)) {
                if (item.getRowId() > 0) {
                    item.deleteById(item.getRowId());
                }
            } else if (item.getRowId() > 0) {
                item.updateById(item.getRowId());
            } else {
                item.insert();
            }
        }
        dirty = false;
        EventPoster.postRefresh();
        return true;
    }

    /**
     * Opens the camera, which writes the picture to a new file in the app's cache.
     */
    public void startCameraCapture() throws IOException {
        photoFile = File.createTempFile("contact_photo", ".jpg", getActivity().getCacheDir());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
    }

    public void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY_PICK);
    }

    @Override
    public void onMAMCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            SecureLog.debug(TAG, "save contact " + contactId);
            saveContact();
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
