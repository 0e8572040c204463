package app.list2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Generics holder component, holds an image and its label
 */
public final class ImageItemHolder extends BaseImageHolder {
     /**
      * icon and label are assigned by ImageItemAdapter.onCreateViewHolder. Both are null before
      * then.
      */
     public ImageView icon;
     public TextView  label;

    public ImageItemHolder(@NonNull View itemView) {
        super(itemView);
    }
}
