/*
 * Concrete placeholder view holder that adds nothing to its parent's constructor.
 */
package app.form.ui;

import android.view.View;

public final class EmptyViewHolder extends ItemPlaceholderViewHolder {

  public EmptyViewHolder(View view) {
    super(view);
  }

}
