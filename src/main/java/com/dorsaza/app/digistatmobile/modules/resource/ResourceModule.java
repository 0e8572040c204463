/*
 * Queues and drives three kinds of server file transfers: resource fetches for attachments, file
 * uploads, and chunked downloads of files or thumbnails. Each queue is worked head first: adding
 * to an empty queue starts a transfer at once, and when receive gets a response that matches the
 * head, it removes the head, reports to that item's listener and starts the next item. Uploads
 * hand the file to a ResourceTransferTask on a new thread and keep the progress fields of an
 * attached DatasetBaseFragment up to date. Downloads send an XML request and append each Base64
 * chunk to the item's file until the final sequence number arrives. reset fails everything pending
 * with a cancellation ErrorInfo of code 100.
 */
package com.dorsaza.app.digistatmobile.modules.resource;

import app.collections.ViewUtils;

import app.media.AttachmentItem;
import app.media.DriverInfo;
import app.media.ImageItem;
import app.media.LoadListener;
import app.media.ThumbnailItem;
import app.media.WidgetConfig;

import app.vitalsigns.dataset.DatasetBaseFragment;
import app.vitalsigns.dataset.HiddenResetTask;

import app.messages.DataMessage;
import app.messages.FileInfoRequest;
import app.messages.FileRequest;
import app.messages.FileTransferMessage;
import app.messages.ModuleHeader;

import app.analytics.recorder.EventRecorder;
import app.analytics.recorder.Recorder;

import app.modules2.ModuleBase;

import app.tracking.EventType;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.archive.Logger2;

import resource.LoginScreenHolder;
import resource.ResourceManager;

import app.vitalsigns.ResourceTransferTask;

import xml.ParsedMessage;

import dalrenex.NotchHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.commonlib.analytics.model.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ResourceModule extends ModuleBase {
    public static final int DEFAULT_STATE = 0;
    /**
     * AttachmentItem requests for GetResource_RQ; the head is the one whose response the next
     * ModuleHeader answers.
     */
    public final ArrayList attachmentQueue;
    /**
     * ImageItem uploads in order; index 0 is the upload in progress and the one an Upload_RS or
     * UploadLogFile_RS reply is matched against.
     */
    public final ArrayList uploadQueue;
    /**
     * ThumbnailItem downloads; the head receives every incoming chunk, whether it is a full file
     * (Download_RQ) or a thumbnail (GetThumbnail_RQ).
     */
    public final ArrayList thumbnailQueue;
    /**
     * Optional progress target; while it is null, uploads run without any progress bookkeeping.
     */
    public DatasetBaseFragment datasetFragment;
    public int pendingIndex;
    /**
     * Status-check helpers for the current download and upload; updateUpload compares elapsed
     * milliseconds with uploadHelper.timeout.
     */
    public final NotchHelper downloadHelper;
    public final NotchHelper uploadHelper;

    /**
     * Chooses the request command from the extension held in backgroundColorDark, compared
     * case-insensitively: "LOG" or "zip" gives UploadLogFile_RQ, "jpg" gives Upload_RQ. Both
     * replies are parsed into a DataMessage, so receive treats them the same way.
     */
    public static FileTransferMessage createUploadMessage(final ResourceModule resourceModule,   WidgetConfig imageItem) {
        FileTransferMessage uploadRequest;
        if (imageItem.backgroundColorDark.equalsIgnoreCase("zip")
                || imageItem.backgroundColorDark.equalsIgnoreCase("log")) {
            uploadRequest = new FileTransferMessage(imageItem);
            uploadRequest.command = "UploadLogFile_RQ";
        } else {
            uploadRequest = new FileTransferMessage(imageItem);
            uploadRequest.command = "Upload_RQ";
        }
        return uploadRequest;
    }

    public ResourceModule() {
        this.attachmentQueue = new ArrayList<>();
        this.uploadQueue = new ArrayList<>();
        this.thumbnailQueue = new ArrayList<>();
        this.datasetFragment = null;
        this.pendingIndex = -1;
        this.downloadHelper = new NotchHelper(1);
        this.uploadHelper = new NotchHelper(1);
        NotchHelper downloadHelper = this.downloadHelper;
        // Both limits are in milliseconds, because updateUpload measures elapsed time with
        // System.currentTimeMillis; 5000 therefore allows five seconds between updates.
        downloadHelper.timeout = 5000;
        NotchHelper uploadHelper = this.uploadHelper;
        uploadHelper.timeout = 5000;
    }

    @Override
    public final synchronized void reset() {
        super.reset();
        // Each item gets the same ErrorInfo with the localized "transfer cancelled" text and code
        // 100 through its own callback type before its queue is cleared; items without a listener
        // are still dropped.
        Iterator<ImageItem> iterator = this.uploadQueue.iterator();

        while (iterator.hasNext()) {
            ImageItem imageItem = iterator.next();
            if (imageItem.listener != null) {
                imageItem.listener.onLoaded(imageItem, new ErrorInfo(((DGMService) this.serviceHolder.holder)
                        .getString(R.string.CommonErrorTransferCancelled), 100));
            }
        }

        this.uploadQueue.clear();
        Iterator<ThumbnailItem> iterator2 = this.thumbnailQueue.iterator();

        while (iterator2.hasNext()) {
            ThumbnailItem thumbnailItem = iterator2.next();
            if (thumbnailItem.listener != null) {
                thumbnailItem.listener.onResult(new ErrorInfo(((DGMService) this.serviceHolder.holder)
                        .getString(R.string.CommonErrorTransferCancelled), 100));
            }
        }

        this.thumbnailQueue.clear();
        Iterator iterator3 = this.attachmentQueue.iterator();

        while (iterator3.hasNext()) {
            AttachmentItem attachmentItem = (AttachmentItem) iterator3.next();
            if (attachmentItem.attachment != null) {
                attachmentItem.attachment.saveAndShowImage(null, new ErrorInfo(((DGMService) this.serviceHolder.holder)
                        .getString(R.string.CommonErrorTransferCancelled), 100));
            }
        }

        this.attachmentQueue.clear();
        // The helpers are reset only after all three queues are empty.
        this.downloadHelper.reset();
        this.uploadHelper.reset();
    }

    /**
     * Only the request that makes the queue non-empty starts at once. Example: adding A and then B
     * sends the request for A only; B waits until receive finishes A and calls
     * downloadResourceToFile for the new head.
     */
    public final synchronized void addResourceDownloadRequest(ThumbnailItem thumbnailItem) {
        Logger2.verbose("ResourceModule", "addResourceDownloadRequest: req=" + thumbnailItem);
        this.thumbnailQueue.add(thumbnailItem);
        if (this.thumbnailQueue.size() == 1) {
            downloadResourceToFile(thumbnailItem);
        }
    }

    /**
     * Adds to the queue, updates batch progress, and starts the transfer only when this item is
     * alone in the queue; later items are started from receive or updateUpload.
     */
    public final void enqueueUpload(ImageItem imageItem) {
        this.uploadQueue.add(imageItem);
        int size = this.uploadQueue.size();

        if (this.datasetFragment != null) {
            DatasetBaseFragment datasetBaseFragment = this.datasetFragment;
            Locale defaultLocale = Locale.getDefault();
            int currentUpload = datasetBaseFragment.totalUploads;
            int currentUpload2 = datasetBaseFragment.currentUpload;
            String.format(defaultLocale, "onQueueAdded: queueSize=%d, maxProgress=%d, currUploadID=%d", new Object[]{
                    Integer.valueOf(size),
                    Integer.valueOf(currentUpload),
                    Integer.valueOf(currentUpload2)
            });

            // A value of -1 marks that no batch is running, so the first item is shown as upload
            // number 1.
            if (datasetBaseFragment.currentUpload == -1) {
                datasetBaseFragment.currentUpload = 1;
            }
            // Total grows by one per enqueue during a batch. Example: from the idle state,
            // enqueueing two items gives totalUploads 1 and then 2, and a max progress of 100 and
            // then 200.
            int totalUploads = datasetBaseFragment.totalUploads;
            if (totalUploads == -1) {
                datasetBaseFragment.totalUploads = size;
            } else {
                datasetBaseFragment.totalUploads = totalUploads + 1;
            }
            datasetBaseFragment.queueSize = size;
            // A form without a score row has no progress view (see DispatchRunnable 7).
            if (datasetBaseFragment.progressView != null)
                datasetBaseFragment.progressView.setVisibility(0);
            // Each queued upload contributes 100 progress units
            datasetBaseFragment.progressBar.setMaxProgress(datasetBaseFragment.totalUploads * 100);
        }

        if (size == 1) {
            startUpload(imageItem);
        }
    }

    public final void downloadResourceToFile(ThumbnailItem thumbnailItem) {
        Logger2.verbose("ResourceModule", "downloadResourceToFile: req=" + thumbnailItem);
        // Thumbnails use GetThumbnail_RQ, whose reply is parsed as a FileInfoRequest. Full files
        // use Download_RQ with a UTC timestamp in seconds, and the reply is parsed as a
        // FileRequest.
        if (thumbnailItem.thumb) {
            ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Resource</SourceModule><DestinationModule>FileManager</DestinationModule><Command>GetThumbnail_RQ</Command><Body><Download><ID>"
                    + thumbnailItem.id + "</ID><App>" + thumbnailItem.label + "</App></Download></Body></MobileMessage>");
        } else {
            final String id = thumbnailItem.id;
            final String label = thumbnailItem.label;
            final DGMService dgmService = (DGMService) this.serviceHolder.holder;
            dgmService.sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Resource</SourceModule><DestinationModule>FileManager</DestinationModule><Command>Download_RQ</Command><UTCTimestamp>"
                    + String.valueOf(System.currentTimeMillis() / 1000L)
                    + "</UTCTimestamp><Body>    <Download>        <ID>" + id + "</ID>        <App>" + label
                    + "</App>    </Download></Body></MobileMessage>");
            // Tracking is keyed by the resource ID; receive stops it with the same ID once the
            // last Download_RS chunk has been written.
            final Event withTag = new Event<>(EventType.RESOURCE).addTag("EVENT", "DOWNLOAD").addTag("TARGET", label);
            final Recorder instance2 = (Recorder) EventRecorder.instance.get();
            instance2.startTracking(id, null, withTag);
        }
        // The download helper is reset and re-armed for this item on every request, including
        // restarts from receive.
        this.downloadHelper.reset();
        this.downloadHelper.runStatusCheck(thumbnailItem, this);
    }

    public final synchronized int getUploadQueueSize() {
        return this.uploadQueue.size();
    }

    /**
     * Acts only when the item is the head of the queue; for any other item, or one no longer
     * queued (index -1), nothing happens.
     */
    public final synchronized void updateUpload(ImageItem imageItem) {
        Logger2.verbose("ResourceModule", "updateUpload");
        int indexOf = this.uploadQueue.indexOf(imageItem);
        if (indexOf == 0) {
            // Example: lastUpdated 10000 and now 16000 give 6000, which is more than 5000, so the
            // upload is dropped and cancelled. A gap of 3000 only re-arms the status check.
            long timeDiff = System.currentTimeMillis() - imageItem.lastUpdated;
            if (timeDiff > this.uploadHelper.timeout) {
                Logger2.warn("ResourceModule", String.format(Locale.getDefault(), "updateUpload: timeout detected! t=%d, limit=%d", new Object[]{
                        Long.valueOf(timeDiff),
                        Integer.valueOf(this.uploadHelper.timeout)
                }));
                this.uploadQueue.remove(indexOf);
                imageItem.listener.onCancel();

                // The next upload is started only while its lastUpdated is still 0.
                if (this.uploadQueue.size() > 0) {
                    ImageItem imageItem2 = (ImageItem) this.uploadQueue.get(0);
                    if (imageItem2.lastUpdated == 0) {
                        startUpload(imageItem2);
                        return;
                    }
                }
            } else {
                this.uploadHelper.runStatusCheck(imageItem, this);
            }
        }
    }

    /**
     * The helper is armed before the transfer thread starts. Tracking is keyed by title, and
     * receive stops it with that title and also matches the reply's FileID against it.
     */
    public final void startUpload(ImageItem imageItem) {
        this.uploadHelper.reset();
        this.uploadHelper.runStatusCheck(imageItem, this);
        final String subtitle = imageItem.subtitle;
        final String title = imageItem.title;
        final File file = new File(imageItem.path);
        final Event withTag = new Event<>(EventType.RESOURCE).addTag("EVENT", "UPLOAD").addTag("TARGET", "");
        final Recorder instance2 = (Recorder) EventRecorder.instance.get();
        instance2.startTracking(title, null, withTag);
        // The file transfer itself runs on a background thread
        new Thread(new ResourceTransferTask(this, file, subtitle, title, imageItem)).start();
    }

    @Override
    public final boolean receive(ParsedMessage parsedMessage) {
        if (parsedMessage instanceof ModuleHeader) {
            final ModuleHeader commandResponse = (ModuleHeader) parsedMessage;

            // A GetResource_RS reply belongs to the head attachment. The parser puts the ID text
            // in source and the Resource text in destination, and these are passed on as driverId
            // and driverName.
            AttachmentItem attachmentItem = (AttachmentItem) this.attachmentQueue.get(0);
            this.attachmentQueue.remove(0);
            if (commandResponse.isSuccess()) {
                DriverInfo driverInfo = new DriverInfo(0);
                driverInfo.driverId = commandResponse.source;
                driverInfo.driverName = commandResponse.destination;
                attachmentItem.attachment.saveAndShowImage(driverInfo, null);
            } else {
                attachmentItem.attachment.saveAndShowImage(null, new ServerError(commandResponse.errorCode,
                        commandResponse.errorMessage));
            }

            // Drains the rest of the queue: resources already present in the app's file directory
            // are decoded and shown at once, while the first missing one is requested and ends the
            // loop, so only one GetResource_RQ is outstanding at a time.
            while (this.attachmentQueue.size() > 0) {
                AttachmentItem attachmentItem2 = (AttachmentItem) this.attachmentQueue.get(0);
                if (!((DGMService) this.serviceHolder.holder)
                        .getFileStreamPath(attachmentItem2.caption).exists()) {
                    ((DGMService) this.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>Resource</SourceModule><DestinationModule>SystemOptionManager</DestinationModule><Command>GetResource_RQ</Command><Body><ID>"
                            + attachmentItem2.caption + "</ID></Body></MobileMessage>");
                    break;
                } else {
                    // The resource is already cached: show it and move on to the next request
                    this.attachmentQueue.remove(0);
                    LoginScreenHolder loginScreen = (LoginScreenHolder) attachmentItem2.attachment.first;
                    if (loginScreen != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(((ResourceManager) attachmentItem2.attachment.second)
                                .getResourcePath(attachmentItem2.caption));
                        ((LoginActivityBase) loginScreen).setLogoBitmap(bitmap, null);
                    }
                }
            }
            return true;
        } else if (parsedMessage instanceof DataMessage) {
            DataMessage dataMessage = (DataMessage) parsedMessage;

            // A reply that arrives after reset or after a timeout has emptied the queue is logged
            // and ignored.
            if (this.uploadQueue.size() == 0) {
                ViewUtils.logMessage("onCommandReceived:: empty queue, received discarded data: ", dataMessage.data, "ResourceModule");
                return true;
            }

            ImageItem imageItem = (ImageItem) this.uploadQueue.get(0);
            // On a mismatch the head is restarted only while its lastUpdated is still 0; otherwise
            // the reply is ignored and the head keeps waiting.
            if (!imageItem.title.equals(dataMessage.data)) {
                Logger2.error("ResourceModule", "onCommandReceived:: received data is not the first in queue: " + dataMessage.data + " instead of " + imageItem.title);
                if (imageItem.lastUpdated == 0) {
                    startUpload(imageItem);
                    return true;
                }
            } else {
                // The reply matches the head, so its time is stamped, it is removed and the batch
                // counters move on.
                this.uploadHelper.stampLastCheck(imageItem);
                this.uploadQueue.remove(0);

                int size = this.uploadQueue.size();
                if (this.datasetFragment != null) {
                    String.format(Locale.getDefault(), "onQueueRemoved: queueSize=%d", new Object[]{
                            Integer.valueOf(size)
                    });

                    this.datasetFragment.queueSize = size;
                    // currentUpload advances only while uploads remain. Example: in a batch of 3,
                    // the first reply leaves size 2 and currentUpload goes from 1 to 2, while the
                    // last reply leaves it unchanged.
                    if (size > 0) {
                        this.datasetFragment.currentUpload += 1;
                    }

                    // The view reset is posted to the main looper so that it runs on the main
                    // thread, whatever thread called receive.
                    new Handler(Looper.getMainLooper()).post(new HiddenResetTask(this.datasetFragment, 0));
                }

                // The item's own listener and the module listener, when one is set, get the same
                // result: null on success, or a ServerError with the server's code and message.
                if (dataMessage.isSuccess()) {
                    imageItem.listener.onLoaded(imageItem, null);
                    if (hasListener()) {
                        ((LoadListener) this.listener).onLoaded(imageItem, null);
                    }
                } else {
                    imageItem.listener.onLoaded(imageItem, new ServerError(dataMessage.errorCode, dataMessage.errorMessage));
                    if (hasListener()) {
                        ((LoadListener) this.listener).onLoaded(imageItem, new ServerError(dataMessage.errorCode, dataMessage.errorMessage));
                    }
                }

                EventRecorder.stopTrackingFor(imageItem.title, null);

                if (this.uploadQueue.size() > 0) {
                    startUpload((ImageItem) this.uploadQueue.get(0));
                    return true;
                }
            }
            return true;
        } else if (parsedMessage instanceof FileRequest) {
            final FileRequest downloadResponse;
            final ThumbnailItem callbackFields;
            downloadResponse = (FileRequest) parsedMessage;

            // A failure with a single queued item fails that item straight away. With more items
            // queued, the reply goes on to the FileID check below, which fails the head only when
            // the IDs match.
            if (!downloadResponse.isSuccess()) {
                Logger2.warn("ResourceModule", String.format(Locale.getDefault(), "onCommandReceived:: WARN: Download (queue size: %d) request failed: result=%s", Integer.valueOf(this.thumbnailQueue.size()), downloadResponse));
                if (this.thumbnailQueue.size() == 1) {
                    ThumbnailItem failedItem = (ThumbnailItem) this.thumbnailQueue.get(0);
                    this.thumbnailQueue.remove(0);
                    failedItem.listener.onResult(new ServerError(downloadResponse.errorCode, downloadResponse.errorMessage));
                    this.downloadHelper.reset();
                    return true;
                }
            }

            final WidgetConfig fileChunk = downloadResponse.file;
            if (this.thumbnailQueue.size() == 0) {
                ViewUtils.logMessage("onCommandReceived:: empty queue, received discarded data: ", fileChunk.backgroundColorLight, "ResourceModule");
                return true;
            }

            callbackFields = (ThumbnailItem) this.thumbnailQueue.get(0);
            // The chunk's FileID (backgroundColorLight) must equal the head's id; on a mismatch
            // the request is resent only while the head's lastUpdated is still 0.
            if (!callbackFields.id.equals(fileChunk.backgroundColorLight)) {
                Logger2.error("ResourceModule", "onCommandReceived:: received data is not the first in queue: " + fileChunk.backgroundColorLight + " instead of " + callbackFields.id);
                if (callbackFields.lastUpdated == 0L) {
                    downloadResourceToFile(callbackFields);
                    return true;
                }
            } else {
                if (!downloadResponse.isSuccess()) {
                    this.thumbnailQueue.remove(0);
                    callbackFields.listener.onResult(new ServerError(downloadResponse.errorCode, downloadResponse.errorMessage));

                    if (this.thumbnailQueue.size() > 0) {
                        downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                        return true;
                    }
                } else {
                    try {
                        // The file is opened in append mode, so each chunk is added after the
                        // previous ones. It is created along with its parent directories on the
                        // first chunk, and a file that already exists beforehand is appended to,
                        // not replaced.
                        final File path2 = new File(callbackFields.file);
                        if (!path2.exists()) {
                            path2.getParentFile().mkdirs();
                            path2.createNewFile();
                        }
                        final FileOutputStream fileOutputStream = new FileOutputStream(path2, true);
                        try {
                            // Flag 2 is Base64.NO_WRAP, which matches Frame text that has no line
                            // breaks.
                            fileOutputStream.write(Base64.decode((String) fileChunk.dataSource, 2));
                        } finally {
                            fileOutputStream.close();
                        }
                        this.downloadHelper.stampLastCheck(callbackFields);
                    } catch (Exception ex) {
                        // Any write or decode error fails the head with the exception message and
                        // code 100, then moves on to the next download.
                        this.thumbnailQueue.remove(0);
                        callbackFields.listener.onResult(new ErrorInfo(ex.getMessage(), 100));
                        if (this.thumbnailQueue.size() > 0) {
                            downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                        }
                        return true;
                    }
                    // The last chunk completes the download
                    if (fileChunk.height + 1 == fileChunk.width) {
                        EventRecorder.stopTrackingFor(callbackFields.id, null);

                        this.thumbnailQueue.remove(0);
                        callbackFields.listener.onResult(null);
                        if (this.thumbnailQueue.size() > 0) {
                            downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                            return true;
                        }
                    }
                }
            }
            return true;
        } else if (parsedMessage instanceof FileInfoRequest) {
            // Thumbnail chunks are written to the head without comparing FileID, and without
            // stamping the helper or creating parent directories.
            ThumbnailItem thumbnailItem = (ThumbnailItem) this.thumbnailQueue.get(0);
            FileInfoRequest downloadResponse2 = (FileInfoRequest) parsedMessage;
            if (!downloadResponse2.isSuccess()) {
                this.thumbnailQueue.remove(0);
                thumbnailItem.listener.onResult(new ServerError(downloadResponse2.errorCode, downloadResponse2.errorMessage));
                if (this.thumbnailQueue.size() > 0) {
                    downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                    return true;
                }
            } else {
                try {
                    File path = new File(thumbnailItem.file);
                    if (!path.exists()) {
                        path.createNewFile();
                    }
                    FileOutputStream outputStream = new FileOutputStream(path, true);
                    try {
                        outputStream.write(Base64.decode((String) downloadResponse2.fileInfo.dataSource, 2));
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception ex2) {
                    Logger2.warn("ResourceModule", "onCommandReceived::GetThumbnailRS:: WARN: file: " + thumbnailItem.file + ", err=" + ex2.getMessage());
                    ex2.printStackTrace();

                    this.thumbnailQueue.remove(0);
                    thumbnailItem.listener.onResult(new ErrorInfo(ex2.getMessage(), 100));
                    if (this.thumbnailQueue.size() > 0) {
                        downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                    }
                    return true;
                }
                // Uses the same last-chunk test as Download_RS: the chunk with Sequence equal to
                // Total - 1 finishes the thumbnail and hands off to the next queued item.
                if (downloadResponse2.fileInfo.height + 1 == downloadResponse2.fileInfo.width) {
                    this.thumbnailQueue.remove(0);
                    thumbnailItem.listener.onResult(null);
                    if (this.thumbnailQueue.size() > 0) {
                        downloadResourceToFile((ThumbnailItem) this.thumbnailQueue.get(0));
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

}
