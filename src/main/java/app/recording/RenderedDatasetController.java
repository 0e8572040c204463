/*
 * Renders every dataset row into the container at once and asks the service for values the rows
 * lack. Each value or score request adds one to pendingCount, and each checkRenderComplete call
 * takes one away. render makes the first call itself, and renderListener fires once the counter
 * drops to zero or below, after which it resets to zero. The rows list is also the item list for
 * the inherited save, score and validation methods.
 */
package app.recording;

import app.archive.Logger2;
import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.ui.rows.BaseRowView;
import app.ui.rows.DeviceTextRow;
import app.ui.rows.DualTextRow;
import app.ui.rows.MediaRowView;
import app.vitals.row.CallbackDispatcher;
import app.vitals.row.CallbackHandler;
import app.vitalsigns.dataset.VitalSignsBaseFragment;
import app.vitalsigns.dataset.VitalSignsDatasetFragment;
import common.ToastUtils;
import core.DomainItem;

import com.dorsaza.app.digistatmobile.modules.vitalsigns.VSActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class RenderedDatasetController extends DatasetController {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Must be set before render, which dereferences it without a check.
     */
    public AtomicInteger pendingCount;
    public ArrayList<BaseRowView> rows;
    public CallbackHandler renderListener;

    /**
     * Example with pendingCount at 0: one requestable type 6 row and one row with a required
     * rangeText raise it to 2. The final checkRenderComplete brings it to 1, so the listener waits
     * for one more call.
     */
    public final void render(VitalSignsBaseFragment vitalSignsBaseFragment) {
        Locale locale = Locale.getDefault();
        ArrayList arrayList = this.rows;
        Logger2.verbose("g", String.format(locale, "renderDataset: rows: %d, fragment=%s", Integer.valueOf(arrayList.size()), vitalSignsBaseFragment));
        this.container.removeAllViews();
        VSActivity vSActivity = (VSActivity) vitalSignsBaseFragment.getActivity();
        DomainItem domainItem = vitalSignsBaseFragment.selectedPatient.item;
        Iterator it = arrayList.iterator();
        int i = 0;
        while (it.hasNext()) {
            BaseRowView baseRowView = (BaseRowView) it.next();
            baseRowView.bindItem(this);
            int i2 = i + 1;
            // rowIndex is the render position, and bindItem runs before bind.
            baseRowView.rowIndex = i;
            baseRowView.bind(vitalSignsBaseFragment, this.container);
            boolean z = baseRowView.selected;
            Measurement measurement = baseRowView.parameter;
            // Requests go out only outside edit mode and only for rows that have no value yet.
            if (!this.editMode && !baseRowView.hasValue()) {
                boolean requested = ToastUtils.isRequired(measurement.canBeRequestedText);
                AtomicInteger atomicInteger = this.pendingCount;
                // An already selected type 11 row is not requested.
                if (requested && !(ViewUtils.typeOf(measurement.typeCode) == 11 && z)) {
                    atomicInteger.addAndGet(1);
                    // Types 6 and 11 ask for a sub-item; every other requestable type asks for the
                    // parameter value.
                    if (ViewUtils.typeOf(measurement.typeCode) == 6 || ViewUtils.typeOf(measurement.typeCode) == 11) {
                        if (ViewUtils.typeOf(measurement.typeCode) != 11 || !z) {
                            vSActivity.vsModule.requestSubItemFromParameter(domainItem.patient.id, domainItem.getBedId(), measurement.id);
                        }
                    } else {
                        vSActivity.vsModule.requestParameterValue(domainItem.patient.id, domainItem.getBedId(), measurement.id);
                    }
                }
                // A required rangeText adds a separate score request, counted on its own.
                if (ToastUtils.isRequired(measurement.rangeText)) {
                    atomicInteger.addAndGet(1);
                    vSActivity.vsModule.requestScoreValue(domainItem.patient.id, domainItem.getBedId(), measurement.id);
                }
            }
            // In edit mode each header row is clicked through a new CallbackDispatcher right after
            // it is bound.
            if (this.editMode && baseRowView.isHeaderType()) {
                new CallbackDispatcher(5, (VitalSignsDatasetFragment) vitalSignsBaseFragment).onClick(baseRowView);
            }
            i = i2;
        }
        checkRenderComplete();
    }

    public final void stopAudioPlayback() {
        Logger2.verbose("g", "stopAudio");
        Iterator it = this.rows.iterator();
        while (it.hasNext()) {
            DatasetComponent datasetComponent = (BaseRowView) it.next();
            // Every type 8 row must be a MediaRowView, or this cast fails.
            if (ViewUtils.typeOf(datasetComponent.parameter.typeCode) == 8) {
                MediaRowView mediaRowView = (MediaRowView) datasetComponent;
                Logger2.verbose("a", "stopAudio");
                mediaRowView.mediaPlayerHolder.stopPlayer();
                mediaRowView.imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override // app.recording.DatasetController
    public final Iterator getItemIterator() {
        return this.rows.iterator();
    }

    public final void checkRenderComplete() {
        Locale locale = Locale.getDefault();
        AtomicInteger atomicInteger = this.pendingCount;
        Logger2.debug("g", String.format(locale, "checkRenderCompleteListener: counter=%d", Integer.valueOf(atomicInteger.get())));
        // Decrements before comparing, so a counter already at 0 goes to -1, fires the listener
        // and is set back to 0.
        if (atomicInteger.decrementAndGet() <= 0) {
            CallbackHandler callbackHandler = this.renderListener;
            if (callbackHandler != null) {
                callbackHandler.onRenderComplete(null);
            }
            atomicInteger.set(0);
        }
    }

    /**
     * Scans from just after the row's index field, not rowIndex, and returns true at the first
     * DeviceTextRow or DualTextRow. Example: index 2 among five rows with a DualTextRow at 4 gives
     * true, while the last row always gives false.
     */
    public final boolean hasFollowingBreak(BaseRowView baseRowView) {
        int i = baseRowView.index;
        while (true) {
            i++;
            ArrayList arrayList = this.rows;
            if (i < arrayList.size()) {
                BaseRowView baseRowView2 = (BaseRowView) arrayList.get(i);
                if ((baseRowView2 instanceof DeviceTextRow) || (baseRowView2 instanceof DualTextRow)) {
                    break;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
