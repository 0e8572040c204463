/*
 * Callbacks a collect screen implements to show results, choices, targets and errors and to
 * refresh or reset its view, on top of the module event listener.
 */
package app.collect;

import app.common.Bed;
import app.error.ServerError;
import app.modules2.ModuleEventListener;
import recordingstatus.RecordingStatus;

public interface CLCallbacks extends ModuleEventListener {
   void onRefreshView();

   void showRecord(ServerError result);

   void showChoice(Bed handler, ServerError result);

   void showError(ServerError result);

   void showTarget(RecordingStatus status, ServerError result);

   void showDetail(ServerError result);

   void onResetView();

   void showSummary(ServerError result);

   void showWarning(ServerError result);

   void showPair(RecordingStatus first, RecordingStatus second, ServerError result);

   void showInfo(ServerError result);
}
