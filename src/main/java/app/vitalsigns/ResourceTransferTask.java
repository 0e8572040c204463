/*
 * Runnable whose role is chosen by mode. Modes 0 and 1 forward an edited or a deleted actual
 * dataset, with its ServerError, to the vitals module's current activity, and do nothing if none
 * is attached. Any other mode uploads a file through the ResourceModule. It reads the file in 8
 * KiB pieces, Base64-encodes each piece into an upload message sent over the DGMService, and posts
 * progress and completion runnables to the main thread. An upload error is logged and ends the
 * loop; the stream is then closed and the elapsed time logged.
 */
package app.vitalsigns;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.archive.Logger2;
import app.error.ServerError;
import app.media.ImageItem;
import app.media.NotifyTask;
import app.media.WidgetConfig;
import app.messages.FileTransferMessage;
import app.modules2.ModuleBase;
import app.ui.util.DispatchRunnable;

import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.File;
import java.io.FileInputStream;

public final class ResourceTransferTask implements Runnable {
    public final int mode;
    public final ModuleBase module;
    /**
     * Holds the dataset text in modes 0 and 1, and the File to upload in the upload mode.
     */
    public final Object file;
    public final String transferName;
    public final String fileName;
    /**
     * A ServerError in modes 0 and 1 and the ImageItem in the upload mode; run casts it to match.
     */
    public final Object callback;

    /**
     * Used for the dataset callbacks: mode 0 reports an edit and mode 1 a deletion.
     */
    public ResourceTransferTask(VSModule vsModule, String transferName, String fileName, String data, ServerError serverError, int mode) {
        this.mode = mode;
        this.module = vsModule;
        this.transferName = transferName;
        this.fileName = fileName;
        this.file = data;
        this.callback = serverError;
    }

    @Override
    public final void run() {
        Object callback = this.callback;
        String fileName = this.fileName;
        String transferName = this.transferName;
        ModuleBase moduleBase = this.module;
        Object fileObject = this.file;
        switch (this.mode) {
            case 0: {
                // The activity is read when the task runs, so a result that arrives after the
                // activity is gone is dropped.
                VSActivity vsActivity = ((VSModule) moduleBase).activity;
                if (vsActivity != null) {
                    vsActivity.onVSActualDatasetEdited(transferName, fileName, (String) fileObject, (ServerError) callback);
                }
                return;
            }
            case 1: {
                VSActivity vsActivity = ((VSModule) moduleBase).activity;
                if (vsActivity != null) {
                    vsActivity.onVSActualDatasetDeleted(transferName, fileName, (String) fileObject, (ServerError) callback);
                }
                return;
            }
            default: {
                File file = (File) fileObject;
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    Logger2.info("ResourceModule", "Transfer started");
                    FileInputStream inputStream = null;
                    try {
                        // Bound to the main looper, so the progress and completion runnables run
                        // on the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        inputStream = new FileInputStream(file);
                        long length = file.length();
                        // number of 8 KiB chunks, rounded up
                        int chunkCount = (int) (length / 8192L);
                        // For example, 20000 bytes gives 20000 / 8192 = 2 with 3616 left over, so
                        // 3 chunks; an empty file gives 0.
                        if (length % 8192L != 0L) {
                            chunkCount++;
                        }
                        byte[] buffer = new byte[8192];
                        // Starts at 0 rather than -1, so the first pass reads from the file
                        // instead of finishing.
                        int read = 0;
                        int chunkIndex = 0;
                        // For an empty file the first read returns -1 and no chunk is sent. The
                        // next pass then reaches the end-of-stream branch, so the division by
                        // chunkCount never runs.
                        while (true) {
                            ResourceModule resourceModule = (ResourceModule) moduleBase;
                            // End of stream was seen on the previous pass. Completion is posted
                            // only when a dataset fragment listens and no transfers are pending.
                            if (read == -1) {
                                if (resourceModule.datasetFragment != null && resourceModule.getUploadQueueSize() == 0) {
                                    // Reset to -1 so the next transfer's first progress value, 0,
                                    // differs from it and gets posted.
                                    resourceModule.pendingIndex = -1;
                                    handler.post(new DispatchRunnable(2, this));
                                }
                                break;
                            }
                            // The last pass gets -1 here, sends nothing, and loops back to the
                            // end-of-stream check.
                            read = inputStream.read(buffer, 0, 8192);
                            if (read != -1) {
                                WidgetConfig widgetConfig = new WidgetConfig(0);
                                widgetConfig.backgroundColorDark = transferName;
                                widgetConfig.backgroundColorLight = fileName;
                                widgetConfig.width = chunkCount;
                                widgetConfig.height = chunkIndex;
                                // Flag 2 is Base64.NO_WRAP, so the output has no line breaks; only
                                // the bytes read are encoded, which matters for a short final
                                // chunk.
                                widgetConfig.dataSource = Base64.encodeToString(buffer, 0, read, 2);
                                FileTransferMessage message = ResourceModule.createUploadMessage(resourceModule, widgetConfig);
                                // A false return aborts the upload: the exception skips the rest
                                // of the loop and lands in the catch below.
                                if (!((DGMService) resourceModule.serviceHolder.holder).sendMessage(message.buildXml())) {
                                    throw new Exception("cannot send message");
                                }
                                // Stamped once for every chunk that was sent successfully.
                                resourceModule.uploadHelper.stampLastCheck((ImageItem) callback);
                                Logger2.info("ResourceModule", String.format("Transferring chunk: %d", Integer.valueOf(chunkIndex)));
                                chunkIndex++;
                                if (resourceModule.datasetFragment != null) {
                                    // Uses the index from before the increment, so 3 chunks give
                                    // 0, 33 and 66. The value 100 never comes from here;
                                    // completion is the separate post above.
                                    int progress = widgetConfig.height * 100 / widgetConfig.width;
                                    // Posts only when the whole-number percentage changes, so runs
                                    // of small chunks do not flood the main thread.
                                    if (resourceModule.pendingIndex != progress) {
                                        resourceModule.pendingIndex = progress;
                                        handler.post(new NotifyTask(progress, 0, this));
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // The error is only logged and not rethrown, so "Transfer ended" is still
                        // logged afterwards.
                        Logger2.error("ResourceModule", "Transfer error: " + ex.getMessage());
                    } finally {
                        if (inputStream != null) {
                            // close() can throw; that exception goes to the outer catch, which
                            // skips the end and timing logs.
                            inputStream.close();
                        }
                    }
                    Logger2.info("ResourceModule", "Transfer ended");
                    Logger2.info("ResourceModule", String.format("Transfer took: %d", Long.valueOf(System.currentTimeMillis() - currentTimeMillis)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Upload constructor: it always sets mode 2, which run handles in its default branch.
     */
    public ResourceTransferTask(ResourceModule resourceModule, File file, String transferName, String fileName, ImageItem imageItem) {
        this.mode = 2;
        this.module = resourceModule;
        this.file = file;
        this.transferName = transferName;
        this.fileName = fileName;
        this.callback = imageItem;
    }
}
