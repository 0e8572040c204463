/*
 * Packs a list of files into one zip archive, each entry named by the part after the last "/" of
 * its path and copied in 2048-byte chunks. createZip is static, so the lazy singleton from
 * getInstance holds no state, and archiveLogFiles resets instance to null after use. The result is
 * true on success and false when any step throws, with the stack trace printed.
 */
package app.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchiver {
	public static ZipArchiver instance = null;

	public static ZipArchiver getInstance() {
		if (instance == null) {
			instance = new ZipArchiver();
		}

		return instance;
	}

	public static boolean createZip(String zipName, List<File> fileList) {
		try {
			String zipOutputPath = zipName;

			BufferedInputStream inputStream = null;

			byte[] byteBuffer = new byte[2048];

			int bytesRead = 0;

			List<File> filesToCompress = fileList;
			FileOutputStream fileOutputStream = new FileOutputStream(zipOutputPath);
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
			try {

			for (File ff : filesToCompress) {
				String archiveEntryName = ff.toString();
				Logger2.verbose("b", "Adding: " + archiveEntryName);

				FileInputStream inputFileStream = new FileInputStream(archiveEntryName);
				inputStream = new BufferedInputStream(inputFileStream, 2048);
				try {

				zipOutputStream.putNextEntry(
						new ZipEntry(archiveEntryName.substring(archiveEntryName.lastIndexOf("/") + 1))
				);

				while ((bytesRead = inputStream.read(byteBuffer, 0, 2048)) != -1) {
					zipOutputStream.write(byteBuffer, 0, bytesRead);
				}

				} finally {
					// Closing in finally releases each input file even when copying it fails.
					inputStream.close();
				}
			}
			} finally {
				// Closing the zip stream finishes the archive, so the size logged below is read
				// only afterwards.
				zipOutputStream.close();
			}
			File zipArchive = new File(zipName);

			Logger2.verbose("b", String.format(Locale.getDefault(),
					"zip() generated %s, size: %d Kb",
					zipName, zipArchive.length() / 1024L)
			);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}
