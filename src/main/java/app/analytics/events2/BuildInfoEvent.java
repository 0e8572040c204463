/*
 * Analytics event carrying Build.DISPLAY, read once when the class is initialized.
 */
package app.analytics.events2;

import android.os.Build;

import com.dorsaza.commonlib.analytics.model.Event;

public final class BuildInfoEvent extends Event {

    public static final String display = Build.DISPLAY;

    public BuildInfoEvent(Enum type) {
        super(type);
    }
}
