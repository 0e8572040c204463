/*
 * Lazily created singleton that sends unsynced clinical log rows to the server one at a time.
 * processQueue reads every row with is_server_sync 0 and takes the first. It sets a
 * DGMCLEventsQueue$2 as the Log module's clinical listener and sends the item text, Base64
 * encoded, in a WriteClinicalLog_RQ XML message; the listener's reply starts the next pass. The
 * busy flag, taken with compareAndSet, keeps passes from overlapping, and it is released on an
 * empty queue, a missing Log module, or in the listener.
 */
package com.dorsaza.app.digistatmobile.clinicallog;

import app.archive.Logger2;

import helpers.ConcatHelpers;

import android.database.Cursor;
import android.util.Base64;

import com.dorsaza.app.digistatmobile.modules.log.LogModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clinical Log Events Queue
 *
 */


public class DGMCLEventsQueue {
	public  static DGMCLEventsQueue instance = null;

	private DGMCLEventsQueue() { }

	public DGMService service = null;
	public DGMClinicalLogDBManager dbManager = null;
	public AtomicBoolean busy = new AtomicBoolean(false);


	/**
	 * Only the first call sets the service and opens the database; later calls return that
	 * instance and ignore their argument.
	 */
	public static DGMCLEventsQueue getInstance(DGMService service) {

		if ( instance == null ) {
			instance = new DGMCLEventsQueue();
			instance.service = service;
			instance.dbManager = DGMClinicalLogDBManager.open(service);
			instance.busy = new AtomicBoolean(false);
		}

		return instance;
	}

	/**
	 * Processes the queue on a new thread, so the caller is not blocked by the send.
	 */
	public final void processQueueAsync() {
		new Thread(new DGMCLEventsQueue$1(this)).start();
	}

	public static void processQueue(final DGMCLEventsQueue queue) {
		if ( queue.service == null) {
			Logger2.warn("DGMCLEventsQueue", "_processQueue: FATAL ERROR! invalid service instance!");
			return;
		}

		if ( queue.dbManager == null) {
			Logger2.warn("DGMCLEventsQueue", "_processQueue: FATAL ERROR! invalid mobjManager instance!");
			return;
		}


		// Only one caller gets past this point; the others return while a send is still
		// outstanding.
		if ( !queue.busy.compareAndSet(false, true) ) {
			Logger2.debug("DGMCLEventsQueue", "_processQueue: WARN: busy");
			return;
		}

		queue.busy.set(true);

		// build the queue

		DGMClinicalLogItem item;
		ArrayList<DGMClinicalLogItem> queue1 = null;

		// Every unsynced row is read, although a pass sends only the first one.
		Cursor cursor = queue.dbManager.database.rawQuery(
				"SELECT * FROM clinical_log WHERE is_server_sync = 0;",
				null
				);

		int size = cursor.getCount();
		queue1 = new ArrayList<DGMClinicalLogItem>(size);

		String device_id;
		String user_id;
		String date_insert;
		String app_version;
		String device_os_version;
		int server_sync;

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			item = null;
			try {
				// Columns are read by position in CREATE TABLE order: 0 id, 1 user_id, 2
				// date_insert, 3 data, 5 is_server_sync, 6 device_id, 7 app_version, 8
				// device_os_version. Only the text and id are kept in the item.
				String id = cursor.getString(0);
				user_id = cursor.getString(1);
				String text = cursor.getString(3);
				date_insert = cursor.getString(2);
				device_id = cursor.getString(6);
				device_os_version = cursor.getString(8);
				app_version = cursor.getString(7);
				server_sync = cursor.getInt(5);

				item = new DGMClinicalLogItem();

				item.text = text;
				item.id = id;

			} catch (Exception e) {
				// A row that fails to read is skipped, and the scan goes on.
				e.printStackTrace();
				item = null;
			}
			if (item != null) {
				queue1.add(item);
			}
			cursor.moveToNext();
		}
		cursor.close();

		final ArrayList<DGMClinicalLogItem> queue3 = queue1;

		// process the queue

		int size2 = queue3.size();
		// An empty queue ends the chain of passes and releases busy for the next trigger.
		if ( size2 == 0) {
			Logger2.verbose("DGMCLEventsQueue",
				String.format(Locale.getDefault(),"_processQueue: queue size: %d. Queue processed successfully.",size2));
			queue.busy.set(false);
			return;
		}
		final DGMClinicalLogItem item1 = queue3.get(0);

		Logger2.verbose("DGMCLEventsQueue",
				String.format(Locale.getDefault(),"_processQueue: sz=%d, item=%s",size2,item1));

		final DGMCLEventsQueue queue5 = queue;
		final String text = item1.text;

		DGMCLEventsQueue$2 listener = new DGMCLEventsQueue$2(queue5, item1);

		final DGMService service = queue5.service;
		Logger2.verbose("DGMService", "sendClinicalLog: patientId=0, text=" + text);
		LogModule logModule = (LogModule) service.moduleRegistry.getModule("Log");
		if ( logModule != null ) {
			Logger2.verbose("LogModule", String.format("setClinicalLogListener: setting %s", listener));
			logModule.clinicalListener = listener;
			// The text sent is the item text, then ":", then a resource string, Base64-encoded
			// without line breaks. PatientID is fixed at 0.
			ConcatHelpers.sendJoined("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Log</SourceModule><DestinationModule>LogManager</DestinationModule><Command>WriteClinicalLog_RQ</Command><Body><ClinicalLog><Text>",
					Base64.encodeToString((text + ":" + service.getString(2131951889)).getBytes(), Base64.NO_WRAP),
					"</Text><PatientID>0</PatientID></ClinicalLog></Body></MobileMessage>", service);
		} else {
			// With no Log module nothing is sent and no reply will come, so busy is released here
			// or every later pass would be refused.
			queue5.busy.set(false);
		}
		return;
	}

}
