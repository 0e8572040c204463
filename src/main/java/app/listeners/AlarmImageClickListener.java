package app.listeners;

import com.dorsaza.app.digistatmobile.modules.fennelia.SCMActivity;
import com.dorsaza.commonlib.IGenericClickListener;

/**
 * Click on the alarm image of the alarm screen's bar, shown while a bed is alarmed: the screen
 * then lists all patients, so the alarmed beds can be seen.
 */
public final class AlarmImageClickListener implements IGenericClickListener {
    public final int kind;
    public final SCMActivity activity;

    public AlarmImageClickListener(int kind, SCMActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(Object data) {
        this.activity.showAllPatients();
    }
}
