/*
 * Writes app log lines to a daily file in the cache logs directory and forwards them to registered
 * MycoLogger listeners. A lazily created singleton holds the open writer chain, the day marker and
 * the ready flag. The static level methods gate on logLevel, then call the synchronized
 * writeToFile and notifyListeners. getInstance must first run with a non-null Context so init can
 * open the file; until then file writes are refused. A change of day switches to a new file, and
 * archiveLogFiles zips older days and deletes zips more than seven days old.
 */
package app.archive;

import app.collections.ViewUtils;
import app.device.DeviceUtils;
import app.logging.LogEntry;
import app.quareria.service.MycoLogger;
import identity.ui.TaskRunner;
import logging.EventLogger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Logger2 {
	public static String appVersion = "n/a";
	public static Logger2 instance = null;
	public static String serialNumber = "n/a";
	public FileOutputStream fileStream = null;
	public OutputStreamWriter streamWriter = null;
	public BufferedWriter bufferWriter = null;
	public String fileNamePrefix = null;
	public String logDirectory = null;
	public String logFilePath = null;
	/**
	 * Holds the last buildLogFileSuffix value; writeToFile compares it with the current suffix to
	 * detect a new day.
	 */
	public String currentDate = "";
	public String packageName = "noPackageName";
	/**
	 * When true, writeToFile still handles day change and file creation but writes no line; init
	 * also sets it when file creation fails or, below API 33, write-storage permission is missing.
	 */
	public boolean stopLogging = false;
	public final AtomicBoolean ready = new AtomicBoolean(false);
	public File logFile = null;
	/**
	 * Compared against android.util.Log priorities (VERBOSE 2 up to ERROR 6); the default lets
	 * only error() through, and 0 or less disables every level.
	 */
	public int logLevel = Log.ERROR;
	public final HashMap listeners = new HashMap();

	public Logger2() {
		ready.set(false);
	}

	public static String getDeviceInfo() {
		String deviceName = DeviceUtils.getDeviceName();
		String capitalizedBrand = DeviceUtils.capitalizeWords(Build.BRAND);
		String category = DeviceUtils.getDeviceType();
		int osVersion = Build.VERSION.SDK_INT;
		String firmwareVersion = Build.DISPLAY;

		String deviceInfo = String.format(Locale.getDefault(),
				"Device: %s/%s, {%s}, OS api: %d, Firmware: %s",
				deviceName, capitalizedBrand, category, osVersion, firmwareVersion
		);

		String serialNumber = Logger2.serialNumber;
		String appVersion = Logger2.appVersion;

		String finalInfo = "--->> " + deviceInfo + ", SN: " + serialNumber + ", App Version: " + appVersion + " <<---";
		return finalInfo;
	}

	// Listeners get their own level scale: verbose=1, debug=3, info=2, warn=4, error=5.
	public static void debug(String tag, String message) {
		// Passes when logLevel is positive and at most Log.DEBUG (3); e.g. logLevel 3 lets debug,
		// info, warn and error through, but not verbose (2).
		if (getInstance(null).logLevel > 0 && Log.DEBUG >= getInstance(null).logLevel) {
			getInstance(null).writeToFile("D", tag, message);
			getInstance(null).notifyListeners(3, tag, message);
		}
	}

	/**
	 * Collects the current stack, one frame per CRLF line, and logs it at verbose level, so it is
	 * dropped unless logLevel is Log.VERBOSE or lower.
	 */
	public static void dumpStackTrace(String tag) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("dumpStacktrace ---------------------- \r\n");

		int index = 0;
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			// Leaves out the first three captured entries, which include the stack-capture call
			// and this method itself.
			if (index > 2) {
				stringBuilder.append(element.toString() + "\r\n");
			}
			index++;
		}
		verbose(tag, stringBuilder.toString());
	}

	public static void error(String tag, String message) {
		if (getInstance(null).logLevel > 0 && Log.ERROR >= getInstance(null).logLevel) {
			getInstance(null).writeToFile("E", tag, message);
			getInstance(null).notifyListeners(5, tag, message);
		}
	}

	public static String buildLogFileSuffix() {
		long currentTimeSeconds = (System.currentTimeMillis() / 1000L) * 1000;

		Date date = new Date(currentTimeSeconds);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
		dateFormat.setTimeZone(TimeZone.getDefault());

		return "_" + dateFormat.format(date) + ".log";
	}

	/**
	 * The context counts only on the very first call; with a null context init returns early,
	 * ready stays false, and later calls with a real context do not rerun init.
	 */
	public static Logger2 getInstance(Context context) {
		if (instance == null) {
			Logger2 loggerInstance = new Logger2();
			instance = loggerInstance;
			// init and handleDayChange set fields on this same object, so it must be passed both
			// as target and as receiver.
			instance.init(loggerInstance, context, "d");
		}

		return instance;
	}

	public static void info(String TAG, String message) {
		if (getInstance(null).logLevel > 0 && Log.INFO >= getInstance(null).logLevel) {
			getInstance(null).writeToFile("I", TAG, message);
			getInstance(null).notifyListeners(2, TAG, message);
		}
	}

	public static void verbose(String tag, String message) {
		if (getInstance(null).logLevel > 0 && Log.VERBOSE >= getInstance(null).logLevel) {
			getInstance(null).writeToFile("V", tag, message);
			getInstance(null).notifyListeners(1, tag, message);
		}
	}

	public static void warn(String TAG, String message) {
		if (getInstance(null).logLevel > 0 && Log.WARN >= getInstance(null).logLevel) {
			getInstance(null).writeToFile("W", TAG, message);
			getInstance(null).notifyListeners(4, TAG, message);
		}
	}

	public final void archiveLogFiles() {
		LogFileNameParser fileNameParser = new LogFileNameParser(instance.logDirectory, fileNamePrefix);

		String targetDirectory = fileNameParser.directory;
		String logFilePrefix = fileNameParser.prefix;

		List<File> filesToCompress = new ArrayList();
		File logDir = new File(targetDirectory);
		File[] logFiles = logDir.listFiles();

		// Today's date in the file-name form; today's file contains "_" + this + "." and is
		// therefore never zipped.
		String currentDate = new SimpleDateFormat("yyyyMMdd", LogFileNameParser.LOCALE).format(new Date());

		if (logFiles != null) {
			Arrays.sort(logFiles);
			debug("c", String.format(Locale.getDefault(),
					"getFilesToCompress: found: %d", logFiles.length));

			for (File file : logFiles) {
				verbose("c",
						String.format("getFilesToCompress: file: %s, size: %s Kb",
								file, (file.length() / 1024))
				);

				// Picks regular files with the prefix that are neither today's file nor already
				// zips; with prefix "d" these are earlier "d_yyyyMMdd.log" files.
				if (file.isFile() && file.getName().startsWith(logFilePrefix) &&
						!file.getName().contains("_" + currentDate + ".") &&
						!file.getName().endsWith("zip")) {
					verbose("c", "getFilesToCompress: fileName: " + file.getName());
					filesToCompress.add(file);
				}

			}
		} else {
			ViewUtils.logWithSuffix("getFilesToCompress: no files found in: ", targetDirectory, "c");
		}

		debug("c", String.format("getFilesToCompress: list=%s", filesToCompress));

		for (File compressedFile : filesToCompress) {
			// The zip is named after the full source path plus ".zip", so it keeps the
			// "_yyyyMMdd." part that parseDate reads in the second pass.
			String zipFileName = String.format("%s.%s", compressedFile, "zip");
			String sourceFilePath = compressedFile.toString();

			List<File> archiveFiles = new ArrayList();
			archiveFiles.add(new File(sourceFilePath));

			ZipArchiver.getInstance().createZip(zipFileName, archiveFiles);
			compressedFile.delete();
		}

		ZipArchiver.getInstance();
		ZipArchiver.instance = null;

		String requestedLogFilePrefix = logFilePrefix;
		String requestedDirectory = fileNameParser.directory;
		List<File> filesToDelete = new ArrayList();

		File logDirectory = new File(requestedDirectory);
		File[] logDirectoryFiles = logDirectory.listFiles();

		if (logDirectoryFiles != null) {
			Arrays.sort(logDirectoryFiles);

			for (File currentFile : logDirectoryFiles) {
				if (!currentFile.getName().startsWith(requestedLogFilePrefix)
						|| !currentFile.getName().endsWith("zip")) {
					continue;
				}

				String fileName = currentFile.getName();
				Date fileDate = fileNameParser.parseDate(fileName);

				// Stays 0 when the name has no parsable date, so such zips are never deleted.
				int daysDifference = 0;

				if (fileDate != null) {
					// Whole days between now and midnight of the name date, rounded down; at noon
					// a zip dated seven days earlier gives 7 and is kept, one dated eight days
					// earlier gives 8 and is deleted.
					daysDifference = (int) (Math.abs(new Date().getTime() - fileDate.getTime())
							/ (1000 * 60 * 60 * 24));

					debug("c", String.format(Locale.getDefault(),
							"parseFilenameInfo: filename=%s [%s], diff from today: %d days",
							fileName, fileDate, daysDifference)
					);
				}

				verbose("c", String.format(Locale.getDefault(),
						"getFilesToDelete: fileName: %s, age: %d day(s)",
						currentFile.getName(), daysDifference)
				);

				if (daysDifference > 7) {
					filesToDelete.add(currentFile);
				}
			}
		} else {
			ViewUtils.logWithSuffix("getFilesToDelete: no files found in: ", requestedDirectory, "c");
		}

		debug("c", String.format("getFilesToDelete: list=%s", filesToDelete));

		for (File file : filesToDelete) {
			file.delete();
		}
	}

	/**
	 * Closes the writer chain outermost first; the fields are nulled only when a close throws,
	 * otherwise they keep the closed objects until openFile replaces them.
	 */
	public final void closeFile() {
		boolean isFileClosed = false;

		try {
			// Close the buffered writer if it exists
			if (bufferWriter != null) {
				bufferWriter.close();
			}

			// Close the stream writer if it exists
			if (streamWriter != null) {
				streamWriter.close();
			}

			// Close the file output stream if it exists
			if (fileStream != null) {
				fileStream.close();
			}

			// All streams were closed without exceptions
			isFileClosed = true;

		} catch (Exception e) {
			e.printStackTrace();
			fileStream = null;
			streamWriter = null;
			bufferWriter = null;
		}

		debug("d", "closeFile: ret=" + isFileClosed);
	}

	/**
	 * Clears ready, closes the chain only if all three parts are open, reopens logFile for
	 * appending and sets ready again; logFile must be non-null here.
	 */
	public final void handleDayChange() {
		ready.set(false);

		// Check if resources are open
		boolean areResourcesOpen = fileStream != null && streamWriter != null && bufferWriter != null;
		Log.d("d", "handle_day_change: is file opened=" + areResourcesOpen);

		if (areResourcesOpen) {
			closeFile();
		}

		// Attempt to open the file
		openFile(logFile.getPath());
		ready.set(true);

	}

	public void init(Logger2 logger, Context context, String prefix) {
		if (context == null) {
			Log.w("d", "init: WARN: Context is null!");
			return;
		}

		File cacheDir = context.getCacheDir();
		File logsDir = new File(cacheDir.getAbsolutePath() + "/logs");
		if (!logsDir.exists()) {
			logsDir.mkdir();
		}

		logger.logDirectory = new File(String.format("%s/", logsDir)).getAbsolutePath();
		File[] existingFiles = new File(logger.logDirectory).listFiles();
		ArrayList fileNames = new ArrayList();
		if (existingFiles != null) {
			for (File existingFile : existingFiles) {
				fileNames.add(existingFile.getName());
			}
		}

		logger.fileNamePrefix = prefix;
		logger.currentDate = buildLogFileSuffix();
		logger.logFilePath = logger.logDirectory + "/" + logger.fileNamePrefix + buildLogFileSuffix();
		logger.packageName = context.getPackageName();
		logger.logFile = new File(logger.logFilePath);
		if (!logger.logFile.exists()) {
			try {
				if (!logger.logFile.createNewFile()) {
					throw new IOException("Cannot create file!");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.stopLogging = true;
			}
		}

		// Runs on this, not on logger; getInstance passes the same object, so it opens the file
		// just set up.
		handleDayChange();
		logger.compressLogs(false);

		// 0 is PackageManager.PERMISSION_GRANTED; without the grant below API 33 file output
		// stops, while listeners still receive entries from the level methods.
		if (Build.VERSION.SDK_INT < 33
				&& context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			logger.stopLogging = true;
		}

		ready.set(true);
	}

	public final void notifyListeners(int level, String tag, String message) {
		// Every value must be a MycoLogger; any other EventLogger type throws ClassCastException
		// here.
		for (EventLogger listener : (Collection<EventLogger>) listeners.values()) {
			MycoLogger forwarder = (MycoLogger) listener;
			if (!forwarder.initialized) {
				continue;
			}

			LogEntry entry = new LogEntry();
			entry.tag = tag;
			entry.message = message;
			entry.level = level;
			forwarder.pendingEntries.add(entry);

			// Wakes threads waiting on the shared MycoLogger lock so they pick up the queued
			// entry.
			Object lock = MycoLogger.lock;
			synchronized (lock) {
				try {
					lock.notifyAll();
				} catch (Exception e) {
					// Ignore exception
				}
			}
		}
	}

	/**
	 * Opens filename for appending through a FileOutputStream, OutputStreamWriter and
	 * BufferedWriter; on failure all three fields become null, so writeLogToFile only warns.
	 */
	public final void openFile(String filename) {

		boolean isSuccess = false;

		try {
			fileStream = new FileOutputStream(filename, true); // true to append
			streamWriter = new OutputStreamWriter(fileStream);
			bufferWriter = new BufferedWriter(streamWriter);

			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			fileStream = null;
			streamWriter = null;
			bufferWriter = null;
		}

		// When reached from handleDayChange, ready is false, so this debug call's own writeToFile
		// returns early instead of writing into the file being opened.
		debug("d", "openFile: filename=" + filename + ", is_append=true" + ", ret=" + isSuccess);
	}

	/**
	 * With true, hands this logger to a TaskRunner with code 2 on a new thread; with false,
	 * archives on the caller's thread, and only exceptions on the caller's thread are caught here.
	 */
	public final void compressLogs(boolean runSeparateThread) {
		try {
			if (runSeparateThread) {
				new Thread(new TaskRunner(2, this)).start();
			} else {
				// Run in the current thread
				archiveLogFiles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mode message goes out before the flag changes when stopping and after it changes when
	 * resuming, so the flag is false at that moment in both cases.
	 */
	public final void setStopLoggingIntoFile(boolean stopLogging) {
		if (stopLogging) {
			ViewUtils.logWithFlag("setStopLoggingIntoFile: mode=", "d", stopLogging);
		}
		this.stopLogging = stopLogging;

		if (!stopLogging) {
			ViewUtils.logWithFlag("setStopLoggingIntoFile: mode=", "d", stopLogging);
		}

	}

	/**
	 * Writes one entry plus a line break and flushes each time so the line reaches the file at
	 * once; filename serves only to reopen after a failure, and the failed entry is not retried.
	 */
	public final void writeLogToFile(String filename, String logEntry) {
		try {
			if (bufferWriter != null) {
				bufferWriter.write(logEntry);
				bufferWriter.newLine();
				bufferWriter.flush();
			} else {
				Log.w("d", "writeLogToFile: WARN: bufferWriter is null!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeFile();
			openFile(filename);
		}
	}

	public final synchronized void writeToFile(String logLevel, String TAG, String message) {
		if (!ready.get()) {
			Log.w("d", "writeToFile: WARN: cannot log to file!" + " Logger setup still not completed!");
			return;
		}

		// Case-insensitive compare of suffix strings; a mismatch means the calendar day changed
		// since the last write, so the path is rebuilt and the writer reopened.
		if (!currentDate.equalsIgnoreCase(buildLogFileSuffix())) {
			currentDate = buildLogFileSuffix();
			String filePath = logDirectory;
			String fileName = fileNamePrefix + buildLogFileSuffix();
			this.logFilePath = filePath + "/" + fileName;
			this.logFile = new File(logFilePath);
			handleDayChange();
		}

		boolean isNewFileCreated = false;

		// Only when the file is missing at this point is it created; a file created here starts
		// background archiving and receives the device header before its first entry.
		if (!logFile.exists()) {
			try {
				isNewFileCreated = logFile.createNewFile();
				if (isNewFileCreated) {
					compressLogs(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!stopLogging && logFile != null) {
            /*** DATE/TIME STAMP ***/
			long DateTimeNow = (System.currentTimeMillis() / 1000) * 1000;
			Date date = new Date(DateTimeNow);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
			sdf.setTimeZone(TimeZone.getDefault());
			String date_time_stamp = sdf.format(date);

			int processId = 0;
			long threadId = 0;
			try {
				processId = android.os.Process.myPid();
				threadId = Thread.currentThread().getId();
			} catch (Exception ex) {
				threadId = 0;
			}

			Locale locale = Locale.getDefault();

			// Produces "<yyyy-MM-dd HH:mm:ss> <pid>-<tid>/<package> <level>/<tag>: <message>",
			// where level is the caller's one-letter code such as D or E.
			String theLogEntry = String.format(locale,
					"%s %d-%d/%s %s/%s: %s",
					date_time_stamp, processId, threadId,
					packageName, logLevel, TAG, message);

			if (isNewFileCreated) {
				writeLogToFile(logFile.getPath(), getDeviceInfo());
			}

			writeLogToFile(logFile.getPath(), theLogEntry);
		}
	}
}
