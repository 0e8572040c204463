package app.list2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Generics holder component, holds an image, its label and a progress indicator
 */
public final class ProgressItemHolder extends BaseProgressHolder {
     /**
      * Views are assigned by ProgressItemAdapter.onCreateViewHolder. progress stays null when the
      * alternative layout is used.
      */
     public ImageView   icon;
     public TextView    label;
     public ProgressBar progress;

    public ProgressItemHolder(@NonNull View itemView) {
        super(itemView);
    }
}
