/*
 * Keeps one shared handle to a writable SQLite database of stored exceptions. getInstance creates
 * it lazily and opens the database only on that first call. getExceptionsToSend turns every row
 * not yet synced with the server into an ExceptionRecord, and setServerSync flips that flag for
 * one id. Both methods use the database field directly, so getInstance must have succeeded first.
 */
package com.dorsaza.commonlib.exception;

import app.archive.Logger2;
import app.dialog.ContextHolderBase;
import app.ui.util2.DateUtils2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

public final class CrashDatabase extends ContextHolderBase {

	public static final String DATABASE_NAME 	= CrashDatabase.class.getSimpleName().concat(".db");

	public static CrashDatabase instance = null;

	public UMSCrashDBManager.DatabaseHelper dbHelper;
	public SQLiteDatabase database;
	public long rowId;


	/**
	 * Returns null if no instance exists yet and ctx is null; later calls reuse the instance and
	 * only reattach a context when the held one is gone, without reopening the database.
	 */
	public static CrashDatabase getInstance(Context ctx) {
		if (instance == null) {
			if (ctx == null)
				return null;
			// The application context is held rather than the caller's, so the singleton does not
			// keep an activity alive.
			instance = new CrashDatabase(ctx.getApplicationContext());
			instance.database = null;
			instance.rowId = -1;
			instance.open();
		}
		else if (instance.isContextGone() && ctx != null) {
			instance.attachContext(ctx.getApplicationContext());
		}
		return instance;
	}

	public CrashDatabase(Context ctx) {
		super(ctx);
	}

	/**
	 * Logs and leaves database unchanged when there is no context; reuses an already open
	 * database; otherwise builds a helper and asks it for a writable database.
	 */
	private void open() {

		if (isContextGone()) {
			Logger2.error("b", "open: FATAL ERROR! context is null!");
			return;
		}
		if (database != null && database.isOpen()) {
			Logger2.verbose("b", "open: already opened");
		}
		else {
			dbHelper = new UMSCrashDBManager.DatabaseHelper(getContext());
			database = dbHelper.getWritableDatabase();
		}
		if (database == null) {
			Logger2.error("b", "open:: FAILED!");
		}
	}

	/**
	 * Columns are read by position (0 id, 1 user id, 2 insert date, 3 stack trace, 6 device id, 7
	 * version name, 8 version code, 9 OS version), so the exceptions table's column order must
	 * match. A row that throws while being read is logged and skipped. isSync stays false on each
	 * record.
	 */
	public final ArrayList getExceptionsToSend() {

		String sql = "SELECT * FROM exceptions WHERE is_server_sync = 0;";
		Cursor cursor = database.rawQuery(sql, null);
		ArrayList list = new ArrayList(cursor.getCount());
		ExceptionRecord rec;

		Logger2.verbose("b", String.format(Locale.getDefault(), "getExceptionsToSend: count=%d", cursor.getCount()));
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {

			rec = null;
			try {

				String id = cursor.getString(0);
				String userId = cursor.getString(1);
				String stackTrace = cursor.getString(3);
				String dataInsert = cursor.getString(2);
				String deviceId = cursor.getString(6);
				String osVersion = cursor.getString(9);
				String appVersionName = cursor.getString(7);
				String appVersionCode = cursor.getString(8);
				int serverSync = cursor.getInt(5);

				rec = new ExceptionRecord();
				rec.stackTrace = stackTrace;
				rec.id = id;
				rec.userId = userId;
				rec.dataInsert = dataInsert;
				rec.deviceId = deviceId;
				rec.osVersion = osVersion;
				rec.appVersionName = appVersionName;
				rec.appVersionCode = appVersionCode;
			} catch (Exception e) {

				e.printStackTrace();
			}
			Logger2.verbose("b", "getExceptionsToSend:: dump=" + rec);
			if (rec != null) {
				list.add(rec);
			}
			cursor.moveToNext();
		}
		cursor.close();
		if (list.size() < 1) {
			Logger2.verbose("b", "getExceptionsToSend: no record set(s) found!");
		}
		return list;
	}

	/**
	 * Checks with a SELECT that the id exists, then updates is_server_sync and date_lastchange to
	 * now; returns true only when a matching row was found. A null id builds "WHERE id = null",
	 * which matches no row in SQL, so the result is false.
	 */
	public final boolean setServerSync(String id, boolean sync) {

		String syncInt = sync == true ? "1" : "0";
		// sqlEscapeString wraps the id in single quotes and doubles inner ones, e.g. a'b becomes
		// 'a''b'.
		String sql = "SELECT * FROM exceptions WHERE id = " + (id != null ? DatabaseUtils.sqlEscapeString(id) : null);

		Cursor cursor = database.rawQuery(sql, null);
		if (cursor == null) {
			Logger2.debug("b", "getCursorById: returns null..");
		}
		else {

			cursor.moveToFirst();
			Logger2.verbose("b", String.format(Locale.getDefault(), "getCursorById: record set found: %d, id=%s", cursor.getCount(), id));
			if (cursor.getCount() < 1) {
				Logger2.debug("b", "getCursorById: not found in db. id=" + id);
				cursor.close();
				// Clearing the cursor sends a missing id to the final error branch and a false
				// result.
				cursor = null;
			}
		}
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				sql = "UPDATE exceptions SET is_server_sync=" + syncInt + ", date_lastchange='" + DateUtils2.nowTimestamp() + "' WHERE id=" + DatabaseUtils.sqlEscapeString(id) + ";";
				database.execSQL(sql);
				cursor.close();
				return true;
			}
			else {
				Logger2.debug("b", "setServerSync: WARN: no record set found");
			}
		} else {
			Logger2.error("b", "setServerSync: ERROR! cursor is null");
		}
		return false;
	}
}
