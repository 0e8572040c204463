/*
 * Runs ZipArchiver.createZip for one target name on an AsyncTask worker thread and reports to a
 * ConfirmCallback on the main thread: onConfirm on true, onError with a UMSError naming the file
 * on false. The owner is held weakly; because createZip is static, the call still runs if that
 * reference was cleared.
 */
package app.archive;

import app.dialog.ConfirmCallback;

import android.os.AsyncTask;

import com.dorsaza.commonlib.exception.UMSError;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ZipCreationTask extends AsyncTask<Void, Void, Boolean> {
	public final String fileName;
	public final ConfirmCallback callback;
	public final List files;
	public final WeakReference ownerRef;


	public ZipCreationTask(ZipArchiver owner, List files, String fileName, ConfirmCallback callback) {
		this.ownerRef = new WeakReference(owner);
		this.fileName = fileName;
		this.callback = callback;
		this.files = files;
	}

	@Override
	public Boolean doInBackground(Void[] params) {
		String str = this.fileName;
		Logger2.verbose("b", "AsyncZipTask::doInBackground: " + str);

		boolean creationResult = ((ZipArchiver) this.ownerRef.get()).createZip(str, files);
		return creationResult;
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		ConfirmCallback confirmCallback = this.callback;

		if (confirmCallback != null) {
			if (result) {
				confirmCallback.onConfirm();
			} else {
				confirmCallback.onError(new UMSError("Error while creating " + this.fileName));
			}
		}
	}

}
