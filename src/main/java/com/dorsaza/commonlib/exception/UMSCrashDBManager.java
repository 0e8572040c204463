/*
 * Keeps a local SQLite log of crash stack traces so they can be sent to a server later and pruned
 * once sent. getInstance creates one shared manager and opens the database through the nested
 * helper. Every query method then uses the database field and relies on that open having happened.
 * storeException writes records, getExceptionsToSend reads back unsynced rows as ExceptionRecord
 * objects, setServerSync marks them, and removeAllSyncExceptionsOlderThan deletes them once they
 * are synced and old enough.
 */
package com.dorsaza.commonlib.exception;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import base.BaseDbManager;
import app.archive.Logger2;
import util.TimeUtil;

public class UMSCrashDBManager extends BaseDbManager {

  public static String TAG = UMSCrashDBManager.class.getSimpleName();

  /**
   * Evaluates to "UMSCrashDBManager.db", the file name the helper opens.
   */
  public static final String DB_NAME = String.format("%s.%s", UMSCrashDBManager.class.getSimpleName(), "db");

  public static boolean DEBUG = false;
  public static UMSCrashDBManager instance = null;

  public SQLiteDatabase database = null;
  public DatabaseHelper dbHelper;
  /**
   * Row id from the latest storeException call: -1 before any insert, and -1 again after a failed
   * one.
   */
  public long lastInsertId = -1L;

  public UMSCrashDBManager(Context context) {
    super(context);
  }

  public static String getDbName() {
    return DB_NAME;
  }

  public static boolean isDebug() {
    return DEBUG;
  }

  public static String getTag() {
    return TAG;
  }

  /**
   * Gets the cursor by id.
   *
   * @param id the id
   * @return the cursor by id
   */
  private Cursor getCursorById(String id)
  {
    // Returns a cursor already moved to its first row, or null when the id matches nothing; the
    // caller owns a non-null cursor and must close it.
    Cursor ret = null;
    // the id is bound as an argument instead of being concatenated into the sql
    String sql = "SELECT * FROM exceptions WHERE id = ?";
    if (isDebug())
      Logger2.debug(getTag(), String.format("getCursorById: sql=%s", sql));
    ret = this.database.rawQuery(sql, new String[]{String.valueOf(id)});
    if (ret != null)
    {
      ret.moveToFirst();
      Logger2.debug(
          TAG,
          String.format(Locale.getDefault(), "getCursorById: record set found: %d, id=%s", ret.getCount(),
              id));
      // An empty result is closed here, so callers can treat null as "not found" without checking
      // the count.
      if (ret.getCount() < 1)
      {
        String tmp = String.format("getCursorById: not found in db. id=%s", id);
        Logger2.info(getTag(), tmp);
        ret.close();
        ret = null;
      }
    }
    else
    {
      Logger2.info(TAG, "getCursorById: returns null..");
    }
    return ret;
  }

  /**
   * The first call with a non-null context builds the instance with the application context and
   * opens its database. Later calls return the same instance and only reattach a context if it was
   * cleared. A first call with a null context returns null.
   */
  public static UMSCrashDBManager getInstance(Context context) {
    boolean doOpenConn = false;
    if (instance == null) {
      if (context != null) {
        instance = new UMSCrashDBManager(context.getApplicationContext());
        doOpenConn = true;
      }
    } else if (instance.isContextNull()) {
      if (context != null) {
        instance.setContext(context.getApplicationContext());
      }
    }

    // The database is opened only when the instance was just created; reattaching a context does
    // not reopen anything.
    if (doOpenConn) {
        instance.openDatabase();
    }

    return instance;
  }

  private boolean isDatabaseOpen() {
    return database != null && this.database.isOpen();
  }

  /**
   * Open database.
   *
   * @return true, if successful
   */
  private boolean openDatabase() {
    // Without a context the helper cannot be built, so nothing is opened.
    if (isContextNull()) {
      Logger2.error(TAG, "open: FATAL ERROR! context is null!");
      return false;
    }
    // An already open database is reused; otherwise a new helper is created, and getting the
    // writable database creates or upgrades the table on first use.
    if (!isDatabaseOpen()) {
      dbHelper = new DatabaseHelper(getContext());
      database = dbHelper.getWritableDatabase();
    } else {
      Logger2.debug(TAG, "open: already opened");
    }
    if (database == null) {
      Logger2.error(TAG, "open:: FAILED!");
      return false;
    }
    return true;
  }

  /**
   * The helper closes the database it handed out; the database field keeps its reference, so
   * isDatabaseOpen then reports false.
   */
  public void closeDatabase() {
    if (isDatabaseOpen()) {
      dbHelper.close();
    }
  }

  public final ContentValues createContentValues(String userId,
                                            String stackTrace,
                                            String deviceId,
                                            String appVersionName,
                                            String appVersionCode,
                                            String deviceOSVersion,
                                            boolean isServerSync) {
    // max size of the stacktrace string: 10k
    if (stackTrace != null && stackTrace.length() > 10240) {
      Logger2.warn(TAG, "createContentValues: WARN: stacktrace exceeds max len! string will be trunked");
      // Example: a 15000-character trace keeps its first 10240 characters; a null trace passes
      // through unchanged.
      stackTrace = stackTrace.substring(0, 10240);
    }

    ContentValues values = new ContentValues();
    values.put("user_id", userId);
    values.put("date_insert", TimeUtil.currentDateTime());
    values.put("stacktrace", stackTrace);
    // date_lastchange is NOT NULL in the schema, so 0 is stored until setServerSync writes a real
    // timestamp.
    values.put("date_lastchange", 0);
    values.put("is_server_sync", (isServerSync ? 1 : 0));

    values.put("device_id", deviceId);
    values.put("app_version_name", appVersionName);
    values.put("app_version", appVersionCode);
    values.put("device_os_version", deviceOSVersion);

    return values;
  }

  /**
   * Cursor to exception record.
   *
   * @param cursor the cursor
   * @return the exception record
   */
  public final ExceptionRecord cursorToExceptionRecord(Cursor cursor) {
    // Columns are read by position, so the order must follow CREATE TABLE: 0 id, 1 user_id, 2
    // date_insert, 3 stacktrace, 5 is_server_sync, 6 device_id, 7 app_version_name, 8 app_version,
    // 9 device_os_version. Column 4, date_lastchange, is not read. Any read error is printed and
    // yields null.
    ExceptionRecord e = null;
    if (cursor != null) {
      try {
        String id = cursor.getString(0);
        String uid = cursor.getString(1);
        String stacktrace = cursor.getString(3);
        String dateInsert = cursor.getString(2);

        String deviceId = cursor.getString(6);
        String deviceOSVersion = cursor.getString(9);
        String appVersionName = cursor.getString(7);
        String appVersionCode = cursor.getString(8);

        boolean isSync = (cursor.getInt(5) == 1);

        e = new ExceptionRecord(id, uid, stacktrace, dateInsert, deviceId, deviceOSVersion, appVersionName, appVersionCode, isSync);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    }
    return e;
  }

  /**
   * Gets the exceptions to send.
   *
   * @return the exceptions to send
   */
  public List getExceptionsToSend() {
    List exceptions = null;
    Cursor cursor = null;
    String sql = "SELECT * FROM exceptions WHERE is_server_sync = 0;";

    if (isDebug())
      Logger2.debug(TAG, String.format("getExceptionsToSend: sql=%s", sql));
    cursor = this.database.rawQuery(sql, null);
    // The list is sized to the row count, but rows whose conversion returns null are skipped. The
    // result can therefore be shorter than the count, and it is an empty list when no row is
    // pending.
    exceptions = new ArrayList(cursor.getCount());
    Logger2.debug(TAG, String.format(Locale.getDefault(), "getExceptionsToSend: count=%d", cursor.getCount()));
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ExceptionRecord act = cursorToExceptionRecord(cursor);
      Logger2.debug(TAG, String.format("getExceptionsToSend:: dump=%s", act));

      if (act != null) {
        exceptions.add(act);
      }

      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();

    if (exceptions.size() < 1)
      Logger2.debug(TAG, "getExceptionsToSend: no record set(s) found!");

    return exceptions;
  }

  public long getLastInsertId() {
    return lastInsertId;
  }

  /**
   * Re create database.
   */
  public void reCreateDatabase(SQLiteDatabase db) {
    // Drops and recreates the table, deleting every stored exception; it needs dbHelper, so
    // openDatabase must already have run.
    Logger2.debug(TAG, "reCreateDatabase");
    dbHelper.dropTable(db);
    dbHelper.onCreate(db);
  }

  /**
   * Removes all sync exceptions older than the given no of days
   *
   * @param noOfDays the no of days
   */
  public void removeAllSyncExceptionsOlderThan(int noOfDays) {
    // For noOfDays 7 the clause reads "is_server_sync = 1 AND date_lastchange <= DATE('now', '-7
    // DAY')". Only synced rows are ever deleted; unsynced rows are kept whatever their age.
    String where = String.format(Locale.US, "%s = %s AND %s <= DATE('now', '-%d DAY')",
        "is_server_sync", "1",
        "date_lastchange", noOfDays);
    Logger2.debug(TAG, String.format(Locale.getDefault(), "removeAllSyncExceptionsOlderThan: where=%s", where));
    int rows = database.delete("exceptions", where, null);

    Logger2.info(TAG, String.format(Locale.getDefault(), "removeAllSyncExceptionsOlderThan: deleted %d record(s).", rows));
  }

  /**
   * Sets the server sync.
   */
  public boolean setServerSync(String id, boolean isServerSync)
  {
    // The lookup only confirms that the row exists; getCursorById returns null for a missing id,
    // and then the method returns false without updating anything.
    Cursor cursor = getCursorById(id);

    if (cursor != null) {
      if (cursor.getCount() > 0) {
        // For id "5" and true this builds "UPDATE exceptions SET is_server_sync=1,
        // date_lastchange='<current time>' WHERE id='5';". sqlEscapeString adds the quotes and
        // escapes any quote inside the id.
        String sql = String.format("UPDATE %s SET %s=%s, %s='%s' WHERE %s=%s;",
            "exceptions",
            "is_server_sync",
            isServerSync ? "1" : "0",
            "date_lastchange",
            TimeUtil.currentDateTime(), "id", DatabaseUtils.sqlEscapeString(id));


        if (isDebug()) {
          Logger2.info(TAG,
              String.format("setServerSync: sql=%s", sql));
        }

        this.database.execSQL(sql);
        cursor.close();

        return true;
      } else {
        Logger2.info(TAG, "setServerSync: WARN: no record set found");
      }
    } else {
      Logger2.error(TAG, "setServerSync: ERROR! cursor is null");
    }

    return false;
  }

  /**
   * @param stackTrace stack trace
   * @param deviceId   device id
   */
  public long storeException(String tId, String userId,
                             String stackTrace,
                             String deviceId,
                             String appVersionName,
                             String appVersionCode,
                             String deviceOSVersion, boolean isServerSync) {

    Logger2.debug(TAG,
        String.format("storeException: user_id=%s, device_id=%s, app_versionname=%s," +
                " app_versioncode=%s, os_version=%s, is_server_sync=%s",
            userId, deviceId, appVersionName,
            appVersionCode, deviceOSVersion, isServerSync));

    // Returns the new row id, or -1 when the insert fails or throws; lastInsertId takes the same
    // value.
    long insertId = -1;
    ContentValues values = createContentValues(userId, stackTrace, deviceId, appVersionName, appVersionCode, deviceOSVersion, isServerSync);
    try {
      insertId = database.insert("exceptions", null, values);
      lastInsertId = insertId;
      Logger2.debug(TAG, String.format(Locale.getDefault(), "storeException: inserted row id #%d", getLastInsertId()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return insertId;
  }

  /**
   * Tears the singleton down, so the next getInstance call builds a new one and opens the database
   * again.
   */
  public void releaseInstance() {
    instance.closeDatabase();
    dbHelper.close();

    database.close();
    dbHelper = null;
    database = null;

    instance.setContext(null);
    instance = null;

  }

  public static class DatabaseHelper extends SQLiteOpenHelper {

    public final String dropSql = "DROP TABLE IF EXISTS exceptions";
    public final String createSql = "CREATE TABLE exceptions (    id INTEGER PRIMARY KEY AUTOINCREMENT,     user_id VARCHAR(32),     date_insert DATETIME NOT NULL,     stacktrace BLOB,     date_lastchange DATETIME NOT NULL,     is_server_sync INT(1) NOT NULL,     device_id VARCHAR(32),     app_version_name VARCHAR(16),     app_version VARCHAR(16),     device_os_version VARCHAR(8) );              ";

    /**
     * Instantiates a new database helper.
     *
     * @param context the application context
     */
    public DatabaseHelper(Context context) {
      // Schema version 2; raising it makes the framework call onUpgrade on existing databases.
      super(context, getDbName(), null, 2);
    }

    /**
     * Drop table.
     *
     * @param db the database
     */
    public void dropTable(SQLiteDatabase db) {
      Logger2.debug(getTag(), "dropDb");
      try {
        if (isDebug())
          Logger2.info(getTag(), String.format("dropDb: sql=%s", dropSql));
        db.execSQL(dropSql);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Logger2.debug(getTag(), "onCreate");
      try {
        if (isDebug())
          Logger2.info(UMSCrashDBManager.getTag(), String.format("onCreate: sql=%s", createSql));
        // A SQLException here is printed and not rethrown.
        db.execSQL(createSql);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger2.info(getTag(), String.format(Locale.getDefault(), "onUpgrade: from %d to %d", oldVersion, newVersion));
      // Databases below version 2 lose all stored rows, because the table is dropped and rebuilt
      // with the current schema. Upgrades from version 2 upward change nothing.
      if (oldVersion < 2) {
        dropTable(db);
        onCreate(db);
      }
    }
  }
}
