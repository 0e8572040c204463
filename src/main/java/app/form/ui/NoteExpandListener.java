package app.form.ui;

import app.model4.PlaybackSession;

/**
 * Gets the adapter position and session whose toggle was clicked.
 */
public interface NoteExpandListener {
  void onItemToggled(int adapterPosition, PlaybackSession item);
}
