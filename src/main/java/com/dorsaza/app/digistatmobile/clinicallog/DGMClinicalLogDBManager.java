/*
 * Process-wide holder of the SQLite database that stores clinical_log rows. open creates the
 * instance on the first call that passes a non-null context, and opens a writable database at
 * version 1 through the inner DatabaseHelper. Later calls return the same instance and attach a
 * new context only when the held one is gone. DatabaseHelper.onCreate builds the clinical_log
 * table when the database file is first created, and onUpgrade does nothing.
 */
package com.dorsaza.app.digistatmobile.clinicallog;

import app.dialog.ContextHolderBase;

import app.archive.Logger2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DGMClinicalLogDBManager extends ContextHolderBase {
    public static final String DB_NAME = "DGMClinicalLogDBManager.db";

    public static DGMClinicalLogDBManager instance = null;

    /**
     * Returns null while every call so far has passed a null context. If the context check fails
     * at creation, the instance is returned with a null database.
     */
    public static DGMClinicalLogDBManager open(Context context) {
        if(instance == null) {
            if(context != null) {
                instance = new DGMClinicalLogDBManager(context);
                instance.database = null;
                if(instance.isContextGone()) {
                    Logger2.error("DGMClinicalLogDBManager", "open: FATAL ERROR! context is null!");
                } else {
                    // database was just set to null, so on creation this branch always opens it.
                    if(instance.database == null || !instance.database.isOpen()) {
                        instance.database = instance.new DatabaseHelper(instance
                                .getContext(), DB_NAME, null, 1).getWritableDatabase();
                    }
                    if(instance.database == null) {
                        Logger2.error("DGMClinicalLogDBManager", "open:: FAILED!");
                    }
                }
            }
        }
        else if(instance.isContextGone() && context != null) {
            instance.attachContext(context);
        }
        return instance;
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) { super(context, name, factory, version); }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger2.verbose("DGMClinicalLogDBManager","onCreate");
            String str;
            try {
                // This column order fixes the positions that DGMCLEventsQueue reads. An
                // SQLException is printed and swallowed, in which case no table is created.
                str =   "CREATE TABLE clinical_log (" +
                        "    id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "    user_id VARCHAR(32), " +
                        "    date_insert DATETIME NOT NULL, " +
                        "    data BLOB, " +
                        "    date_lastchange DATETIME NOT NULL, " +
                        "    is_server_sync INT(1) NOT NULL, " +
                        "    device_id VARCHAR(32), " +
                        "    app_version VARCHAR(16), " +
                        "    device_os_version VARCHAR(8) " +
                        ");" +
                        "              ";

                db.execSQL(str);
            } catch (SQLException e) { e.printStackTrace(); }
        }
    }



    /**
     * Opened writable by open; the queue classes query and update it directly through this field.
     */
    public SQLiteDatabase database = null;

    public DGMClinicalLogDBManager(Context context) {
        super(context);
    }
}
