/*
 * Keeps one shared manager that starts zip uploads through the service's resource manager. On
 * first creation it takes Logger2's log directory as its folder, which the path getters join with
 * a file name. uploadZip derives a base name from the task path and rejects a second upload while
 * the uploading flag is set. It then hands a ResourceInfo and a Bed callback object to
 * fetchResourceInfo, and Bed's onDownloadResult receives the result.
 */
package app.quareria.service;

import app.archive.Logger2;
import app.common.Bed;
import app.dialog.ConfirmCallback;
import app.dialog.ContextHolderBase;

import android.content.Context;

import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.exception.UMSError;

import java.util.concurrent.atomic.AtomicBoolean;

import resource.ResourceInfo;

public final class ZipUploadManager extends ContextHolderBase {

    public static ZipUploadManager instance;

    public static ZipUploadManager getInstance(DGMService service) {

        //create instance
        if (instance == null) {
            // The folder is read only on first creation, so a reused instance keeps the directory
            // it was created with.
            String logSubdir = Logger2.getInstance(service).logDirectory;
            instance = new ZipUploadManager(service);
            instance.instantiate(logSubdir);
        }

        //update context
        else if (instance.isContextGone()) {
            instance.attachContext(service);
        }

        return instance;
    }

    public ZipUploadManager(Context context) {
        super(context);
    }

    public String filename;
    public String singleNameFilename;
    public String folder;
    public AtomicBoolean uploading;
    public AtomicBoolean ready;

    private void instantiate(String folder) {

        filename = null;
        singleNameFilename = null;
        this.folder = null;

        uploading = new AtomicBoolean(false);
        ready = new AtomicBoolean(false);

        this.folder = folder;
    }

    /**
     * Throws until filename has been set; example: folder "logs" and filename "a.zip" give
     * "logs/a.zip".
     */
    public String getFilePath() {
        if (filename == null)
            throw new NullPointerException("must call updateFilename() at first!");

        return folder + "/" + filename;
    }

    public String getSingleNameFilePath() {
        if (singleNameFilename == null)
            throw new NullPointerException("must call updateSingleNameFilename() at first!");

        return folder + "/" + singleNameFilename;
    }

    public void uploadZip(DGMService service, String taskName, ConfirmCallback userCallback) {

        //validate filename opts
        String[] fileNameArr = taskName.split("/");
        // split never returns null, but a task name of just "/" yields an empty array and is
        // rejected here.
        if ((fileNameArr == null) || (fileNameArr.length < 1)) {
            userCallback.onError(new UMSError("invalid filename"));
            return;
        }
        String fileName = fileNameArr[fileNameArr.length-1];

        //trim extension
        if (fileName.contains(".")) {
            // Only the last extension is removed; example: "dir/report.v2.zip" gives the name
            // "report.v2".
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }

        //check that not already uploading...
        if (uploading.get()) {
            userCallback.onError(new UMSError("upload already running"));
            return;
        }

        //prevent multiple uploads
        uploading.set(true);

        ResourceInfo ri = new ResourceInfo(0);
        ri.name = fileName;
        ri.version = "zip";
        // The full task path goes into size while name holds the stripped base name.
        ri.size = taskName;

        service.getResourceManager().fetchResourceInfo(
                ri, new Bed(this, taskName, userCallback)::onDownloadResult);
    }
}
