/*
 * Click action that asks the owning DetailRowAdapter's eventListener to open a gallery for one
 * item, passing its id, name, code and index. Mode 0 passes 7 as the third argument, and any other
 * mode passes 8. The eventListener is read at click time, and if it is null the click does
 * nothing.
 */
package app.list2;

import android.view.View;

import app.dataset.details.CallbackHolder;

public final class ViewerClickListener implements View.OnClickListener {
    public final int mode;
    public final DetailRowAdapter owner;
    public final String itemId;
    public final String itemName;
    public final String itemCode;
    public final Integer itemIndex;
    public ViewerClickListener(DetailRowAdapter owner, String itemId, String itemName, String itemCode, Integer itemIndex, int value) {
        this.mode     = value;
        this.owner    = owner;
        this.itemId  = itemId;
        this.itemName  = itemName;
        this.itemCode  = itemCode;
        this.itemIndex  = itemIndex;
    }
    @Override
    public final void onClick(View view) {
        DetailRowAdapter owner2 = owner;
        switch (mode) {
            case 0: {
            CallbackHolder listener = owner2.eventListener;
        if (listener != null) listener.openGallery(itemId, itemName, 7, itemCode, itemIndex);
        return;
    }
            default: {
            CallbackHolder listener = owner2.eventListener;
        if (listener != null) listener.openGallery(itemId, itemName, 8, itemCode, itemIndex);
        return;
    }
        }
    }
}
