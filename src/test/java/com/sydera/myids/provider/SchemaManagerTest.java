/*
 * Exercises the shared database's schema life cycle: building it on a fresh install, upgrading a
 * hand-made version 65 file, not recording a failed upgrade, the first-run migration check and one
 * Contacts upgrade step. The tables and columns helpers read SQLite's catalog in lower case, so
 * assertions do not depend on the case of names. Each test ends with forgetHelpers, so helper
 * singletons from one test never keep the file open for the next.
 */
package com.sydera.myids.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared "multiIdentities" database: every helper builds the whole schema through
 * SchemaManager on a fresh install, and an older file is brought up to version 72 on open.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetHelpers() throws Exception {
        ProviderTestSupport.forgetHelpers();
    }

    /**
     * Lists every table name, lower-cased so the checks need not match the case used in the CREATE
     * statements.
     */
    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("SELECT lower(name) FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")).toLowerCase());
        }
        c.close();
        return names;
    }

    @Test
    public void freshInstallBuildsTheWholeSchemaOnceWhicheverHelperOpensFirst() {
        // Opening the calls helper first must still create every table, including those other
        // providers use.
        SQLiteDatabase db = CallsDBHelper.getInstance(context).getDatabase(true);

        assertEquals(72, db.getVersion());
        Set<String> names = tables(db);
        for (String t : new String[]{"calls", "call_groups", "call_cdr", "contacts", "contacts_data",
                "identity_contact", "favorite_contact", "identities", "identity_config", "relationships",
                "schedules", "scratch", "greeting", "message", "geoserver", "block_callers",
                "mmlrecipientcontacts"}) {
            assertTrue("missing table " + t, names.contains(t));
        }
        // Another helper on the same file finds the schema in place and runs no create again.
        SQLiteDatabase other = IdentitiesDbHelper.getInstance(context).getDatabase(false);
        assertEquals(72, other.getVersion());
        // Message's recipient_contact_id, which the version 65 file lacks, is present from the
        // start.
        assertTrue(columns(db, "Message").contains("recipient_contact_id"));
        assertTrue(columns(db, "block_callers").contains("phone_type"));
    }

    /** Writes a version 65 file: today's schema without what versions 66 to 72 added. */
    private File writeVersion65File() {
        // The file sits at the path the helpers open, so the next getDatabase call finds it and
        // upgrades it instead of creating a new one.
        File file = context.getDatabasePath(SchemaManager.DATABASE_NAME);
        file.getParentFile().mkdirs();
        // Opened with the key the helpers use, so they can read it later.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), SchemaManager.getKey(), null, null);
        SchemaManager.createSchema(db);
        // The messaging views read these tables; the messaging upgrade builds them again.
        Cursor views = db.rawQuery("SELECT name FROM sqlite_master WHERE type='view'", null);
        while (views.moveToNext()) {
            db.execSQL("DROP VIEW " + views.getString(0));
        }
        views.close();
        // These two tables and the five columns below are exactly what the upgrade test expects
        // back after opening.
        db.execSQL("DROP TABLE Favorite_Contact");
        db.execSQL("DROP TABLE Identity_Config");
        db.execSQL("ALTER TABLE Message DROP COLUMN recipient_contact_id");
        db.execSQL("ALTER TABLE Contacts DROP COLUMN company_name");
        db.execSQL("ALTER TABLE Identities DROP COLUMN exchange_modern_auth");
        db.execSQL("ALTER TABLE Identities DROP COLUMN outbound_calls_hide_tdm");
        db.execSQL("ALTER TABLE Identities DROP COLUMN e911_24hrs_enable");
        // One row written at version 65 lets the upgrade test check that existing data survives.
        db.execSQL("INSERT INTO Identities (name, number) VALUES ('Work', '15551230000')");
        // Setting 65 and closing makes the next open see an older file and run the upgrade steps
        // from 65.
        db.setVersion(65);
        db.close();
        return file;
    }

    @Test
    public void openingAnOlderFileRunsEveryHelpersUpgradeStepsUpTo72() {
        writeVersion65File();

        // Opening through the contacts helper must run every helper's steps, since Message and
        // Identities columns come back too.
        SQLiteDatabase db = ContactsDBHelper.getInstance(context).getDatabase(true);

        assertEquals(72, db.getVersion());
        // SchemaManager records the version it found and the one it moved to, 65 and 72.
        assertEquals(65, SchemaManager.getCurrentVersion());
        assertEquals(72, SchemaManager.getNewVersion());
        Set<String> names = tables(db);
        assertTrue(names.contains("favorite_contact"));
        assertTrue(names.contains("identity_config"));
        assertTrue(columns(db, "Message").contains("recipient_contact_id"));
        assertTrue(columns(db, "Contacts").contains("company_name"));
        Set<String> identityColumns = columns(db, "Identities");
        assertTrue(identityColumns.contains("exchange_modern_auth"));
        assertTrue(identityColumns.contains("outbound_calls_hide_tdm"));
        assertTrue(identityColumns.contains("e911_24hrs_enable"));
        // Rows written before the upgrade are kept.
        Cursor kept = db.rawQuery("SELECT name FROM Identities WHERE number='15551230000'", null);
        assertTrue(kept.moveToFirst());
        assertEquals("Work", kept.getString(0));
        kept.close();
    }

    /** A failing Identities upgrade step (here a version 65 file that already holds the version 67 column) leaves the file at 65, not at 72 with later columns missing. */
    @Test
    public void aFailingIdentitiesStepIsNotRecordedAsUpgraded() {
        File file = writeVersion65File();
        // The column added here is one the version 67 step adds, so that step's ALTER TABLE fails
        // as a duplicate column.
        SQLiteDatabase raw = SQLiteDatabase.openOrCreateDatabase(file.getPath(), SchemaManager.getKey(), null, null);
        raw.execSQL("ALTER TABLE Identities ADD COLUMN exchange_modern_auth boolean");
        raw.close();

        try {
            // The open may throw or may not; either way the file is examined afterwards.
            ContactsDBHelper.getInstance(context).getDatabase(true);
        } catch (RuntimeException e) {
            // the open fails while the upgrade cannot complete
        }

        SQLiteDatabase after = SQLiteDatabase.openOrCreateDatabase(file.getPath(), SchemaManager.getKey(), null, null);
        int version = after.getVersion();
        boolean complete = columns(after, "Identities").contains("outbound_calls_hide_tdm");
        after.close();
        // Passing needs the file either left at 65 or complete with outbound_calls_hide_tdm;
        // version 72 without that column fails.
        assertTrue("recorded version " + version + " without the later columns", version == 65 || complete);
    }

    @Test
    public void migrationOnAFreshInstallOnlyRecordsThatNothingIsLeftToMigrate() {
        // Both flags start false, so the check's effect on each can be seen.
        app.contact.GlobalSettings settings = com.sydera.myids.app.MyIDsApplication.getMainConfig().getInitialConfig();
        settings.setDbMigrated(false);
        settings.setFreshInstall(false);

        // No database file exists yet in this test, so the check has nothing to move.
        SqlCipherDBMigrator.checkAndMigrateDatabase(context, SchemaManager.DATABASE_NAME, SchemaManager.getKey());

        assertTrue(settings.isDbMigrated());
        assertTrue(settings.isFreshInstall());
        // The check records the install as fresh and migrated without creating the file.
        assertFalse(context.getDatabasePath(SchemaManager.DATABASE_NAME).exists());
    }

    @Test
    public void contactsUpgradeAcrossVersion34MarksTheExchangeContactsForDeletion() {
        // A separate scratch file with a hand-built three-column Contacts table keeps this test
        // apart from the shared database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("scratch-upgrade").getPath(), "", null, null);
        db.execSQL("CREATE TABLE Contacts ( _id integer primary key, display_name_alt text, contact_last_updated_timestamp text )");
        // The flag is reset first, so only this upgrade can set it.
        ExchangeSyncState.pendingContactDelete = false;

        // Upgrading from 33 to 36 crosses version 34; the pending delete must be set and
        // out_queued added.
        ContactsDBHelper.upgrade(db, 33, 36);
        assertTrue(ExchangeSyncState.pendingContactDelete);
        assertTrue(columns(db, "Contacts").contains("out_queued"));

        // An upgrade from 36 to 36 must leave the flag false, so the flag is cleared again when
        // version 34 is not crossed.
        ContactsDBHelper.upgrade(db, 36, 36);
        assertFalse(ExchangeSyncState.pendingContactDelete);
        db.close();
    }
}
