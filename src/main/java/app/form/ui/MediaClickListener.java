/*
 * Click handler that opens one media item through the gallery callback held by the owning
 * FieldListAdapter. It passes the stored url, name and MIME type, and kind decides at click time
 * whether the item is sent as an image or as audio.
 */
package app.form.ui;

import android.view.View;

import dispatch.IndexedCallback;
import types.MediaType;

public final class MediaClickListener implements View.OnClickListener {

  public final FieldListAdapter owner;
  public final String url;
  public final String name;
  public final String mimeType;

  public final int kind;

  public MediaClickListener(FieldListAdapter owner, String url, String name, String mimeType, int audioOrImage, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.url = url;
    this.name = name;
    this.mimeType = mimeType;
  }

  @Override
  public void onClick(View v) {
    // Kind 0 opens the item as IMAGE; every other value, such as 1 or -1, falls to the default
    // branch and opens it as AUDIO.
    switch (this.kind) {
      case 0: {
        // The theme is read from the owner on each click, so a callback that is set or cleared
        // after construction takes effect; when it is null the click does nothing.
        IndexedCallback theme = this.owner.theme;
        if (theme != null) {
          theme.openMediaGallery(this.url, this.name, MediaType.IMAGE, this.mimeType);
        }
      }
      break;

      default: {
        IndexedCallback theme = this.owner.theme;
        if (theme != null) {
          theme.openMediaGallery(this.url, this.name, MediaType.AUDIO, this.mimeType);
        }
      }
    }
  }
}
