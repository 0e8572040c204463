/*
 * Relays edits of an open list back to its OptionListRow. Typed text clears the chosen index,
 * while a pick stores the chosen item's id. Both paths recompute the changed flag against the
 * original value and index, and uncheck the row's items through clearSelections.
 */
package app.ui.rows;

import com.dorsaza.commonlib.ui.UMSOpenList;

import app.content.model.ChoiceItem;

public final class OpenListChangeListener implements UMSOpenList.OnChangeListener {
    public final OptionListRow owner;

    public OpenListChangeListener(OptionListRow owner) {
        this.owner = owner;
    }

    @Override
    public final void onInput(String value) {

        OptionListRow row = owner;
        row.setLastValue(value);
        row.setLastIndex("");
        // Compared without case, so typing "yes" over an original "Yes" counts as a change only
        // because the index differs, e.g. an originalIndex of "2".
        boolean changed = !value.equalsIgnoreCase(row.originalValue) || !row.lastIndex.equalsIgnoreCase(row.originalIndex);
        row.setChanged(changed);

        OptionListRow.clearSelections(row);
    }

    @Override
    public final void onSelect(int newIndex,
                               String value) {

        OptionListRow row = owner;
        ChoiceItem selectedItem = (ChoiceItem) row.openList.getSelectedItem();
        row.setLastIndex(selectedItem.id);
        row.setLastValue(value);
        boolean changed = !value.equalsIgnoreCase(row.originalValue) || !row.lastIndex.equalsIgnoreCase(row.originalIndex);
        row.setChanged(changed);

        OptionListRow.clearSelections(row);

        // Re-checked after clearSelections, so the picked item ends up as the only checked one.
        selectedItem.setChecked(true);
    }
}
