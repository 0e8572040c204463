package app.ui.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtils2Test {

    @Test
    public void silenceDurationsReadTheirUnitsFromTheAppStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1 min", DateUtils2.formatDuration(context, 1));
        assertEquals("45 mins", DateUtils2.formatDuration(context, 45));
        assertEquals("90 mins", DateUtils2.formatDuration(context, 90));
        assertEquals("2 hours", DateUtils2.formatDuration(context, 120));
        assertEquals("1 day", DateUtils2.formatDuration(context, 1500));
    }
}
