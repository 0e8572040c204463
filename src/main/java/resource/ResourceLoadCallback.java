/*
 * Adapts a media load listener to a ResourceResultListener. A finished load reports the stored
 * info with the load's error and ignores the payload. A cancel reports an error built from a
 * string of the service that holds the manager, with code 100.
 */
package resource;

import app.error.ErrorInfo;
import app.media.ImageItem;
import app.media.LoadListener;

import com.dorsaza.app.digistatmobile.service.DGMService;

public final class ResourceLoadCallback implements LoadListener {
    public final ResourceResultListener listener;
    public final ResourceInfo info;
    public final ResourceManager manager;

    public ResourceLoadCallback(ResourceManager parent, ResourceResultListener listener, ResourceInfo info) {
        this.manager = parent;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public final void onLoaded(ImageItem payload, ErrorInfo error) {
        // A null listener makes a finished load a no-op.
        if (listener != null) {
            listener.onResult(info, error);
        }
    }

    @Override
    public final void onCancel() {
        // The manager's holder must be a DGMService, or this cast throws.
        DGMService service = (DGMService) manager.holder;
        String msg = service.getString(2131951895);
        ErrorInfo err = new ErrorInfo(msg, 100);
        listener.onResult(info, err);
    }
}
