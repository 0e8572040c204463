/*
 * Callback set on the Log module for one clinical log item sent by processQueue. On a null error,
 * the item's row is marked synced and then deleted, busy is cleared, and processQueue runs again
 * for the next unsynced row, so items go out strictly one at a time. On an error only busy is
 * cleared, which leaves the row in the table for a later pass.
 */
package com.dorsaza.app.digistatmobile.clinicallog;

import app.archive.Logger2;

import android.database.Cursor;
import android.database.DatabaseUtils;

import app.error.ServerError;
import app.callbacks2.LoadCallback;
import app.ui.util2.DateUtils2;

class DGMCLEventsQueue$2 implements LoadCallback {

    public final DGMCLEventsQueue queue;
    public final DGMClinicalLogItem item;

    public DGMCLEventsQueue$2(DGMCLEventsQueue queue, DGMClinicalLogItem item) {
        this.queue = queue;
        this.item = item;
    }

    @Override
    public void setListener(ServerError error) {
        if (error == null) {
            // set server sync field
            DGMClinicalLogDBManager manager = queue.dbManager;
            String id = item.id;
            // The row is looked up by id with a bound parameter. An empty cursor is closed and set
            // to null, so the update below is skipped.
            Cursor cursor = manager.database.rawQuery("SELECT * FROM clinical_log WHERE id = ?", new String[] { id });
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() < 1) {
                    Logger2.debug("DGMClinicalLogDBManager", "getCursorById: not found in db. (id=" + id + ")");
                    cursor.close();
                    cursor = null;
                }
            } else {
                Logger2.debug("DGMClinicalLogDBManager", "getCursorById: returns null..");
            }
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Marks the row synced with a fresh date_lastchange; the id is quoted through
                    // sqlEscapeString.
                    String sql = "UPDATE clinical_log SET is_server_sync=1, date_lastchange='" + DateUtils2.nowTimestamp()
                            + "' WHERE id=" + DatabaseUtils.sqlEscapeString(id) + ";";
                    manager.database.execSQL(sql);
                    cursor.close();
                } else {
                    Logger2.debug("DGMClinicalLogDBManager", "setServerSync: WARN: no record set found");
                }
            } else {
                Logger2.error("DGMClinicalLogDBManager", "setServerSync: ERROR! cursor is null");
            }

            // The row is deleted in every success case, including when the lookup above found
            // nothing.
            manager.database.delete("clinical_log", "id = ?", new String[] { id });
        }

        // busy must be cleared before the next processQueue call, because that call's
        // compareAndSet would otherwise return at once.
        queue.busy.set(false);

        if ( error == null )
            DGMCLEventsQueue.processQueue(queue);
    }

    @Override
    public void showMessage(String message) {
        // Neither this callback nor refresh takes part in the clinical log send; both only log.
        Logger2.warn("DGMCLEventsQueue","_processQueue: onSendLogRequest(filter) -- WARN: should be not here!");
    }

    @Override
    public void refresh() {
        Logger2.warn("DGMCLEventsQueue","_processQueue: onSendLogRequest -- WARN: should be not here!");
    }
}
