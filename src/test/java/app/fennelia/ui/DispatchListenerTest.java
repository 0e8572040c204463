package app.fennelia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.rows.TextParamRow;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchListenerTest {
    @Test
    public void debouncedTextRowEditBecomesTheRowsLastValueOnTheMainThread() {
        TextParamRow row = new TextParamRow(0);
        row.editor = new EditText(RuntimeEnvironment.getApplication());
        row.setLastValue("70");
        row.editor.setText("72");

        new DispatchListener(13, row).onUpdate();
        assertEquals("70", row.lastValue);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("72", row.lastValue);
    }
}
