/*
 * Runs one data-update request for a widget kind chosen by type: 0 for the grid widget, 1 for the
 * login widget and any other value for the vitals widget. Each branch reads a static field of its
 * provider and logs under the provider's tag. It then asks the DGMWidgetManager from
 * getInstance(context) to refresh data for that provider class.
 */
package app.widget2;

import app.archive.Logger2;

import android.content.Context;

import app.widget.DGMWidgetManager;

import com.dorsaza.app.digistatmobile.widget.scm.GridWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.user.LoginWidgetProvider;
import com.dorsaza.app.digistatmobile.widget.vitals.VSWidgetProvider;

public final class WidgetUpdateTask implements Runnable {
    public final int type;
    public final Context context;

    /**
     * The type is fixed at construction, so a task always targets the same widget kind.
     */
    public WidgetUpdateTask(Context context, int typeV)
    {
        this.type = typeV;
        this.context = context;
    }

    @Override
    public final void run(){
        Context context = this.context;

        switch(this.type) {
            case 0:
                boolean systemUnreliable = GridWidgetProvider.s_bolIsSystemUnReliable;
                Logger2.debug("GridWidgetProvider", "onEnabled: requestDataUpdate...");
                DGMWidgetManager.getInstance(context).requestDataUpdate(GridWidgetProvider.class);
                return;
            case 1:
                boolean userLogged = LoginWidgetProvider.isUserLogged;
                Logger2.debug("LoginWidgetProvider", "onEnabled: requestDataUpdate...");
                DGMWidgetManager.getInstance(context).requestDataUpdate(LoginWidgetProvider.class);
                return;
            // Negative values and values above 1 also land here.
            default:
                int badgeData = VSWidgetProvider.badgeData;
                Logger2.debug("VSWidgetProvider", "onEnabled: requestDataUpdate...");
                DGMWidgetManager.getInstance(context).requestDataUpdate(VSWidgetProvider.class);
                return;
        }

    }




}
