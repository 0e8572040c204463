/*
 * Dispatches taps for eleven list and dialog behaviors through one listener, chosen by a code
 * fixed at construction. The three Object fields carry a different trio of objects for each code
 * and are cast back inside each branch. Code 0 opens a note text input dialog, codes 1 and 3
 * expand or collapse device rows, and codes 2 and 4 fill a device monitor dialog's parameter
 * editor. Code 5 toggles a widget panel, and codes 6 to 9 keep an adapter's selected items in step
 * with a checkbox. Any other code flips an order item's dirty flag and rebinds its note section.
 */
package app.cynelio.listeners;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import adapter.AbstractChartViewHolder;
import adapter.BaseViewHolder;
import adapter.WidgetAdapter;

import toasts.ToastUtils;

import app.adapter.CheckBoxBaseViewHolder;
import app.adapter.CheckBoxViewHolder;
import app.adapter.SelectionCheckBoxViewHolder;
import app.adapter.CheckListAdapter;
import app.adapter.ColorItemViewHolder;
import app.adapter.ColorListAdapter;
import app.adapter.EnumAdapter;
import app.adapter.ItemCheckViewHolder;
import app.adapter.SelectionAdapter;
import app.adapter2.OrderAdapter;
import app.adapter2.OrderViewHolder;
import app.archive.Logger2;
import app.cdss.driver.CdssDevice;
import app.cdss.driver.CdssParam;
import app.cdss.driver.DeviceInfo;
import app.zentalin.ui.DeviceMonitorDialog;
import app.clicks.DispatchingCallback;
import app.diary.model.WidgetPatientData;
import app.diary.model2.DiaryAuthor;
import app.diary.model2.DiaryTag;
import app.diary.model2.MediaType;
import app.dgm.util.DgmDispatcher;
import app.model.display.ItemState;

import zentalin.ui.DeviceAdapter;
import zentalin.ui.DeviceListAdapter;
import zentalin.ui.DeviceViewHolder;
import zentalin.ui.ExpandableDeviceHolder;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;

import state.MediaTypeResolver;

public final class WidgetClickListener implements View.OnClickListener {
    /**
     * Each code expects its own object types in the three fields, and a mismatch surfaces as a
     * ClassCastException on click.
     */
    public final int switching_field;
    public final Object val$item;
    public final Object val$callback;
    public final Object val$textField;

    /**
     * Takes the code as its third argument, between the callback and the text field objects.
     */
    public WidgetClickListener(Object item, Object callback, int i, Object textField) {
        this.switching_field = i;
        this.val$item = item;
        this.val$callback = callback;
        this.val$textField = textField;
    }

    /**
     * Always selects code 5; the int argument is not stored.
     */
    public WidgetClickListener(WidgetAdapter widgetAdapter, AbstractChartViewHolder abstractChartViewHolder, WidgetPatientData widgetPatientData, int i) {
        this.switching_field = 5;
        this.val$item = widgetAdapter;
        this.val$callback = abstractChartViewHolder;
        this.val$textField = widgetPatientData;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int i = this.switching_field;
        Object textField = this.val$textField;
        Object callback = this.val$callback;
        Object item = this.val$item;
        switch (i) {
            case 0:
                NoteRenderer noteRenderer = (NoteRenderer) item;
                androidx.savedstate.SavedStateHelpers.logInfo("onClick: viewGenericNote: %s", 1, noteRenderer.TAG, new Object[]{""});
                TextView textView = (TextView) textField;
                String charSequence = textView.getText().toString();
                // Opens text input dialog id 1, pre-filled with the text view's content and
                // answered through a DgmDispatcher with code 11. Unlike the other
                // showTextInputDialog calls in these listeners, which pass true, this one passes
                // false as the last flag.
                DgmDispatcher dgmDispatcher = new DgmDispatcher(11, noteRenderer, textView);
                ((BMActivity) callback).showTextInputDialog(1, charSequence, dgmDispatcher, false);
                return;
            case 1:
                DeviceListAdapter deviceListAdapter = (DeviceListAdapter) item;
                CdssDevice cdssDevice = (CdssDevice) callback;
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) textField;
                // Logs the expanded state before toggling, so the line shows the state being left.
                Logger2.verbose(deviceListAdapter.getLogTag(), String.format("onClick: isExpanded=%s, deviceName=%s", deviceListAdapter.isExpanded(cdssDevice), deviceViewHolder.getTitle().getText()));
                // Toggles the row: an expanded device is shown collapsed, any other is shown
                // expanded. Both calls get a flag that is true when the data live time exceeds the
                // timeout, so 6000 against 5000 gives true and 5000 against 5000 gives false.
                if (deviceListAdapter.isExpanded(cdssDevice)) {
                    deviceViewHolder.showCollapsed(cdssDevice, deviceListAdapter.getDataLiveTime() > deviceListAdapter.getTimeoutMillis());
                } else {
                    deviceViewHolder.showExpanded(cdssDevice, true, deviceListAdapter.getDataLiveTime() > deviceListAdapter.getTimeoutMillis());
                }
                return;
            case 2:
                DeviceListAdapter deviceListAdapter2 = (DeviceListAdapter) item;
                CdssParam cdssParam = (CdssParam) callback;
                Logger2.verbose(deviceListAdapter2.getLogTag(), String.format("onClick: parameter=%s", cdssParam));
                DispatchingCallback dispatchingCallback = deviceListAdapter2.getDataTimer();
                // Without a data timer the click only logs. The timer's target is the dialog that
                // receives the chosen device and parameter.
                if (dispatchingCallback != null) {
                    CdssDevice cdssDevice2 = (CdssDevice) textField;
                    DeviceMonitorDialog deviceMonitorDialog = (DeviceMonitorDialog) dispatchingCallback.target;
                    androidx.savedstate.SavedStateHelpers.logInfo("onDeviceParameterSelected: %s", 1, deviceMonitorDialog.getLogTag(), new Object[]{cdssParam});
                    // Choosing a device parameter sets the device and the parameter and clears the driver.
                    // Branch 4 does the reverse, so these branches leave only one of the two set.
                    deviceMonitorDialog.setCdssDevice(cdssDevice2);
                    deviceMonitorDialog.setCdssParam(cdssParam);
                    deviceMonitorDialog.setDeviceInfo(null);
                    // Hides the button layout and shows the entry layout and the send button,
                    // turning the dialog into the editor for this parameter.
                    deviceMonitorDialog.findViewById(R.id.buttons_layout).setVisibility(8);
                    deviceMonitorDialog.findViewById(R.id.edittext_layout).setVisibility(0);
                    deviceMonitorDialog.findViewById(R.id.send_parameter_button).setVisibility(0);
                    ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext_label)).setText(cdssParam.label);
                    ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext_info)).setText(cdssParam.description);
                    int ordinal = cdssParam.category.ordinal();
                    // Category ordinal 1 sets input type 1 and pre-fills the current value.
                    // Ordinal 2 sets type 12290 and clears the field. Any other ordinal sets type
                    // 1 and leaves whatever text the field already had.
                    if (ordinal == 1) {
                        ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext)).setInputType(1);
                        ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext)).setText(cdssParam.value);
                    } else if (ordinal != 2) {
                        ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext)).setInputType(1);
                    } else {
                        ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext)).setInputType(12290);
                        ((TextView) deviceMonitorDialog.findViewById(R.id.parameter_edittext)).setText("");
                    }
                    // Runs last, after the device, the parameter and the layouts above are set.
                    deviceMonitorDialog.updateInputVisibility();
                    return;
                }
                return;
            case 3:
                DeviceAdapter deviceAdapter = (DeviceAdapter) item;
                DeviceInfo deviceInfo = (DeviceInfo) callback;
                ExpandableDeviceHolder expandableDeviceHolder = (ExpandableDeviceHolder) textField;
                Logger2.verbose(deviceAdapter.getLogTag(), String.format("onClick: isExpanded=%s, deviceName=%s", deviceAdapter.isExpanded(deviceInfo), expandableDeviceHolder.getTitle().getText()));
                // Same toggle as code 1, for a driver row and without the timeout flag; expanding
                // passes true as the first argument.
                if (deviceAdapter.isExpanded(deviceInfo)) {
                    expandableDeviceHolder.collapse(deviceInfo);
                } else {
                    expandableDeviceHolder.expand(true, deviceInfo);
                }
                return;
            case 4:
                DeviceAdapter deviceAdapter2 = (DeviceAdapter) item;
                CdssParam cdssParam2 = (CdssParam) callback;
                Logger2.verbose(deviceAdapter2.getLogTag(), String.format("onClick: parameter=%s", cdssParam2));
                DispatchingCallback dispatchingCallback2 = deviceAdapter2.getAdapterCallback();
                // Without an adapter callback the click only logs, as in code 2.
                if (dispatchingCallback2 != null) {
                    DeviceInfo deviceInfo2 = (DeviceInfo) textField;
                    DeviceMonitorDialog deviceMonitorDialog2 = (DeviceMonitorDialog) dispatchingCallback2.target;
                    androidx.savedstate.SavedStateHelpers.logInfo("onDriverConfigurationSelected: %s", 1, deviceMonitorDialog2.getLogTag(), new Object[]{cdssParam2});
                    // Driver configuration clears the device, which branch 2 sets instead.
                    deviceMonitorDialog2.setCdssDevice(null);
                    deviceMonitorDialog2.setDeviceInfo(deviceInfo2);
                    deviceMonitorDialog2.setCdssParam(cdssParam2);
                    deviceMonitorDialog2.findViewById(R.id.buttons_layout).setVisibility(8);
                    deviceMonitorDialog2.findViewById(R.id.edittext_layout).setVisibility(0);
                    deviceMonitorDialog2.findViewById(R.id.send_parameter_button).setVisibility(0);
                    ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext_label)).setText(cdssParam2.label);
                    ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setText(cdssParam2.value);
                    ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext_info)).setText(cdssParam2.description);
                    // The value was written just before this check, so the fallback branch keeps
                    // it and only ordinal 2 clears it. This branch tests the input type's ordinal,
                    // where code 2 tests the category.
                    int ordinal2 = cdssParam2.inputType.ordinal();
                    if (ordinal2 == 1) {
                        ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setInputType(1);
                        ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setText(cdssParam2.value);
                    } else if (ordinal2 != 2) {
                        ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setInputType(1);
                    } else {
                        ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setInputType(12290);
                        ((TextView) deviceMonitorDialog2.findViewById(R.id.parameter_edittext)).setText("");
                    }
                    deviceMonitorDialog2.updateInputVisibility();
                    return;
                }
                return;
            case 5:
                WidgetAdapter widgetAdapter = (WidgetAdapter) item;
                // The chart holder must also be a BaseViewHolder, since the cast goes through both
                // types.
                BaseViewHolder baseViewHolder = (BaseViewHolder) (AbstractChartViewHolder) callback;
                Logger2.verbose(widgetAdapter.getTag(), String.format("onClick: isViewExpanded=%s, widgetObj=%s", Boolean.valueOf(baseViewHolder.getVisible()), (WidgetPatientData) textField));
                // The holder's visible flag records whether the panel is expanded and is flipped
                // on every click.
                boolean z = baseViewHolder.getVisible();
                View view = baseViewHolder.getSubtitleView();
                View view2 = baseViewHolder.getTitleView();
                View actionView = baseViewHolder.getActionView();
                if (z) {
                    baseViewHolder.setVisible(false);
                    // Collapsing sets the action and subtitle views to GONE and shows the title.
                    actionView.setVisibility(8);
                    view2.setVisibility(0);
                    view.setVisibility(8);
                } else {
                    Logger2.verbose(widgetAdapter.getTag(), "expandPanel");
                    baseViewHolder.setVisible(true);
                    actionView.setVisibility(0);
                    // The action view is made VISIBLE first and then animated in with a duration
                    // argument of 250.
                    ToastUtils.animateIn(actionView, 250L);
                    // Expanding swaps the title for the subtitle, the reverse of the collapse
                    // path.
                    view2.setVisibility(8);
                    view.setVisibility(0);
                }
                // Rebinds every row after either path, not just this one.
                widgetAdapter.notifyDataSetChanged();
                return;
            case 6:
                CheckListAdapter checkListAdapter = (CheckListAdapter) item;
                DiaryAuthor diaryAuthor = (DiaryAuthor) callback;
                String str = checkListAdapter.getTag();
                Logger2.verbose(str, String.format("onBindViewHolder::onClick: %s", diaryAuthor));
                // The checkbox's state at click time decides the update: checked adds the author
                // to the selected items, unchecked removes it.
                if (!((CheckBoxViewHolder) ((CheckBoxBaseViewHolder) textField)).getCheckBox().isChecked()) {
                    // A remove that returns false only logs a warning and changes nothing.
                    if (checkListAdapter.getSelectedItems().remove(diaryAuthor)) {
                        androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: removed! selectedItems: %s", 1, str, new Object[]{checkListAdapter.getSelectedItems()});
                        return;
                    } else {
                        androidx.savedstate.SavedStateHelpers.logWarn("onBindViewHolder: remove failed! selectedItems: %s", 1, str, new Object[]{checkListAdapter.getSelectedItems()});
                        return;
                    }
                }
                checkListAdapter.getSelectedItems().add(diaryAuthor);
                androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: added! selectedItems: %s", 1, str, new Object[]{checkListAdapter.getSelectedItems()});
                return;
            case 7:
                EnumAdapter enumAdapter = (EnumAdapter) item;
                MediaType mediaType = (MediaType) callback;
                String str2 = enumAdapter.getTag();
                Logger2.verbose(str2, String.format("onBindViewHolder::onClick: %s", mediaType));
                // Same checkbox-driven add or remove as code 6, here for a media type.
                if (!((ItemCheckViewHolder) textField).getCheckBox().isChecked()) {
                    if (enumAdapter.getSelectedItems().remove(mediaType)) {
                        androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: removed! selectedItems: %s", 1, str2, new Object[]{enumAdapter.getSelectedItems()});
                        return;
                    } else {
                        androidx.savedstate.SavedStateHelpers.logWarn("onBindViewHolder: remove failed! selectedItems: %s", 1, str2, new Object[]{enumAdapter.getSelectedItems()});
                        return;
                    }
                }
                enumAdapter.getSelectedItems().add(mediaType);
                androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: added! selectedItems: %s", 1, str2, new Object[]{enumAdapter.getSelectedItems()});
                return;
            case 8:
                SelectionAdapter selectionAdapter = (SelectionAdapter) item;
                MediaTypeResolver mediaTypeResolver = (MediaTypeResolver) callback;
                String str3 = selectionAdapter.getLogTag();
                Logger2.verbose(str3, String.format("onBindViewHolder::onClick: %s", mediaTypeResolver));
                // Same pattern again, for a MediaTypeResolver in the selection adapter.
                if (!((SelectionCheckBoxViewHolder) textField).getCheckBox().isChecked()) {
                    if (selectionAdapter.getSelectedItems().remove(mediaTypeResolver)) {
                        androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: removed! selectedItems: %s", 1, str3, new Object[]{selectionAdapter.getSelectedItems()});
                        return;
                    } else {
                        androidx.savedstate.SavedStateHelpers.logWarn("onBindViewHolder: remove failed! selectedItems: %s", 1, str3, new Object[]{selectionAdapter.getSelectedItems()});
                        return;
                    }
                }
                selectionAdapter.getSelectedItems().add(mediaTypeResolver);
                androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: added! selectedItems: %s", 1, str3, new Object[]{selectionAdapter.getSelectedItems()});
                return;
            case 9:
                ColorListAdapter colorListAdapter = (ColorListAdapter) item;
                DiaryTag diaryTag = (DiaryTag) callback;
                String str4 = colorListAdapter.getTag();
                Logger2.verbose(str4, String.format("onBindViewHolder::onClick: %s", diaryTag));
                ColorItemViewHolder colorItemViewHolder = (ColorItemViewHolder) textField;
                CompoundButton checkBox = colorItemViewHolder.getCheckBox();
                // Unlike codes 6 to 8, this branch flips the checkbox itself before reading it. A
                // checked box becomes unchecked and its tag is removed, and an unchecked one
                // becomes checked and its tag is added.
                checkBox.setChecked(!checkBox.isChecked());
                if (!colorItemViewHolder.getCheckBox().isChecked()) {
                    if (colorListAdapter.getSelectedItems().remove(diaryTag)) {
                        androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: removed! selectedItems: %s", 1, str4, new Object[]{colorListAdapter.getSelectedItems()});
                        return;
                    } else {
                        androidx.savedstate.SavedStateHelpers.logWarn("onBindViewHolder: remove failed! selectedItems: %s", 1, str4, new Object[]{colorListAdapter.getSelectedItems()});
                        return;
                    }
                }
                colorListAdapter.getSelectedItems().add(diaryTag);
                androidx.savedstate.SavedStateHelpers.logInfo("onBindViewHolder: added! selectedItems: %s", 1, str4, new Object[]{colorListAdapter.getSelectedItems()});
                return;
            default:
                // In this branch the item is the order adapter, the callback is the item state and
                // the text field is the order row holder.
                OrderAdapter orderAdapter = (OrderAdapter) item;
                ItemState itemState = (ItemState) callback;
                Logger2.verbose(orderAdapter.getLogTag(), String.format("onClick: order=%s", itemState.owner));
                // Flips the item's dirty flag, false to true or true to false, then rebinds the
                // clicked holder's note section with the updated item.
                itemState.dirty = !itemState.dirty;
                orderAdapter.bindNoteSection(itemState, (OrderViewHolder) textField);
                return;
        }
    }
}
