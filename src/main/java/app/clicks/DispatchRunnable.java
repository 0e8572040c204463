/*
 * Carries a unit of work to run later as a Runnable: kind picks the branch that run takes, target
 * is the object acted on and payload is the value handed to it. Branches update the webcam screen,
 * apply OCR results to the vital-signs dataset rows and put images into views. Others forward
 * module events to visible fragments or to an attached listener, show toasts and a spinner, and
 * gather system status checks for a result listener. Each branch casts target and payload to the
 * types it expects, so a kind paired with the wrong objects throws ClassCastException.
 */
package app.clicks;

import app.vitalsigns.dataset.MediaPagerAdapter;
import app.vitalsigns.dataset.DispatchTask;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;

import app.backpress.BrandingEventListener;

import app.ui.rows.ScoreRow2;
import app.ui.rows.BaseRowView;

import xml.message.SessionHolder;
import xml.message.PingRequest;
import xml.message.ReconnectBatch;

import app.identity.IdActivityCallbacks;

import app.fennelia.ui.AlarmBannerFragment;
import app.fennelia.ui.CallbackDispatcher;

import identity.ui.PatientItemHolder;
import identity.ui.ConfirmFragment;
import identity.ui.PatientIdentityFragment;
import identity.ui.BaseIdentityFragment;


import app.modules2.ModuleEventListener;

import app.dispatch.CommandDispatcher;

import app.dialog.DialogManager;
import app.dialog.DialogType;
import app.dialog.ConfirmCallback;

import app.voice.VoiceNoteFragment;

import app.voice.model.VoiceMessage;
import app.voice.model.NoteItem;

import app.model2.ObjectRecord;
import app.model2.ObjectHolder;

import app.error.ErrorInfo;
import app.error.ServerError;

import app.list.ExpandableAdapter;
import app.list.PictureHolder;

import app.ui.dispatch.BedCounter;

import ui.menu.MenuEntry;

import dalrenex.NotchHelper;

import resource.ResourceInfo;

import app.ui.util2.FileUtils;

import app.collections.ViewUtils;

import app.content.model.Measurement;

import app.model.parameter.ParameterResult;

import app.dgm.util.DgmDispatcher;

import app.archive.Logger2;

import app.reflect.model.BitmapSaver;
import app.recording.DatasetComponent;

import app.log.ResultListener;
import app.log.MessageInfo;

import app.entries.EntryBuffer;

import app.diagnostics.HealthCheck;
import app.diagnostics.SystemCheck;

import app.vitals.row.CallbackHandler;

import records.CameraConfig;
import records.DataRecord;

import app.settings2.PropertyEntry;

import app.util.ToastUtils;

import app.webcam.listener.CameraPrivacyListener;

import app.tasks.FenneLiaView;

import app.common.Bed;

import app.dataset.details.CallbackHolder;

import app.domain.DomainStatusEntry;

import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.BaseMainActivity;
import com.dorsaza.app.digistatmobile.LoginActivityBase;
import com.dorsaza.app.digistatmobile.module.DGMBaseDomainModule;
import com.dorsaza.app.digistatmobile.modules.domainstatus.DomainStatusModule;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.indications.INModule;
import com.dorsaza.app.digistatmobile.modules.ocr.OCRModule;
import com.dorsaza.app.digistatmobile.modules.fennelia.SCMModule;
import com.dorsaza.app.digistatmobile.modules.systemstatus.SystemStatusModule;
import com.dorsaza.app.digistatmobile.modules.voice.VNModule;
import com.dorsaza.app.digistatmobile.modules.webcam.WebCamModule;
import com.dorsaza.app.digistatmobile.service.DGMService;
import com.dorsaza.app.digistatmobile.webcam.WebCamActivity;
import com.dorsaza.commonlib.exception.UMSError;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// Runs one of several UI callbacks, selected by kind, on a target with a payload.
public final class DispatchRunnable implements Runnable {
    /**
     * The type of this value depends on kind. It is the only field that can be reassigned after
     * construction.
     */
    public Object payload;
    public final Object target;
    public final int kind;

    /**
     * Takes kind first, then target and payload.
     */
    public DispatchRunnable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    /**
     * Takes payload before target and then kind. The boolean is not stored and has no effect.
     */
    public DispatchRunnable(Object obj, Object obj2, int i, boolean z) {
        this.kind = i;
        this.payload = obj;
        this.target = obj2;
    }

    @Override
    public final void run() {
        // Kinds with no case of their own, such as 24, 27, any number above 28 or a negative
        // number, fall to the default branch.
        switch (this.kind) {
            case 0:
                WebCamActivity webCamActivity = (WebCamActivity) this.target;
                // 0 and 8 are View.VISIBLE and View.GONE, so the progress indicator is hidden when
                // an image arrives.
                if (webCamActivity.progressBar.getVisibility() == 0) {
                    webCamActivity.progressBar.setVisibility(8);
                }
                webCamActivity.iconView.setImageBitmap((Bitmap) this.payload);
                // The previous bitmap is recycled only after the view has been switched to the new
                // one, so the view no longer shows it. The activity then holds the new bitmap
                // until the next image replaces it.
                Bitmap bitmap = webCamActivity.bitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                webCamActivity.bitmap = (Bitmap) this.payload;
                return;
            case 1:
                int i = WebCamActivity.PAGE;
                WebCamActivity webCamActivity2 = (WebCamActivity) this.target;
                // The stream is stopped before the alert is shown. The alert's callback wraps this
                // runnable.
                webCamActivity2.stopStream();
                String string = webCamActivity2.getString(2131952799);
                // A null or empty payload keeps the default message from the string resource. Any
                // other payload text replaces it.
                String str2 = (String) this.payload;
                if (str2 != null && !str2.isEmpty()) {
                    string = str2;
                }
                webCamActivity2.connectionHelper.showAlert(string, new CallbackHolder(1, this));
                return;
            case 2:
                WebCamActivity activity = (WebCamActivity) this.target;
                String string2 = activity.camera.host;
                CameraConfig cameraConfig = (CameraConfig) this.payload;
                boolean z = true;
                // Every connection field must match: strings are compared ignoring case and the
                // port must be equal. One difference, e.g. the same host with port 80 against
                // 8080, rejects the new configuration.
                if (!string2.equalsIgnoreCase(cameraConfig.host) || !activity.camera.path.equalsIgnoreCase(cameraConfig.path) || !activity.camera.protocol.equalsIgnoreCase(cameraConfig.protocol) || !activity.camera.streamType.equalsIgnoreCase(cameraConfig.streamType) || !activity.camera.format.equalsIgnoreCase(cameraConfig.format) || activity.camera.port != cameraConfig.port) {
                    z = false;
                } else if (activity.camera.priority != cameraConfig.priority) {
                    // a changed access level is kept only if the domain grants at least that level
                    DomainStatusModule domainStatusModule = (DomainStatusModule) activity.serviceHelper.service.moduleRegistry.getModule("DomainStatus");
                    // Without the DomainStatus module the priority check is skipped and the new
                    // configuration is accepted.
                    if (domainStatusModule != null) {
                        // A domain with no entry, or with a null entry, counts as level 0, so any
                        // priority above 0 is refused. E.g. level 2 against priority 3 rejects,
                        // while priority 2 is accepted.
                        int level = 0;
                        String domainName = activity.domainName;
                        if (domainStatusModule.domainStatuses.containsKey(domainName)) {
                            DomainStatusEntry domainStatusEntry = (DomainStatusEntry) domainStatusModule.domainStatuses.get(domainName);
                            if (domainStatusEntry != null) {
                                level = domainStatusEntry.getModuleLevel("SMARTCENTRALMOBILE");
                            }
                        }
                        if (level < cameraConfig.priority) {
                            z = false;
                        }
                    }
                }
                // Accepting replaces the whole camera record and retitles the screen with its bed
                // name. Rejecting stops the stream and shows an alert, leaving the old record in
                // place.
                if (z) {
                    activity.camera = cameraConfig;
                    activity.titleText.setText(cameraConfig.bedName);
                    return;
                } else {
                    activity.stopStream();
                    activity.connectionHelper.showAlert(activity.getString(2131952801), new CommandDispatcher(1, this));
                    return;
                }
            case 3:
                // The payload is the id of the uploaded image. It names the saved picture file and
                // is written into a row further down.
                String str3 = (String) this.payload;
                Logger2.verbose("v", "onImageUploadOK: " + str3);
                CallbackDispatcher callbackDispatcher = (CallbackDispatcher) this.target;
                VitalSignsDatasetFragment vitalSignsDatasetFragment = (VitalSignsDatasetFragment) callbackDispatcher.target;
                vitalSignsDatasetFragment.ocrSummary = str3;
                Logger2.verbose("v", "processOCRResults");
                // The OCR module supplies the cache folder holding OCR.jpg. Without that module,
                // ocrImagePath keeps whatever value it already had.
                OCRModule ocrModule = (OCRModule) vitalSignsDatasetFragment.activity.serviceHelper.service.moduleRegistry.getModule("OCR");
                if (ocrModule != null) {
                    vitalSignsDatasetFragment.ocrImagePath = new File(ocrModule.preferences.getStringPref("OUTPUT_CACHE_DIR"), "OCR.jpg").getAbsolutePath();
                }
                // The image is moved by copying and then deleting, into the app directory under
                // <id>.jpg. If the copy throws, the error is logged, the source stays and
                // ocrImagePath still points to it.
                try {
                    File file = new File(FileUtils.getAppDirectory(vitalSignsDatasetFragment.getContext(), vitalSignsDatasetFragment.getString(2131952731)), vitalSignsDatasetFragment.ocrSummary + ".jpg");
                    File file2 = new File(vitalSignsDatasetFragment.ocrImagePath);
                    FileUtils.copyFile(file2, file);
                    file2.delete();
                    vitalSignsDatasetFragment.ocrImagePath = file.getAbsolutePath();
                } catch (IOException e) {
                    ViewUtils.logError("processOCRResults: exception=", e.getMessage(), "v");
                }
                // The OCR menu entry is shown whether or not the move succeeded.
                vitalSignsDatasetFragment.ocrMenuItem.setVisible(true);
                HashMap hashMap = vitalSignsDatasetFragment.ocrResult.receivers;
                // Each dataset parameter is matched to an OCR result by its rangeNote parsed as an
                // integer. A rangeNote that is not a number is logged and that parameter is
                // skipped. Parameters with no matching key are left untouched.
                for (int i2 = 0; i2 < vitalSignsDatasetFragment.datasetParams.size(); i2++) {
                    Measurement measurement = (Measurement) vitalSignsDatasetFragment.datasetParams.get(i2);
                    try {
                        Integer key = Integer.valueOf(measurement.rangeNote);
                        if (hashMap.containsKey(key)) {
                            ParameterResult parameterResult = (ParameterResult) hashMap.get(key);
                            // A result that is null, or lacks its parameter id or its confidence,
                            // clears the parameter value instead of filling it.
                            if (parameterResult == null || parameterResult.parameterId == null || parameterResult.confidenceLevel == null) {
                                measurement.value = "";
                            } else {
                                String str;
                                Float f = parameterResult.value;
                                if (f != null) {
                                    str = BitmapSaver.formatNumber(f, null);
                                } else {
                                    str = "";
                                }
                                measurement.value = str;
                                // Confidence is read only when a value was recognised, so a result
                                // without a value scores 0 and is handled as below 100.
                                int confidence = 0;
                                if (parameterResult.value != null) {
                                    confidence = parameterResult.confidenceLevel.intValue();
                                }
                                try {
                                    // The row is looked up by its parameter. A parameter that
                                    // produced no row fails here, is logged and the loop continues.
                                    BaseRowView baseRowView = null;
                                    for (BaseRowView row : vitalSignsDatasetFragment.rowManager.rows) {
                                        if (row.parameter == measurement) { baseRowView = row; break; }
                                    }
                                    baseRowView.selected = true;
                                    baseRowView.setOriginalValue(measurement.value);
                                    // Below 100 the parameter is disabled and the row's action
                                    // shown. At 100 or above the parameter is enabled, the action
                                    // hidden and the row marked changed. E.g. confidence 85 shows
                                    // the action, while 100 marks the row changed.
                                    if (confidence < 100) {
                                        measurement.enabled = false;
                                        baseRowView.setActionVisible(true);
                                    } else {
                                        measurement.enabled = true;
                                        baseRowView.setActionVisible(false);
                                        baseRowView.setChanged(true);
                                    }
                                } catch (Exception e2) {
                                    Logger2.error("v", "processOCRResults: FATAL ERROR: " + e2.getMessage());
                                }
                            }
                        }
                    } catch (NumberFormatException e3) {
                        ViewUtils.logError("processOCRResults: FATAL ERROR: ex=", e3.getMessage(), "v");
                    }
                }
                // The second step writes the uploaded image id into a row.
                VitalSignsDatasetFragment vitalSignsDatasetFragment2 = (VitalSignsDatasetFragment) callbackDispatcher.target;
                String str4 = (String) this.payload;
                ViewUtils.logVerbose("saveOCRParameter: strID=", str4, "v");
                Iterator it = vitalSignsDatasetFragment2.rowManager.rows.iterator();
                while (it.hasNext()) {
                    DatasetComponent datasetComponent = (BaseRowView) it.next();
                    Measurement parameter = datasetComponent.parameter;
                    // Only the first row whose type code maps to 10 is updated, because the loop
                    // breaks after it. With no such row nothing changes.
                    if (ViewUtils.typeOf(parameter.typeCode) != 10) {
                        continue;
                    }
                    // The row's last value and last index are copied into the parameter's value
                    // and description. The row's original value is then set from the parameter.
                    datasetComponent.setLastValue(str4 + ".jpg");
                    Measurement measurement2 = datasetComponent.parameter;
                    measurement2.value = datasetComponent.lastValue;
                    measurement2.description = datasetComponent.lastIndex;
                    datasetComponent.setOriginalValue(parameter.value);
                    break;
                }
                // Rendering runs after both steps, so the rows show the OCR values and the image
                // entry together.
                vitalSignsDatasetFragment2.rowManager.render(vitalSignsDatasetFragment2);
                return;
            case 4:
                ((VitalSignsDatasetFragment) this.target).rowManager.dispatcher.onClick((ScoreRow2) this.payload);
                return;
            case 5:
                // Here the Bed target is used as a triple: first is the menu entry used as cache
                // key, second the item view holding the image, third the pager adapter.
                Bed handler = (Bed) this.target;
                ImageView imageView = (ImageView) ((View) handler.second).findViewById(2131297015);
                Bitmap bitmap2 = (Bitmap) this.payload;
                imageView.setImageBitmap(bitmap2);
                // Hides the adapter's current view, if any, then attaches the pager to the filled
                // image and caches the bitmap under the menu entry.
                View view2 = ((MediaPagerAdapter) handler.third).currentView;
                if (view2 != null) {
                    view2.setVisibility(8);
                }
                ((MediaPagerAdapter) handler.third).owner.viewPager.attachToImageView(imageView, 10);
                ((MediaPagerAdapter) handler.third).bitmapCache.put((MenuEntry) handler.first, bitmap2);
                return;
            case 6:
                BaseActivity baseActivity = (BaseMainActivity) this.target;
                // The payload view is shown unless the service is active, connected and has an
                // anonymous request started. An inactive or null service always leads to the view
                // being shown.
                if (baseActivity.isServiceActive()) {
                    DGMService service = baseActivity.serviceHelper.service;
                    if (service != null && service.isConnected() && baseActivity.serviceHelper.service.anonymousRequestStarted) {
                        return;
                    }
                }
                ((View) this.payload).setVisibility(0);
                return;
            case 7:
                BaseMainActivity mainActivity = (BaseMainActivity) this.target;
                String str5 = (String) this.payload;
                // getClass() only makes a null target fail here with NullPointerException.
                mainActivity.getClass();
                ToastUtils.showToast(mainActivity, str5);
                return;
            case 8:
                // Applies the same visibility rule as kind 6, to the login activity.
                BaseActivity baseActivity2 = (LoginActivityBase) this.target;
                if (baseActivity2.isServiceActive()) {
                    DGMService service2 = baseActivity2.serviceHelper.service;
                    if (service2 != null && service2.isConnected() && baseActivity2.serviceHelper.service.anonymousRequestStarted) {
                        return;
                    }
                }
                ((View) this.payload).setVisibility(0);
                return;
            case 9:
                PropertyEntry propertyEntry = (PropertyEntry) this.payload;
                String str6 = propertyEntry.value;
                // A non-empty property value becomes the title. A null or empty one falls back to
                // a default string resource.
                if (str6 != null && !str6.isEmpty()) {
                    ((BrandingEventListener) this.target).activity.titleView.setText(((PropertyEntry) this.payload).value);
                    return;
                }
                BrandingEventListener brandingEventListener = (BrandingEventListener) this.target;
                brandingEventListener.activity.titleView.setText(brandingEventListener.activity.getString(2131951686));
                return;
            case 10:
                // For this kind, target holds the message and payload the Context, the reverse of
                // the other kinds. 1 is Toast.LENGTH_LONG.
                Toast.makeText((Context) this.payload, (String) this.target, 1).show();
                return;
            case 11:
                // With no listener attached the event is dropped. When one is attached, it must be
                // a FenneLiaView.
                BaseActivity baseActivity3 = ((SCMModule) this.target).listener4;
                if (baseActivity3 != null) {
                    FenneLiaView fenneLiaView = (FenneLiaView) baseActivity3;
                    PingRequest pingRequest = (PingRequest) this.payload;
                    fenneLiaView.showServerError(new ServerError(pingRequest.errorCode, pingRequest.errorMessage));
                }
                return;
            case 12:
                // Follows the same listener rule as kind 11. The image list is passed with a null
                // second argument.
                BaseActivity baseActivity4 = ((SCMModule) this.target).listener4;
                if (baseActivity4 != null) {
                    FenneLiaView fenneLiaView2 = (FenneLiaView) baseActivity4;
                    ReconnectBatch reconnectBatch = (ReconnectBatch) this.payload;
                    fenneLiaView2.onSCMImageListReceived(reconnectBatch.items, null);
                }
                return;
            case 13:
                // Follows the same listener rule as kind 11, passing the snapshot session with a
                // null second argument.
                BaseActivity baseActivity5 = ((SCMModule) this.target).listener4;
                if (baseActivity5 != null) {
                    FenneLiaView fenneLiaView3 = (FenneLiaView) baseActivity5;
                    SessionHolder sessionHolder = (SessionHolder) this.payload;
                    fenneLiaView3.onSCMSnapshotWaveform(sessionHolder.session, null);
                }
                return;
            case 14:
                DialogManager dialogManager = (DialogManager) this.target;
                dialogManager.getClass();
                // Builds an indeterminate spinner (style 0 is ProgressDialog.STYLE_SPINNER) that
                // neither the back key nor an outside touch can dismiss, so it stays until code
                // closes it.
                ProgressDialog progressDialog = new ProgressDialog(dialogManager.getContext());
                progressDialog.setProgressStyle(0);
                progressDialog.setMessage((String) this.payload);
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The dialog is registered under GENERAL_SPINNER in the manager's active dialogs
                // after it is shown.
                dialogManager.activeDialogs.put(DialogType.GENERAL_SPINNER, progressDialog);
                return;
            case 15:
                IDActivity idActivity = (IDActivity) this.target;
                // Only visible identity fragments get the new format string. Hidden fragments and
                // fragments of other types miss it.
                for (Fragment fragment : (List<Fragment>) idActivity.getFragments2()) {
                    if (fragment != null && (fragment instanceof BaseIdentityFragment) && fragment.isVisible()) {
                        ((BaseIdentityFragment) fragment).onIDOptDeviceFormatStringChange((String) this.payload);
                    }
                }
                return;
            case 16:
                IDActivity idActivity2 = (IDActivity) this.target;
                for (Fragment fragment2 : (List<Fragment>) idActivity2.getFragments2()) {
                    // The cancellation error goes only to visible fragments that implement the ID
                    // activity callbacks.
                    if (fragment2 != null && (fragment2 instanceof IdActivityCallbacks) && fragment2.isVisible()) {
                        ((IdActivityCallbacks) fragment2).onFlowCancelled((ServerError) this.payload);
                    }
                }
                return;
            case 17:
                AlarmBannerFragment alarmBannerFragment = (AlarmBannerFragment) this.target;
                // Both reads return the current bed's patient code. One picks the maximum
                // indication level and the other is passed with it to the banner.
                String patientId = alarmBannerFragment.currentBed.getPatientCode();
                String patientId2 = alarmBannerFragment.currentBed.getPatientCode();
                alarmBannerFragment.showErrorCode(((INModule) this.payload).getMaxIndicationLevel(patientId2), patientId);
                return;
            case 18:
                BaseActivity baseActivity6 = ((VNModule) this.target).listener6;
                if (baseActivity6 != null) {
                    // Added messages reach only visible voice note fragments, and only while the
                    // module has a listener activity.
                    VoiceMessage voiceMessage = ((ObjectRecord) this.payload).data;
                    Logger2.debug("VNActivity", "onVNVoiceMessageAdded: message=" + voiceMessage);
                    for (Fragment fragment3 : (List<Fragment>) baseActivity6.getFragments2()) {
                        if (fragment3 != null && (fragment3 instanceof VoiceNoteFragment) && fragment3.isVisible()) {
                            ((VoiceNoteFragment) fragment3).onMessageAdded(voiceMessage);
                        }
                    }
                }
                return;
            case 19:
                BaseActivity baseActivity7 = ((VNModule) this.target).listener6;
                if (baseActivity7 != null) {
                    // Deletions follow the same rule as additions: a listener activity must be
                    // attached and only visible voice note fragments are told.
                    NoteItem noteItem = ((ObjectHolder) this.payload).data;
                    Logger2.verbose("VNActivity", String.format("onVNVoiceMessageDeleted: message=%s", noteItem));
                    for (Fragment fragment4 : (List<Fragment>) baseActivity7.getFragments2()) {
                        if (fragment4 != null && (fragment4 instanceof VoiceNoteFragment) && fragment4.isVisible()) {
                            ((VoiceNoteFragment) fragment4).onMessageDeleted(noteItem);
                        }
                    }
                }
                return;
            case 20:
                DispatchTask dispatchTask = (DispatchTask) this.target;
                ErrorInfo errorInfo = (ErrorInfo) this.payload;
                // A non-null ErrorInfo means failure and becomes a UMSError carrying its formatted
                // message. A null one leads to onConfirm. Without a callback either outcome is
                // dropped.
                if (errorInfo != null) {
                    ConfirmCallback confirmCallback = (ConfirmCallback) dispatchTask.target;
                    if (confirmCallback != null) {
                        confirmCallback.onError(new UMSError(errorInfo.formatMessage()));
                        return;
                    }
                    return;
                }
                ConfirmCallback confirmCallback2 = (ConfirmCallback) dispatchTask.target;
                if (confirmCallback2 != null) {
                    confirmCallback2.onConfirm();
                    return;
                }
                return;
            case 21:
                ((ImageView) ((DgmDispatcher) this.target).first).setImageURI(Uri.parse(((ResourceInfo) this.payload).size));
                return;
            case 22:
                ((PatientIdentityFragment) ((MultiTypeHandler) this.target).target).pictureView.setImageURI(Uri.parse(((ResourceInfo) this.payload).size));
                return;
            case 23:
                NotchHelper notchHelper = (NotchHelper) this.target;
                // Nothing happens if the fragment has no activity or no adapter, or is detached.
                if (((PatientItemHolder) notchHelper.getStore()).item.getActivity() != null) {
                    PatientItemHolder patientItemHolder = (PatientItemHolder) notchHelper.getStore();
                    ConfirmFragment confirmFragment = patientItemHolder.item;
                    if (confirmFragment.adapter != null && !confirmFragment.isDetached()) {
                        ExpandableAdapter expandableAdapter = patientItemHolder.item.adapter;
                        String str7 = ((ResourceInfo) this.payload).size;
                        // timeout holds the row position stored for the item and holder its id. A
                        // position past the end of the list ends the branch without running the id
                        // search below.
                        int i10 = notchHelper.timeout;
                        if (expandableAdapter.items.size() > i10) {
                            String rowId = ((BedCounter) expandableAdapter.items.get(i10)).stats.id;
                            String holderId = (String) notchHelper.holder;
                            // When the id is still at that position, that row is updated directly.
                            // A row without a view holder, e.g. one off screen, loads nothing, and
                            // the branch returns either way.
                            if (rowId.equalsIgnoreCase(holderId)) {
                                RecyclerView recyclerView = expandableAdapter.host.item.recyclerView;
                                PictureHolder pictureHolder = (PictureHolder) (recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(i10) : null);
                                if (pictureHolder != null) {
                                    // loadPicture fills the holder, and notifyItemChanged makes
                                    // the RecyclerView rebind that position.
                                    pictureHolder.loadPicture(str7);
                                    expandableAdapter.notifyItemChanged(i10);
                                }
                                return;
                            }
                            // the item moved: look it up by id and update the row where it now is
                            for (int i11 = 0; i11 < expandableAdapter.items.size(); i11++) {
                                // Ids are compared ignoring case and the first match wins, e.g. an
                                // item moved from position 3 to 5 is found at 5. If no item has
                                // the id, nothing is updated.
                                if (((BedCounter) expandableAdapter.items.get(i11)).stats.id.equalsIgnoreCase(holderId)) {
                                    RecyclerView recyclerView2 = expandableAdapter.host.item.recyclerView;
                                    PictureHolder pictureHolder2 = (PictureHolder) (recyclerView2 != null ? recyclerView2.findViewHolderForAdapterPosition(i11) : null);
                                    if (pictureHolder2 != null) {
                                        pictureHolder2.loadPicture(str7);
                                        expandableAdapter.notifyItemChanged(i11);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case 25:
                ResultListener resultListener = (ResultListener) this.payload;
                SystemStatusModule systemStatusModule = (SystemStatusModule) this.target;
                try {
                    EntryBuffer entryBuffer = new EntryBuffer(1);
                    // buildStatusItems fills statusItems. Checks that return a null status are
                    // skipped.
                    SystemStatusModule.buildStatusItems(systemStatusModule);
                    ArrayList arrayList = systemStatusModule.statusItems;
                    Iterator it3 = arrayList.iterator();
                    while (it3.hasNext()) {
                        MessageInfo status = ((HealthCheck) it3.next()).getStatus();
                        if (status != null) {
                            entryBuffer.entries.add(status);
                        }
                    }
                    // The shared statusItems list is cleared after use, so kind 26 and later runs
                    // start from an empty list.
                    arrayList.clear();
                    resultListener.deliver(entryBuffer, null);
                    return;
                } catch (Exception e4) {
                    // Any exception, including one thrown by a check, is delivered as an ErrorInfo
                    // with code 500 and a null result.
                    resultListener.deliver(null, new ErrorInfo(e4.getMessage(), 500));
                    return;
                }
            case 26:
                CallbackHandler callbackHandler = (CallbackHandler) this.payload;
                SystemStatusModule systemStatusModule2 = (SystemStatusModule) this.target;
                try {
                    EntryBuffer entryBuffer2 = new EntryBuffer(1);
                    ArrayList arrayList2 = systemStatusModule2.statusItems;
                    // This kind reuses the same statusItems list: it clears the list first and
                    // then adds its own check.
                    arrayList2.clear();
                    Context baseContext = ((DGMService) systemStatusModule2.serviceHolder.holder).getBaseContext();
                    // The check is added only on API 23 or newer. On older devices an empty buffer
                    // is delivered.
                    if (Build.VERSION.SDK_INT >= 23) {
                        arrayList2.add(new SystemCheck(baseContext, 0));
                    }
                    Iterator it4 = arrayList2.iterator();
                    while (it4.hasNext()) {
                        MessageInfo status2 = ((HealthCheck) it4.next()).getStatus();
                        if (status2 != null) {
                            entryBuffer2.entries.add(status2);
                        }
                    }
                    arrayList2.clear();
                    callbackHandler.deliver(entryBuffer2, null);
                    return;
                } catch (Exception e5) {
                    callbackHandler.deliver(null, new ErrorInfo(e5.getMessage(), 500));
                    return;
                }
            case 28:
                CameraPrivacyListener cameraPrivacyListener = ((WebCamModule) this.target).listener7;
                // With no privacy listener attached, the data record is dropped.
                if (cameraPrivacyListener != null) {
                    cameraPrivacyListener.onDataRecord((DataRecord) this.payload, null);
                    return;
                }
                return;
            default:
                // Reached for every kind without its own case. The payload string goes to the
                // domain module's listener as an error, or a warning is logged when no listener is
                // attached.
                DGMBaseDomainModule domainModule = (DGMBaseDomainModule) this.target;
                ModuleEventListener moduleEventListener = domainModule.domainInfo;
                if (moduleEventListener != null) {
                    moduleEventListener.onError((String) this.payload);
                    return;
                } else {
                    Logger2.warn("DGMBaseDomainModule", "onPatientEdited: WARN: no listener attached");
                    return;
                }
        }
    }
}
