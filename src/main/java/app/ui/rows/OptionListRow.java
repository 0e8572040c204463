/*
 * Row whose value is picked from, or typed into, an open list built over the parameter's data
 * items. bind attaches an adapter, the label selector and an OpenListChangeListener, then styles
 * the list's text editor. In edit mode, bind also selects the first checked item and restores the
 * last typed text. The items' checked flags hold the selection that the listener and
 * clearSelections update. refresh copies the list's text and chosen item id into the last value
 * and index when the row has changed.
 */
package app.ui.rows;

import com.dorsaza.app.digistatmobile.R;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.dorsaza.commonlib.ui.UMSOpenList;

import java.util.Iterator;

import app.archive.Logger2;
import app.content.model.ChoiceItem;
import app.vitalsigns.DateFormats;
import app.vitalsigns.dataset.VitalSignsBaseFragment;

/**
 * Row item with options list.
 */
public final class OptionListRow extends BaseRowView {
    public static final int MODE = 0;

    public UMSOpenList openList;

    /**
     * Static so the listener can pass in its owner row; items that are already unchecked are left
     * as they are.
     */
    public static void clearSelections(OptionListRow row) {
        Iterator<ChoiceItem> it = row.parameter.dataItems.iterator();
        while (it.hasNext()) {
            ChoiceItem entry = it.next();
            if (entry.isCheckedFlag()) {
                entry.setChecked(false);
            }
        }
    }

    public OptionListRow(int resId) {
        super(resId);
    }

    @Override
    public final void bind(VitalSignsBaseFragment fragment, View view) {

        super.bind(fragment, view);

        Logger2.verbose("v", "renderRow");

        // Without a fragment or context only a warning is logged, and the open list is not bound.
        if (fragment != null && fragment.getContext() != null) {

            FragmentActivity activity = fragment.getActivity();
            DatasetItemAdapter adapterList = new DatasetItemAdapter(activity,
                    android.R.layout.simple_spinner_item,
                    parameter.dataItems,
                    1);

            // set new
            adapterList.context = activity;
            adapterList.list = parameter.dataItems;

            // attach view
            openList = this.rowView.findViewById(R.id.open_list);
            openList.setAdapter(adapterList);
            openList.setItemSelector(new OptionLabelSelector());
            openList.setOnChangeListener(new OpenListChangeListener(this));

            // set proper filter
            EditText editText = openList.getEditor();
            // set text input type
            DateFormats.configureEditText(editText);
            // clear hint
            editText.setHint("");

            // set hint color
            editText.setHintTextColor(getItem().getHostContext().getResources().getColor(R.color.dark_grey));

            // change bg color
            Drawable bg = editText.getBackground();
            // change color
            bg.setColorFilter(fragment.getResources().getColor(R.color.active_ul), PorterDuff.Mode.SRC_ATOP);

            // set open editable
            editText.setFocusableInTouchMode(true);

            // init only for item in edit mode
            if (editMode) {

                // select current
                int last = 0;
                // Finds the position of the first checked item; e.g. items A, B (checked), C give
                // last = 1, while no checked item leaves found false.
                boolean found = false;
                for (ChoiceItem choiceItem : parameter.dataItems) {
                    // selected
                    if (choiceItem.isCheckedFlag()) {
                        found = true;
                        break;
                    }
                    // update position
                    last++;
                }

                // -1 is passed when no item is checked.
                openList.choose(found ? last : -1);
                // has value?
                if (lastValue != null && !lastValue.isEmpty()) {
                    if (editMode) {
                        openList.setText(lastValue);
                    } else {
                        openList.setText(parameter.value);
                    }
                } else {
                    // An empty or null last value clears the list's text.
                    openList.setText("");
                }
            }
        } else {
            Logger2.warn("v", "renderRow: WARN: fragment or context is null!");
        }
    }

    @Override
    public final void refresh() {
        Logger2.verbose("v", "updateLastValue: changed=" + changed + ", item=" + parameter);
        // When nothing changed, the last value and index keep their earlier contents.
        if (changed) {
            setLastValue(openList.getText());
            // The id comes from the selected ChoiceItem, so a pick stores its id rather than its
            // label.
            int selected = openList.getSelectedIndex();
            if (selected >= 0) {
                setLastIndex(((ChoiceItem) this.openList.getSelectedItem()).id);
            } else {
                // no selected index, will use the written text
                setLastIndex("");
            }
        }
    }
}
