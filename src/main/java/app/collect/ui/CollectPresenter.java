package app.collect.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.collect.CLCallbacks;
import app.common.Bed;
import app.error.ServerError;
import app.ui.dispatch.TaskDispatcher;
import com.dorsaza.app.digistatmobile.BaseActivity;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import core.BedInfo;
import galterel.GalteRel;
import recordingstatus.RecordingStatus;

/**
 * Base of the collect module's fragments: holds the hosting activity, the item shown, the patient
 * format and the anonymized flag, and receives the collection events.
 */
public abstract class CollectPresenter extends Fragment implements CLCallbacks {
    public CLActivity host = null;
    public GalteRel model = null;
    public TaskDispatcher patientFormat = null;
    public boolean anonymized = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (CLActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.onStopped();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.onViewDestroyed();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.onUserVisibilityChanged(!hidden);
    }

    public final BaseActivity getBaseActivity() {
        return this.host;
    }

    public final void setPatientFormat(TaskDispatcher patientFormat) {
        this.patientFormat = patientFormat;
    }

    public final void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    public void showError() {
    }

    public void onViewDestroyed() {
    }

    public void onStopped() {
    }

    public void onUserVisibilityChanged(boolean isVisible) {
    }

    public void onPatientChanged(TaskDispatcher data) {
    }

    public void onPatientEvent(BedInfo item) {
    }

    public void onMeterChanged(String item) {
    }

    public void onCLAcquisition(Bed data, ServerError err) {
    }

    public void onCollectionResult(RecordingStatus result, ServerError error) {
    }

    public void onCollectionError(ServerError err) {
    }

    public void onCollectionChanged(RecordingStatus oldStatus, RecordingStatus newStatus, ServerError err) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(String patientID) {
        this.onMeterChanged(patientID);
    }

    @Override
    public void onModuleLoaded(BedInfo bedInfo) {
        this.onPatientEvent(bedInfo);
    }

    @Override
    public void onRefreshView() {
    }

    @Override
    public void onResetView() {
    }

    @Override
    public void showSummary(ServerError result) {
        this.onCollectionError(result);
    }

    @Override
    public void showRecord(ServerError result) {
        this.onCollectionError(result);
    }

    @Override
    public void showChoice(Bed handler, ServerError result) {
        this.onCLAcquisition(handler, result);
    }

    @Override
    public void showTarget(RecordingStatus status, ServerError result) {
        this.onCollectionResult(status, result);
    }

    @Override
    public void showPair(RecordingStatus first, RecordingStatus second, ServerError result) {
        this.onCollectionChanged(first, second, result);
    }

    @Override
    public void showError(ServerError result) {
    }

    @Override
    public void showDetail(ServerError result) {
    }

    @Override
    public void showWarning(ServerError result) {
    }

    @Override
    public void showInfo(ServerError result) {
    }
}
