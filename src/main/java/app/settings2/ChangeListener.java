/*
 * Callbacks for a PropertyEntry replacement and for a selected ServerError.
 */
package app.settings2;

import app.error.ServerError;

public interface ChangeListener {
    void onChanged(PropertyEntry originalEntry, PropertyEntry newEntry);
    void onSelected(ServerError error);
}
