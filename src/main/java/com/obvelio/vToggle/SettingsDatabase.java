/*
 * Keeps one row of app settings in a SQLite table: the install time, the schema version at
 * install, and a pro-purchase flag stored as 0 or 1. loadSettings reads the first row, and if the
 * table is empty it builds a default record and inserts it, so callers always get a record back.
 * updatePurchased then rewrites only the flag on the lowest-rowid row, which is the one
 * loadSettings created. Every method opens its own connection and closes it before returning, so
 * callers create a fresh instance wherever they need one.
 */
package com.obvelio.vToggle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SettingsDatabase extends SQLiteOpenHelper {

    // When you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    /**
     * Used by loadSettings to stamp a newly created row, so a stored installVersion of 1 means the
     * row was written under this schema.
     */
    int getDbVersion(){return DATABASE_VERSION;}
    public static final String DATABASE_NAME = "db";

    private static final String SETTINGS_TABLE_NAME = "settings_table_name";

    private static final String SETTINGS_ID = "settings_id";
    private static final String SETTINGS_INSTALL_DATE = "settings_install_date";
    private static final String SETTINGS_INSTALL_VERSION = "settings_install_version";
    private static final String SETTINGS_PURCHASED_PRO = "settings_purchased_pro";

    SettingsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // loadSettings reads columns by position (0 id, 1 date, 2 version, 3 flag), so new columns
        // must go after these or those indexes must change with them.
        db.execSQL("CREATE TABLE " + SETTINGS_TABLE_NAME
                + " ("
                + SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SETTINGS_INSTALL_DATE + " LONG,"
                + SETTINGS_INSTALL_VERSION + " INTEGER,"
                + SETTINGS_PURCHASED_PRO + " INTEGER"
                + ")");
    }

    /**
     * Empty: if DATABASE_VERSION is raised, the existing table is kept unchanged and no migration
     * runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Private and called only from loadSettings when no row exists, which keeps the table to a
     * single row.
     */
    private void saveSettings (SettingsRecord settings) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SETTINGS_INSTALL_DATE, settings.getInstallDate());
        values.put(SETTINGS_INSTALL_VERSION, settings.getInstallVersion());
        values.put(SETTINGS_PURCHASED_PRO, settings.getPurchasedPro());
        // Inserting Row
        db.insert(SETTINGS_TABLE_NAME, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    /**
     * Only the first row returned is used. Each value is read as a string and parsed back into a
     * number. The database is closed before the fallback path because saveSettings opens its own
     * writable connection.
     */
    SettingsRecord loadSettings () {
        String selectQuery = "SELECT  * FROM " + SETTINGS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
                SettingsRecord settings = new SettingsRecord();
                settings.setInstallDate(Long.parseLong(cursor.getString(1)));
                settings.setInstallVersion(Integer.parseInt(cursor.getString(2)));
                settings.setPurchasedPro(Integer.parseInt(cursor.getString(3)));

                cursor.close();
                db.close();
                return settings;
        }
        cursor.close();
        db.close();
        Log.e("DB", "auto initalizing Db");
        // Example: on first launch the table is empty, so the record (now, 1, false) is built,
        // stored with purchased as 0, and returned; the next call finds that row.
        SettingsRecord s = new SettingsRecord(System.currentTimeMillis(), getDbVersion(), false);
        saveSettings(s);
        return s;
    }

    void updatePurchased (boolean purchased) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SETTINGS_PURCHASED_PRO, purchased ? 1 : 0);
        Log.e("DB", "updateSettings " + (purchased ? 1 : 0));

        // Matches only the row with the smallest rowid. If loadSettings has not yet created a row,
        // no row matches and nothing is written.
        db.update(SETTINGS_TABLE_NAME,
                cv,
                "rowid=(SELECT MIN(rowid) FROM " + SETTINGS_TABLE_NAME + ")",
                null
        );
        db.close();
    }
}
