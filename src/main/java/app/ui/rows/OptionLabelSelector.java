/*
 * Makes the open list show each ChoiceItem by its label.
 */
package app.ui.rows;

import com.dorsaza.commonlib.ui.UMSOpenList;

import app.content.model.ChoiceItem;

public final class OptionLabelSelector implements UMSOpenList.ItemSelector {
    @Override
    public final String select(Object obj) {
        return ((ChoiceItem) obj).label;
    }
}
