/*
 * Opens the SQLCipher database named multiIdentities at schema version 72 through a process-wide
 * singleton, passing the key from SchemaManager on every open. Creating and upgrading the whole
 * schema is handed to SchemaManager. The static createTable and upgradeTable methods build the
 * recipient contacts table for any caller that invokes them. Each connection switches on SQLite
 * foreign keys as it opens, and the cascade from identities to recipient contacts depends on that.
 */
package com.sydera.myids.messaging.provider;

import android.content.Context;

import app.log.SecureLog;

import com.sydera.myids.provider.SchemaManager;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class RecipientDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = "RecipientDataBaseHelper";

    /**
     * Interface declaring columns names for tables
     */
    public interface ColumnNames extends MessagesDataBaseHelper.CommonColumns {
        // table recipientcontactdata
        String contactIdColumn = "contact_id";
        String identityIdColumn = "identity_id";
        String phoneNumberColumn = "phone_number";
        String e164PhoneNumberColumn = "e164_phone_number";
        String displayNameColumn = "display_name";
        String firstNameColumn = "first_name";
        String lastNameColumn = "last_name";
        String profilePicColumn = "profile_pic";
        String contactTypeColumn = "contact_type";
        String lastSeenColumn = "last_seen";
        String onlineStatusColumn = "online_status";
    }

    public interface RecipientTableNames {
        // tables
        String recipientContactsTable = "MMLRecipientContacts";
    }

    /**
     * There is one helper per process, and it is shared by every provider that asks for it.
     */
    private static RecipientDatabaseHelper instance = null;

    private RecipientDatabaseHelper(Context context) {
        super(context, "multiIdentities", null, 72);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. The context from the
     * first call is kept, and contexts passed later are ignored.
     */
    public static synchronized RecipientDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RecipientDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * A null database is skipped silently. Because the statement uses IF NOT EXISTS, repeat calls
     * have no effect, but an existing table also keeps its old columns.
     */
    public static void createTable(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        // Deleting an Identities row removes its recipient contacts through the cascade. SQLite
        // enforces this only on connections where onOpen has switched foreign keys on.
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                RecipientTableNames.recipientContactsTable +
                " ( " +
                "_id" +
                " integer primary key NOT NULL" +
                " ," +
                ColumnNames.identityIdColumn +
                " integer" +
                " ," +
                ColumnNames.contactIdColumn +
                " integer" +
                " ," +
                ColumnNames.phoneNumberColumn +
                " text" +
                " ," +
                ColumnNames.e164PhoneNumberColumn +
                " text" +
                " ," +
                ColumnNames.displayNameColumn +
                " text" +
                " ," +
                ColumnNames.firstNameColumn +
                " text" +
                " ," +
                ColumnNames.lastNameColumn +
                " text" +
                " ," +
                ColumnNames.profilePicColumn +
                " text" +
                " ," +
                ColumnNames.contactTypeColumn +
                " text" +
                " ," +
                ColumnNames.onlineStatusColumn +
                " text" +
                " ," +
                ColumnNames.lastSeenColumn +
                " text" +
                " ," +
                "created_on" +
                " integer" +
                " ," +
                "updated_on" +
                " integer" +
                "," +
                "FOREIGN KEY (" +
                ColumnNames.identityIdColumn +
                ") REFERENCES " +
                "Identities" +
                " (" +
                "_id" +
                ")" +
                " ON DELETE" +
                " CASCADE" +
                " ON UPDATE" +
                " NO ACTION" +
                " );");
    }

    /**
     * The version numbers are only logged. The upgrade creates the table when it is missing and
     * never alters an existing table.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        SecureLog.infoRedacted(logTag, "upgrade - oldVersion - " + oldVersion + "- newversion -" + newVersion);
        createTable(database);
    }

    /**
     * Each call requests a handle with the current key. On the first open, SQLCipher runs onCreate
     * or onUpgrade according to the version stored in the database.
     */
    public SQLiteDatabase getDatabase(boolean write) {
        SQLiteDatabase db;
        if (write) {
            db = getWritableDatabase(SchemaManager.getKey());
        } else {
            db = getReadableDatabase(SchemaManager.getKey());
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SchemaManager.createSchema(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off for each new connection, so it is set on every
        // open so that the cascade defined in createTable applies.
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An IOException is logged and rethrown unchecked, so the helper does not record the new
        // version and the upgrade runs again on the next open.
        try {
            SchemaManager.upgradeSchema(db, oldVersion, newVersion);
        } catch (IOException e) {
            SecureLog.error(logTag, "onUpgrade exception :" + e);
            throw new RuntimeException(e);
        }

    }
}
