/*
 * Turns resource requests into work items for the module registered as "Resource" in the
 * DGMService that the manager holds. Download and prefetch both queue a ThumbnailItem and differ
 * only in the thumb flag and the callback object; fetchResourceInfo queues an ImageItem.
 * loadBitmap decodes a locally stored file, or else queues an attachment and sends a
 * GetResource_RQ message. When the module is absent, each queuing path returns without calling the
 * listener. Every method casts the holder to DGMService.
 */
package resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.common.CallbackHandler;
import app.dgm.util.DgmDispatcher;
import app.dialog.ContextHolderBase;
import app.media.AttachmentItem;
import app.media.ImageItem;
import app.media.ThumbnailItem;
import app.ui.dispatch.TaskDispatcher;

import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.dorsaza.app.digistatmobile.service.DGMService;

import java.io.File;
import java.util.ArrayList;

public final class ResourceManager extends ContextHolderBase {
	public static final int DEFAULT_TYPE = 0;

	/** Downloads a resource from the server and notifies with the result. */
	public final void downloadFileResource(ResourceInfo info, ResourceDownloadListener listener) {
		Logger2.verbose("c", String.format("downloadFileResource: resource %s, listener: %s", info, listener));

		DGMService service = (DGMService) holder;
		ResourceModule module = (ResourceModule) service.moduleRegistry.getModule("Resource");
		if (module == null) {
			return;
		}

		ThumbnailItem item = new ThumbnailItem();
		// ResourceInfo fields map onto the item as name to id, size to file and md5 to label.
		item.id = info.name;
		item.file = info.size;
		item.label = info.md5;
		item.thumb = false;
		item.listener = new CallbackHandler(this, listener, 6, info);

		module.addResourceDownloadRequest(item);
	}

	/** Same download request as downloadFileResource, with the flag set. */
	public final void prefetchResource(ResourceInfo info, ResourceDownloadListener listener) {
		DGMService service = (DGMService) holder;
		ResourceModule module = (ResourceModule) service.moduleRegistry.getModule("Resource");
		if (module == null) {
			return;
		}

		ThumbnailItem item = new ThumbnailItem();
		item.id = info.name;
		item.file = info.size;
		item.label = info.md5;
		item.thumb = true;
		// Unlike downloadFileResource, the callback here is a TaskDispatcher, which is not given
		// this manager.
		item.listener = new TaskDispatcher(21, listener, info);

		module.addResourceDownloadRequest(item);
	}

	public final String getResourcePath(String id) {
		Context c = (DGMService) holder;
		// getFileStreamPath in loadBitmap resolves to this same file inside the app's private
		// files directory.
		return c.getFilesDir().getAbsolutePath() + "/" + id;
	}

	/** Loads a bitmap resource from local storage, or requests it from the server. */
	public final void loadBitmap(String resourceId, LoginActivityBase listener) {
		DGMService service = (DGMService) holder;
		File file = service.getFileStreamPath(resourceId);

		// A local copy is decoded and handed over at once; with a null listener the method returns
		// without decoding.
		if (file.exists()) {
			if (listener != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(getResourcePath(resourceId));
				LoginActivityBase activity = (LoginActivityBase) listener;
				// BitmapFactory.decodeFile gives null for an undecodable file, and that null is
				// passed on.
				activity.setLogoBitmap(bitmap, null);
			}
			return;
		}

		DGMService service1 = (DGMService) holder;
		ResourceModule module = (ResourceModule) service1.moduleRegistry.getModule("Resource");
		if (module == null) {
			return;
		}

		AttachmentItem attachment = new AttachmentItem();
		attachment.caption = resourceId;
		attachment.attachment = new DgmDispatcher(this, listener, 23, false);

		// Only the request that makes the shared queue one long sends a message; later requests
		// are only added to the queue.
		ArrayList<AttachmentItem> queue = module.attachmentQueue;
		queue.add(attachment);

		if (queue.size() != 1) {
			return; // Another download in progress
		}

		((DGMService) module.serviceHolder.holder).sendMessageAsync("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>" +
				"<SourceModule>Resource</SourceModule>" +
				"<DestinationModule>SystemOptionManager</DestinationModule>" +
				"<Command>GetResource_RQ</Command>" +
				"<Body><ID>" + attachment.caption + "</ID></Body></MobileMessage>");
	}

	/** Requests a resource by name, version and size. */
	public final void fetchResourceInfo(ResourceInfo info, ResourceResultListener listener) {
		DGMService service = (DGMService) holder;
		ResourceModule module = (ResourceModule) service.moduleRegistry.getModule("Resource");
		if (module == null) {
			return;
		}

		// name, version and size become title, subtitle and path; md5 is not sent.
		ImageItem item = new ImageItem();
		item.title = info.name;
		item.subtitle = info.version;
		item.path = info.size;
		item.listener = new ResourceLoadCallback(this, listener, info);

		module.enqueueUpload(item);
	}

	public ResourceManager(Object o) {
		super(o);
	}
}
