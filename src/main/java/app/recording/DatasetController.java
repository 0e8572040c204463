/*
 * Coordinates the DatasetComponent entries a subclass supplies through getItemIterator. It turns
 * their original and last values into Indicator lists for saving, adding without a score, or score
 * calculation, and answers change, validity and required-field checks over the same list. Screen
 * and service calls go through the listener fragment; host lookups and toasts return null or an
 * empty string, or do nothing, without it. Photo capture spans two calls: takePicture records
 * photoId, photoPath and the callback, then onPictureTaken turns that temporary file into the
 * named photo file and reports back.
 */
package app.recording;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Indicator;
import app.content.model.Measurement;
import app.device.DeviceUtils;
import app.dialog.ConfirmCallback;
import app.reflect.model.BitmapSaver;
import app.ui.util2.FileUtils;
import app.util2.PermissionUtils;
import app.vitals.row.CallbackDispatcher;
import app.vitalsigns.dataset.DatasetBaseFragment;
import app.unit.timer.UnitTimerController;
import app.listener.ValueListener;
import common.ToastUtils;
import core.DomainItem;
import resource.ResourceDownloadListener;
import resource.ResourceInfo;
import ui.menu.MenuEntry;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class DatasetController {
    /**
     * Set by takePicture and read by onPictureTaken; it is not cleared after use.
     */
    public ValueListener pictureCallback = null;
    public CallbackDispatcher dispatcher = null;
    public boolean editMode = false;
    public DatasetBaseFragment listener = null;
    public ViewGroup container = null;
    /**
     * photoId is the temporary-file prefix and photoPath is where the camera writes.
     * onPictureTaken needs both and sets photoPath back to null after a successful save.
     */
    public String photoId = "";
    public String photoPath = "";

    /**
     * Returns true at the first item that is changed and not a header; an empty list or only
     * header changes give false.
     */
    public final boolean hasChangedItems() {
        Iterator itemIterator = getItemIterator();
        boolean z = false;
        while (true) {
            if (itemIterator.hasNext()) {
                DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
                if (datasetComponent.isChanged() && !datasetComponent.isHeaderType()) {
                    z = true;
                    break;
                }
            } else {
                break;
            }
        }
        ViewUtils.logBoolean("checkIfDatasetIsChanged: ret=", "e", z);
        return z;
    }

    /**
     * Fills ResourceInfo as this call needs it: the name, the 'aac' marker in version, the entry's
     * full path in size and 'VITALSIGNS' in md5. The listener's onDownloadResult receives the
     * result. A listener with a VSActivity is required, since getVSActivity is dereferenced.
     */
    public final void saveAudio(String str, MenuEntry menuEntry, ResourceDownloadListener resourceDownloadListener) {
        ResourceInfo resourceInfo = new ResourceInfo(0);
        resourceInfo.name = str;
        resourceInfo.version = "aac";
        resourceInfo.size = menuEntry.getPath();
        resourceInfo.md5 = "VITALSIGNS";
        getVSActivity().serviceHelper.service.alarmFilterHolder.fetchResourceInfo(resourceInfo, resourceDownloadListener::onDownloadResult);
    }

    /**
     * Fetches a media file of the dataset from the server into the entry's path; the listener
     * hears the result.
     */
    public final void download(String fileName, MenuEntry menuEntry, ResourceDownloadListener listener) {
        // Same ResourceInfo layout as saveAudio but with no version set, passed to the resource
        // manager instead of fetchResourceInfo.
        ResourceInfo resourceInfo = new ResourceInfo(0);
        resourceInfo.name = fileName;
        resourceInfo.size = menuEntry.getPath();
        resourceInfo.md5 = "VITALSIGNS";
        getVSActivity().serviceHelper.service.getResourceManager().downloadFileResource(resourceInfo, listener);
    }

    /** Asks whether a media entry is to be deleted; the callback acts on the answer. */
    public final void showMenu(ConfirmCallback callback) {
        // Without a host activity no dialog appears and the callback is never called.
        if (getHostActivity() != null) {
            getVSActivity().connectionHelper.showConfirmDialog(getHostString(R.string.delete_confirm), callback);
        }
    }

    /**
     * Like saveAudio but marked 'jpg' and using the entry's base path instead of its full path.
     */
    public final void saveImage(String str, MenuEntry menuEntry, ResourceDownloadListener resourceDownloadListener) {
        ResourceInfo resourceInfo = new ResourceInfo(0);
        resourceInfo.name = str;
        resourceInfo.version = "jpg";
        resourceInfo.size = menuEntry.getBasePath();
        resourceInfo.md5 = "VITALSIGNS";
        getVSActivity().serviceHelper.service.alarmFilterHolder.fetchResourceInfo(resourceInfo, resourceDownloadListener::onDownloadResult);
    }

    /**
     * Skips header items (type 15). Each other item becomes an Indicator keyed by the measurement
     * id plus either the alternative unit's id, when its device handler uses it, or the
     * measurement alias. It is added only if it has a last value or last index, so an empty result
     * means nothing was filled or a required item failed the check below.
     */
    public final ArrayList generateItemsForSave() {
        Indicator indicator;
        Iterator itemIterator = getItemIterator();
        ArrayList arrayList = new ArrayList();
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            Logger2.verbose("e", String.format("generateItemsForSaveDataset: component: %s", datasetComponent));
            if (ViewUtils.typeOf(datasetComponent.parameter.typeCode) != 15) {
                Measurement measurement = datasetComponent.parameter;
                UnitTimerController unitTimerController = datasetComponent.deviceParamHandler;
                if (unitTimerController != null && unitTimerController.altUnitInUse) {
                    indicator = new Indicator(measurement.id, unitTimerController == null ? "" : unitTimerController.unitStatus.unitId);
                } else {
                    indicator = new Indicator(measurement.id, measurement.alias);
                }
                if (datasetComponent.hasValue() || datasetComponent.hasIndex()) {
                    indicator.key = datasetComponent.originalValue;
                    indicator.code = datasetComponent.originalIndex;
                    indicator.displayText = datasetComponent.lastValue;
                    indicator.rangeText = datasetComponent.lastIndex;
                    indicator.defaultScore = datasetComponent.parameter.typeCode;
                    arrayList.add(indicator);
                }
                // A required item of these types without a value invalidates the whole list
                if (((ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 6 && !datasetComponent.hasValue())
                        || (ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 11 && (!datasetComponent.hasValue() || !datasetComponent.hasIndex()))
                        || (ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 4 && !datasetComponent.hasValue())
                        || (ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 2 && !datasetComponent.hasValue()))
                        && ToastUtils.isRequired(datasetComponent.parameter.startTime)) {
                    // Example: a required type 11 item with value '3' but an empty index reaches
                    // this point, so the items already collected are discarded and the loop stops.
                    Logger2.debug("e", String.format("generateItemsForSaveDataset: detected list with REQUIRED parameter but no last value: %s", datasetComponent));
                    arrayList.clear();
                    break;
                }
            }
        }
        Logger2.debug("e", String.format(Locale.getDefault(), "generateItemsForSaveDataset: items size: %d", Integer.valueOf(arrayList.size())));
        return arrayList;
    }

    /**
     * Unlike the save list, header items are included. There are three outcomes: null if
     * converting a type 2 value throws, an empty list if a required item has neither value nor
     * index, and otherwise the filled items.
     */
    public final ArrayList generateItemsForAddNoScore() {
        Indicator indicator;
        Iterator itemIterator = getItemIterator();
        ArrayList arrayList = new ArrayList();
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            Measurement measurement = datasetComponent.parameter;
            UnitTimerController unitTimerController = datasetComponent.deviceParamHandler;
            if (unitTimerController != null && unitTimerController.altUnitInUse) {
                indicator = new Indicator(measurement.id, unitTimerController == null ? "" : unitTimerController.unitStatus.unitId);
            } else {
                indicator = new Indicator(measurement.id, measurement.alias);
            }
            if (datasetComponent.hasValue() || datasetComponent.hasIndex()) {
                // Type 2 values get decimal commas turned into points, so '36,5' becomes '36.5',
                // and no rangeText is set. If such an item has an index but a null lastValue,
                // replace throws and the method returns null.
                if (ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 2) {
                    try {
                        indicator.displayText = datasetComponent.lastValue.replace(",", ".");
                    } catch (Exception e) {
                        ViewUtils.logError("generateItemsForDatasetAddNoScore: ERR!! ", e.getMessage(), "e");
                        return null;
                    }
                } else {
                    indicator.displayText = datasetComponent.lastValue;
                    indicator.rangeText = datasetComponent.lastIndex;
                }
                indicator.key = datasetComponent.originalValue;
                indicator.code = datasetComponent.originalIndex;
                indicator.defaultScore = datasetComponent.parameter.typeCode;
                arrayList.add(indicator);
            } else if (ToastUtils.isRequired(datasetComponent.parameter.startTime)) {
                arrayList.clear();
                break;
            }
        }
        Logger2.debug("e", String.format("generateItemsForDatasetAddNoScore: ret: %s", arrayList));
        return arrayList;
    }

    /**
     * Skips header and special-type items, and the Indicators carry only the id, without alias or
     * unit. A required item lacking both value and index empties the list, which callers see the
     * same as a dataset with nothing filled.
     */
    public final ArrayList generateItemsForScore() {
        Iterator itemIterator = getItemIterator();
        ArrayList arrayList = new ArrayList();
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            if (!datasetComponent.isHeaderType() && !datasetComponent.parameter.isSpecialType()) {
                Indicator indicator = new Indicator();
                indicator.id = datasetComponent.parameter.id;
                if (datasetComponent.hasValue() || datasetComponent.hasIndex()) {
                    indicator.rangeText = datasetComponent.lastIndex;
                    indicator.displayText = datasetComponent.lastValue;
                    indicator.key = datasetComponent.originalValue;
                    indicator.code = datasetComponent.originalIndex;
                    arrayList.add(indicator);
                } else {
                    Logger2.warn("e", String.format("generateItemsForScoreCalculation: cannot value from use item: %s", datasetComponent));
                    if (ToastUtils.isRequired(datasetComponent.parameter.startTime)) {
                        arrayList.clear();
                        break;
                    }
                }
            }
        }
        Logger2.verbose("e", String.format(Locale.getDefault(), "generateItemsForScoreCalculation: items=%d", Integer.valueOf(arrayList.size())));
        return arrayList;
    }

    /**
     * Refreshes only special-type items; every other entry is left as it is and nothing is
     * returned.
     */
    public final void generateMedia() {
        Iterator itemIterator = getItemIterator();
        Logger2.verbose("e", "generateMediaValues");
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            if (datasetComponent.parameter.isSpecialType()) {
                datasetComponent.refresh();
            }
        }
    }

    /**
     * Null when no fragment is attached as listener; getHostContext and getVSActivity follow the
     * same rule.
     */
    public final FragmentActivity getHostActivity() {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment == null) {
            return null;
        }
        return datasetBaseFragment.getActivity();
    }

    public final Context getHostContext() {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment == null) {
            return null;
        }
        return datasetBaseFragment.getContext();
    }

    /**
     * Returns an empty string instead of null when there is no listener, so dialog and toast text
     * is blank then.
     */
    public final String getHostString(int resId) {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        return datasetBaseFragment != null ? datasetBaseFragment.getString(resId) : "";
    }

    public abstract Iterator getItemIterator();

    /**
     * Casts the fragment's activity, so a host that is not a VSActivity makes this throw
     * ClassCastException.
     */
    public final VSActivity getVSActivity() {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment == null) {
            return null;
        }
        return (VSActivity) datasetBaseFragment.getActivity();
    }

    /**
     * Returns the listener itself, or null when none is set.
     */
    public final DatasetBaseFragment getValidationListener() {
        Logger2.verbose("e", "getVSAddValidationListener");
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment != null) {
            return datasetBaseFragment;
        }
        return null;
    }

    /**
     * Stops at the first component whose valid flag is false; an empty list counts as all valid.
     */
    public final boolean isAllValid() {
        Iterator itemIterator = getItemIterator();
        boolean z = true;
        while (true) {
            if (!itemIterator.hasNext()) {
                break;
            } else if (!((DatasetComponent) itemIterator.next()).valid) {
                z = false;
                break;
            }
        }
        ViewUtils.logBoolean("getValidationStatus: ", "e", z);
        return z;
    }

    /**
     * Checks only lastValue, so a required item with just an index still counts as missing; header
     * items are checked too.
     */
    public final boolean hasMissingRequired() {
        Iterator itemIterator = getItemIterator();
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            if (!datasetComponent.hasValue() && ToastUtils.isRequired(datasetComponent.parameter.startTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is reset for each item, but the loop stops on the first true, so the result matches
     * hasChangedItems.
     */
    public final boolean hasUnsavedChanges() {
        Iterator itemIterator = getItemIterator();
        boolean z = false;
        while (itemIterator.hasNext()) {
            DatasetComponent datasetComponent = (DatasetComponent) itemIterator.next();
            Logger2.verbose("e", String.format("hasUnsavedData: hasChanged: %s --- %s", Boolean.valueOf(datasetComponent.isChanged()), datasetComponent));
            if (datasetComponent.isChanged() && !datasetComponent.isHeaderType()) {
                z = true;
            } else {
                z = false;
            }
            if (z) {
                break;
            }
        }
        ViewUtils.logBoolean("hasUnsavedData: ret: ", "e", z);
        return z;
    }

    /**
     * Does nothing without a listener.
     */
    public final void refreshValidation() {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment != null) {
            datasetBaseFragment.refreshDatasets();
        }
    }

    public final void showDialog(ConfirmCallback confirmCallback) {
        if (getHostActivity() != null) {
            getVSActivity().connectionHelper.showDialog(getHostString(R.string.dataset_reset_confirmation), confirmCallback);
        }
    }

    // Default refresh walks the rows of a rendered dataset; the sequential controller overrides it
    public void refreshAll() {
        // Any other subclass that does not override this fails here with ClassCastException.
        for (DatasetComponent datasetComponent : ((RenderedDatasetController) this).rows) {
            datasetComponent.refresh();
        }
    }

    /**
     * Must follow takePicture, which set photoPath and photoId. The callback is read once on
     * entry. On any exception the user sees a save-failure toast and the callback gets
     * onCaptureFailed instead of onPictureCaptured.
     */
    public final void onPictureTaken(Bitmap bitmap) {
        ValueListener callback = this.pictureCallback;
        StringBuilder sb = new StringBuilder("onPictureTaken: bitmap=");
        sb.append(bitmap);
        sb.append(", callback=");
        sb.append(callback == null ? "null" : callback.getClass().getSimpleName());
        Logger2.verbose("e", sb.toString());
        Logger2.verbose("e", "onPictureTaken: path=" + this.photoPath + ", filename=" + this.photoId);
        try {
            String str = this.photoPath;
            String createPhotoFileName = FileUtils.createPhotoFileName(getHostContext(), getHostString(R.string.picture_directory_path), this.photoId);
            // On the Sh1 device family the camera file is copied as is; elsewhere it is decoded
            // and re-encoded as JPEG at quality 95.
            if (DeviceUtils.isSh1Family()) {
                FileUtils.copyFile(new File(str), new File(createPhotoFileName));
            } else {
                BitmapSaver.save(BitmapSaver.loadBitmap(str), createPhotoFileName, Bitmap.CompressFormat.JPEG, 95);
            }
            // photoPath is cleared only once the copy and the scan succeeded, so a failed attempt
            // keeps the temporary path.
            FileUtils.scanFile(getHostContext(), createPhotoFileName);
            this.photoPath = null;
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(getHostString(R.string.picture_save_failure));
            if (callback != null) {
                callback.onCaptureFailed();
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onPictureCaptured(bitmap);
        } else {
            Logger2.warn("e", "onPictureTaken: WARN: No listener attached to the event");
        }
    }

    /**
     * Requires a listener with a selected patient, since both are dereferenced without checks. The
     * value is HTML-encoded, and a null value is appended by StringBuilder as the text 'null'.
     */
    public final void sendActualSubItemRequest(Measurement measurement, String str) {
        DGMService dGMService = (DGMService) this.listener.activity.vsModule.serviceHolder.holder;
        DomainItem domainItem = this.listener.selectedPatient.item;
        String str2 = domainItem.patient.id;
        String bedId = domainItem.getBedId();
        String str3 = measurement.id;
        String value = str != null ? TextUtils.htmlEncode(str) : null;
        dGMService.sendMessageAsync(new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetActualSubItemFromValue_RQ</Command><Body><GetItemValue><ItemID>").append(str3).append("</ItemID><PatientID>").append(str2).append("</PatientID><BedID>").append(bedId).append("</BedID><Value>").append(value).append("</Value></GetItemValue></Body></MobileMessage>").toString());
    }

    /**
     * Same layout as sendActualSubItemRequest but with the GetSubItemFromValue_RQ command and the
     * GetValue and si_ID element names.
     */
    public final void sendSubItemRequest(Measurement measurement, String str) {
        DGMService dGMService = (DGMService) this.listener.activity.vsModule.serviceHolder.holder;
        DomainItem domainItem = this.listener.selectedPatient.item;
        String str2 = domainItem.patient.id;
        String bedId = domainItem.getBedId();
        String str3 = measurement.id;
        String value = str != null ? TextUtils.htmlEncode(str) : null;
        dGMService.sendMessageAsync(new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage><SourceModule>VITALSIGNS</SourceModule><DestinationModule>VitalSignsManager</DestinationModule><Command>GetSubItemFromValue_RQ</Command><Body><GetValue><si_ID>").append(str3).append("</si_ID><PatientID>").append(str2).append("</PatientID><BedID>").append(bedId).append("</BedID><Value>").append(value).append("</Value></GetValue></Body></MobileMessage>").toString());
    }

    /**
     * Silently skipped when no listener is attached.
     */
    public final void showErrorMessage(String str) {
        DatasetBaseFragment datasetBaseFragment = this.listener;
        if (datasetBaseFragment != null) {
            VSActivity activity = (VSActivity) datasetBaseFragment.getActivity();
            ToastUtils.showToast(activity, str);
        }
    }

    /**
     * Nothing happens when no camera activity resolves the intent. photoId and photoPath are
     * stored before the permission check, so they stay set even when the camera permission is
     * missing and only a toast appears.
     */
    public final void takePicture(String str, ValueListener callback) {
        Logger2.verbose("e", "takePicture: photoID=" + str);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getHostActivity().getPackageManager()) != null) {
            File createTempFile;
            try {
                this.photoId = str;
                Context hostContext = getHostContext();
                // The temporary file goes into the app's external Pictures directory with photoId
                // as prefix. File.createTempFile rejects prefixes shorter than three characters,
                // which ends in the save-failure toast.
                createTempFile = File.createTempFile(this.photoId, ".jpg", hostContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                this.photoPath = createTempFile.getAbsolutePath();
            } catch (Exception e) {
                showErrorMessage(getHostString(R.string.picture_save_failure));
                return;
            }
            if (PermissionUtils.hasPermission(getHostContext(), "android.permission.CAMERA")) {
                Logger2.verbose("e", String.format("takePicture: photoFile=%s", createTempFile));
                Uri uriForFile = FileProvider.getUriForFile(getHostActivity(), "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", createTempFile);
                // 'output' is the camera intent's extra for the target URI, and flag 2 grants the
                // camera app write access to that URI.
                intent.putExtra("output", uriForFile);
                getHostActivity().grantUriPermission(intent.resolveActivity(getHostActivity().getPackageManager()).getPackageName(), uriForFile, 2);
                // The callback is stored only when the camera actually starts; the result returns
                // to the host activity under request code 10001.
                this.pictureCallback = callback;
                getHostActivity().startActivityForResult(intent, 10001);
                return;
            }
            showErrorMessage(getHostString(R.string.permission_camera));
        }
    }
}
