/*
 * Shows a dataset one page at a time. addItem turns each Measurement into a BasePage chosen by its
 * decremented type code, and selectedIndex picks the page that renderSelected draws into the
 * container. The inherited list builders and checks walk all pages, while refreshAll and
 * finishSelected touch only the selected one. Page indices come from the list size at insertion,
 * so they equal list positions as long as pages are only appended.
 */
package app.recording;

import app.collections.ViewUtils;
import app.content.model.Measurement;
import app.form.BasePage;
import app.form.EditablePage;
import app.form.GridPage;
import app.form.LabelPage;
import app.form.MediaPage;
import app.form.ParamInputPage;
import app.form.ScorePage;
import app.form.SlashFieldPage;
import app.form.TimestampPage;
import app.form.ValuePage;
import app.ui.util2.CountdownTimer;
import app.vitalsigns.dataset.VSDatasetFragment;

import app.common.CallbackHandler;

import chart2.ArrayUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class SequentialDatasetController extends DatasetController {
    public final ArrayList items = new ArrayList();
    /**
     * Must lie within items for getSelected, renderSelected and refreshAll, and nothing here
     * checks the bound.
     */
    public int selectedIndex = 0;

    public final Measurement getSelectedComponent() {
        return ((BasePage) this.items.get(this.selectedIndex)).parameter;
    }

    /**
     * Relies on page.index matching its list position; with three pages only index 2 is last.
     */
    public final boolean isLastItem(BasePage basePage) {
        int index = basePage.index;
        ArrayList arrayList = this.items;
        return (arrayList != null ? arrayList.size() : 0) - 1 == index;
    }

    public final void renderSelected(VSDatasetFragment vSDatasetFragment) {
        this.container.removeAllViews();
        BasePage page = (BasePage) this.items.get(this.selectedIndex);
        page.active = true;
        page.render(vSDatasetFragment, this.container);
        page.restored = true;
        // The keyboard stays open only for raw types 4, 2, 3 and 9; this uses typeOf without the
        // decrement that addItem applies.
        int type = ViewUtils.typeOf(((BasePage) this.items.get(this.selectedIndex)).parameter.typeCode);
        if (type != 4 && type != 2 && type != 3 && type != 9) {
            getVSActivity().hideKeyboard();
        }
    }

    public final void finishSelected() {
        ArrayList arrayList = this.items;
        // Skips an empty list or a null slot, though an out-of-range selectedIndex on a non-empty
        // list still throws.
        if (!arrayList.isEmpty() && arrayList.get(this.selectedIndex) != null) {
            ((BasePage) arrayList.get(this.selectedIndex)).refresh2();
        }
    }

    @Override // app.recording.DatasetController
    public final Iterator getItemIterator() {
        return this.items.iterator();
    }

    /**
     * Refreshes only the selected page, and throws if items is empty.
     */
    @Override // app.recording.DatasetController
    public final void refreshAll() {
        ((BasePage) this.items.get(this.selectedIndex)).refresh();
    }

    public final void addItem(Measurement measurement) {
        // Decremented codes 1 to 3 give a ValuePage with second argument 0, and 10 gives one with
        // 1 plus a CountdownTimer. Codes 4 and 13 give an EditablePage with 0 and 1. Code 9 and
        // any unlisted code reach default, and that measurement is not added at all.
        int type = ArrayUtils.decrementChecked(ViewUtils.typeOf(measurement.typeCode));
        ArrayList arrayList = this.items;
        BasePage basePage;
        switch (type) {
            case 1:
                basePage = new ValuePage(arrayList.size(), 0);
                break;
            case 2:
                basePage = new ValuePage(arrayList.size(), 0);
                break;
            case 3:
                basePage = new ValuePage(arrayList.size(), 0);
                break;
            case 4:
                basePage = new EditablePage(arrayList.size(), 0);
                break;
            case 5: {
                GridPage gridPage = new GridPage(arrayList.size());
                basePage = gridPage;
                gridPage.selectedRow = null;
                break;
            }
            case 6: {
                SlashFieldPage slashFieldPage = new SlashFieldPage(arrayList.size());
                basePage = slashFieldPage;
                slashFieldPage.firstValue = "";
                slashFieldPage.secondValue = "";
                slashFieldPage.firstInput = null;
                slashFieldPage.secondInput = null;
                slashFieldPage.separator = null;
                break;
            }
            case 7: {
                MediaPage mediaPage = new MediaPage(arrayList.size());
                basePage = mediaPage;
                mediaPage.recorder = new CallbackHandler();
                mediaPage.player = null;
                mediaPage.mediaFile = null;
                mediaPage.recordButton = null;
                mediaPage.playButton = null;
                break;
            }
            case 8:
                basePage = new ParamInputPage(arrayList.size(), ParamInputPage.KIND_PLAIN);
                break;
            case 10: {
                ValuePage valuePage = new ValuePage(arrayList.size(), 1);
                basePage = valuePage;
                valuePage.timer = new CountdownTimer();
                break;
            }
            case 11: {
                ScorePage scorePage = new ScorePage(arrayList.size());
                basePage = scorePage;
                scorePage.options = null;
                scorePage.selectedPosition = 0;
                scorePage.selectedText = "";
                break;
            }
            case 12: {
                TimestampPage timestampPage = new TimestampPage(arrayList.size());
                basePage = timestampPage;
                timestampPage.timestamp = 0L;
                timestampPage.year = -1;
                timestampPage.month = -1;
                timestampPage.day = -1;
                timestampPage.hour = -1;
                timestampPage.minute = -1;
                break;
            }
            case 13:
                basePage = new EditablePage(arrayList.size(), 1);
                break;
            case 14:
                basePage = new LabelPage(arrayList.size());
                break;
            default:
                return;
        }
        // editMode has to be copied before bindParameter, which reads it to decide whether the
        // measurement's value and description are cleared.
        basePage.controller = this;
        basePage.editMode = this.editMode;
        basePage.bindParameter(measurement);
        // Appended after construction, so the index passed to the page equals its position here.
        arrayList.add(basePage);
    }

    public final BasePage getSelected() {
        return (BasePage) this.items.get(this.selectedIndex);
    }
}
