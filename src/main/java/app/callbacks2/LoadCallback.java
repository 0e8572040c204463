/*
 * Callback contract that receives a server error, a text message and a refresh request.
 */
package app.callbacks2;

import app.error.ServerError;

public interface LoadCallback {
  void setListener(ServerError error);
  void showMessage(String message);
  void refresh();
}
