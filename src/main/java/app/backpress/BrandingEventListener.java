/*
 * Reacts to property changes reported to a LoginActivityBase. A property named Logo starts a
 * bitmap load through the service's resource manager, with the activity passed along. One named
 * Title is handed to the UI thread as a DispatchRunnable. Every other name is ignored.
 */
package app.backpress;

import app.clicks.DispatchRunnable;
import app.error.ServerError;
import app.settings2.ChangeListener;
import app.settings2.PropertyEntry;

import com.dorsaza.app.digistatmobile.LoginActivityBase;

public final class BrandingEventListener implements ChangeListener {
    public final LoginActivityBase activity;

    public BrandingEventListener(LoginActivityBase loginActivityBase) {
        this.activity = loginActivityBase;
    }

    @Override // app.settings2.ChangeListener
    public final void onSelected(ServerError serverError) {
    }

    @Override // app.settings2.ChangeListener
    public final void onChanged(PropertyEntry propertyEntry, PropertyEntry propertyEntry2) {
        String str = propertyEntry.name;
        // The comparison ignores case, so "logo" and "LOGO" match too; the name must be non-null
        // or this call throws.
        boolean equalsIgnoreCase = str.equalsIgnoreCase("Logo");
        LoginActivityBase loginActivityBase = this.activity;
        if (equalsIgnoreCase) {
            loginActivityBase.serviceHelper.service.getResourceManager().loadBitmap(propertyEntry.value, loginActivityBase);
        } else if (str.equalsIgnoreCase("Title")) {
            // The update goes through runOnUiThread so any view change happens on the UI thread;
            // the runnable gets this listener and the changed entry.
            loginActivityBase.runOnUiThread(new DispatchRunnable(9, this, propertyEntry));
        }
    }
}
