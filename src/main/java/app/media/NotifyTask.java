package app.media;

import app.fennelia.ui.AlarmBannerFragment;
import app.collect.ui.CLDevicesFragment;
import app.vitalsigns.ResourceTransferTask;
import app.vitalsigns.dataset.DatasetBaseFragment;

import com.dorsaza.app.digistatmobile.modules.resource.ResourceModule;
import com.google.android.material.datepicker.PatientHeader;

/** Updates status for different kind of notifyable UI elements.
 */
public final class NotifyTask implements Runnable {

    public final int mode;
    public final Object owner;

    public final int value;

    public NotifyTask(int value, int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override public void run() {
        // The mode decides how the owner is cast, so the owner must match it. Mode 0 needs a
        // ResourceTransferTask whose module is a ResourceModule, mode 1 an AlarmBannerFragment and mode 2 a
        // CLDevicesFragment, and a mismatch throws ClassCastException.
        switch(mode) {
            case 0:
                DatasetBaseFragment fragment = ((ResourceModule) ((ResourceTransferTask) owner).module).datasetFragment;
                // With no dataset fragment attached, the value is dropped without notice.
                if (fragment != null) fragment.onUploadProgressChange(value); break;
            case 1: ((AlarmBannerFragment) owner).anonymizer.showIndicationLevel(value); break;
            case 2: ((CLDevicesFragment) owner).picker.showIndicationLevel(value); break;
            default: ((PatientHeader) owner).showIndicationLevel(value);
        }
    }
}
