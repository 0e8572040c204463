/*
 * Holds the views of one dataset selection row, which SwitchRowAdapter.onCreateViewHolder looks up
 * once by id and onBindViewHolder fills for each row.
 */
package app.list2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

public final class SwitchRowHolder extends BaseRowHolder {
    public SwitchCompat toggle;

    public TextView title;
    public TextView subtitle;

    public View firstAction;
    public View secondAction;
    public View divider;

    public ImageView icon;

    public SwitchRowHolder(@NonNull View itemView) {
        super(itemView);
    }
}
