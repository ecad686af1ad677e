package com.sydera.myids.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContactsEntity;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's own contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric lacks: the contacts (Contacts.CONTENT_URI) and their data rows
 * (RawContactsEntity.CONTENT_URI), with the columns that the app's device-contact import reads, in an
 * in-memory SQLite database. A test adds a device contact as the user would in the phone's contacts app.
 */
public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase db;

    /** The host's contacts provider, registered under its authority. */
    public static DeviceContacts install() {
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_thumb_uri TEXT,"
                + " in_visible_group INTEGER, has_phone_number INTEGER, starred INTEGER, pinned INTEGER,"
                + " name_raw_contact_id INTEGER, contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE raw_contact_entities (_id INTEGER, contact_id INTEGER, data_id INTEGER PRIMARY KEY,"
                + " mimetype TEXT, is_primary INTEGER, data_version INTEGER, data1 TEXT, data2 TEXT)");
        return true;
    }

    /** A contact with a name and a mobile number, as the phone's contacts app saves it; returns its id. */
    public long add(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(Contacts.LOOKUP_KEY, name.replace(" ", ""));
        contact.put(Contacts.IN_VISIBLE_GROUP, 1);
        contact.put(Contacts.HAS_PHONE_NUMBER, 1);
        contact.put(Contacts.STARRED, 0);
        contact.put(Contacts.PINNED, 0);
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        long id = db.insert("contacts", null, contact);
        contact.clear();
        contact.put(Contacts.NAME_RAW_CONTACT_ID, id); // one raw contact per contact, with the same id
        db.update("contacts", contact, "_id=" + id, null);
        row(id, StructuredName.CONTENT_ITEM_TYPE, name, null);
        row(id, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(Phone.TYPE_MOBILE));
        return id;
    }

    private void row(long contact, String mimeType, String data1, String data2) {
        ContentValues row = new ContentValues();
        row.put(RawContactsEntity._ID, contact);
        row.put(RawContactsEntity.CONTACT_ID, contact);
        row.put(RawContactsEntity.MIMETYPE, mimeType);
        row.put(RawContactsEntity.IS_PRIMARY, 0);
        row.put(RawContactsEntity.DATA_VERSION, 0);
        row.put("data1", data1);
        row.put("data2", data2);
        db.insert("raw_contact_entities", null, row);
    }

    /** The table is the URI's first path segment: "contacts" or "raw_contact_entities". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the import only reads device contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the import only reads device contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the import only reads device contacts");
    }
}
