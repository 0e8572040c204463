package app.list2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import app.content.model.ItemGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimestampAdapterTest {

    private static ItemGroup group(String date, int entries) {
        ItemGroup group = new ItemGroup();
        group.date = date;
        group.entries = new ArrayList();
        for (int i = 0; i < entries; i++) group.entries.add(new Object());
        return group;
    }

    private static String shown(TimestampAdapter adapter, int position) {
        TextHolder holder = adapter.onCreateViewHolder(new FrameLayout(adapter.context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.textView.getText().toString();
    }

    @Test
    public void historyColumnShowsServerSecondsAsTimeAndDateButOnlyTheTimeForToday() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            check();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void check() {
        Context context = RuntimeEnvironment.getApplication();
        long past = 1709641800L;
        long now = System.currentTimeMillis() / 1000L;
        TimestampAdapter adapter = new TimestampAdapter();
        adapter.context = context;
        adapter.items = new ArrayList();
        adapter.items.add(group(String.valueOf(past), 2));
        adapter.items.add(group(String.valueOf(now), 1));
        adapter.items.add(group("0", 1));
        adapter.items.add(group(String.valueOf(past), 0));

        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
        java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(context);
        assertEquals(time.format(new Date(past * 1000L)) + "\n" + date.format(new Date(past * 1000L)),
                shown(adapter, 0));
        assertEquals(time.format(new Date(now * 1000L)) + "\n ", shown(adapter, 1));
        assertEquals("N/A", shown(adapter, 2));
        assertEquals("N/A", shown(adapter, 3));
    }
}
