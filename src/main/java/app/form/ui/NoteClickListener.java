/*
 * Click handler shared by two list adapters, with the behaviour fixed by a mode set at
 * construction. Modes 0 to 2 cast the adapter to MediaAdapter and the item to PlaybackSession,
 * then pass the position and item to that adapter's NoteExpandListener, either always or depending
 * on whether the session is playing. Any other mode casts them to DiaryEntryAdapter and DiaryNote,
 * flips the note's locked flag, reports newly locked notes through the adapter's
 * DelegatingCallback and redraws the row.
 */
package app.form.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DiaryEntryAdapter;
import app.archive.Logger2;
import app.diary.model2.DiaryNote;
import app.model4.PlaybackSession;
import app.vitals.datasets.DelegatingCallback;

public final class NoteClickListener implements View.OnClickListener {

  public final        int mode;
  public final        int position;
  public final        RecyclerView.Adapter adapter;
  public final        Object item;

  /**
   * Media-adapter form; its argument order differs from the general constructor below, which
   * accepts any adapter and item.
   */
  public NoteClickListener(PlaybackSession item, MediaAdapter adapter, int position, int mode) {
    this.mode = mode;
    this.item = item;
    this.adapter = adapter;
    this.position = position;
  }

  public NoteClickListener(RecyclerView.Adapter adapter, int position, Object item, int mode) {
    this.mode = mode;
    this.adapter = adapter;
    this.position = position;
    this.item = item;
  }

  @Override
  public void onClick(View v) {
    Object item = this.item;
    int position = this.position;
    RecyclerView.Adapter adapter = this.adapter;
    // The mode must match the types of the adapter and item that were given; a mismatch fails with
    // ClassCastException when the row is clicked, not when the listener is built.
    switch (this.mode) {
      case 0: {
        // Mode 0 forwards every click; the listener is read on each click, and a null listener
        // makes the click do nothing.
        NoteExpandListener listener = ((MediaAdapter) adapter).listener;
        if (listener != null) {
          listener.onItemToggled(position, (PlaybackSession) item);
        }
      }
      break;

      case 1: {
        PlaybackSession song = (PlaybackSession) item;
        // Mode 1 forwards only while the session is not playing; mode 2 below forwards only while
        // it is.
        if (!song.isPlaying()) {
          NoteExpandListener listener = ((MediaAdapter) adapter).listener;
          if (listener != null) {
            listener.onItemToggled(position, song);
          }
        }
      }
      break;

      case 2: {
        PlaybackSession song = (PlaybackSession) item;
        if (song.isPlaying()) {
          NoteExpandListener listener = ((MediaAdapter) adapter).listener;
          if (listener != null) {
            listener.onItemToggled(position, song);
          }
        }
      }
      break;

      default: {
        DiaryEntryAdapter diaryNotesAdapter = (DiaryEntryAdapter) adapter;
        DiaryNote diaryNote = (DiaryNote) item;
        int id = diaryNote.getId();
        String message = String.format("onNoteExpandStatusChange: position: %d, note id: %d", position, id);
        Logger2.verbose(diaryNotesAdapter.getLogTag(), message);
        // The flag is flipped before the callback runs: a note whose locked value was false
        // becomes true and is passed to onExpandNote, while one that was true becomes false with
        // no callback.
        boolean local = diaryNote.locked;
        diaryNote.locked = !local;
        if (!local) {
          DelegatingCallback listener = diaryNotesAdapter.listener;
          if (listener != null) {
            listener.onExpandNote(diaryNote);
          }
        }
        // The row is redrawn in both cases so that its view shows the new flag.
        diaryNotesAdapter.notifyItemChanged(position);
      }
    }
  }

}
