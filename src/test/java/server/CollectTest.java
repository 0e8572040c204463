package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.collect.ui.CLDevicesFragment;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.collect.CLActivity;
import devices.DeviceInfo;
import galterel.GalteRel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * Collect against the replacement server: the beds' collection status, a patient's devices and
 * their live values, and a collection started with an interval and stopped, from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectTest {

    private static Element status(AppDriver app, String bed) {
        return app.server.hospital().find("collectStatus", "bed", bed);
    }

    /** Taps the row of the bed (the list's rows are the beds in order), the list swiped until it shows, and returns the devices screen it opens. */
    static CLDevicesFragment openBed(AppDriver app, CLActivity screen, int bed) throws Exception {
        RecyclerView list = screen.findViewById(R.id.patients_recycler_view);
        app.idleUntil(() -> true);
        for (int swipe = 0; swipe < 20 && list.findViewHolderForAdapterPosition(bed - 1) == null; swipe++) {
            list.scrollBy(0, list.getHeight() / 3);
            app.idleUntil(() -> true);
        }
        app.tap(app.show(clickable(list.findViewHolderForAdapterPosition(bed - 1).itemView)));
        app.idleUntil(() -> screen.devicesFragment != null && screen.devicesFragment.isResumed());
        return screen.devicesFragment;
    }

    static View clickable(View view) {
        if (view.hasOnClickListeners())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void bedsShowTheirStatusAndAPatientsDevicesSendTheirValues() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CLActivity screen = (CLActivity) app.openModule("COLLECT");
            RecyclerView list = screen.findViewById(R.id.patients_recycler_view);
            assertEquals(3, list.getAdapter().getItemCount());
            GalteRel bed1 = GalteRel.findBedById("1", screen.collectModule.patients);
            assertTrue(bed1.isCollecting());
            assertEquals(300, bed1.timer.sequence);
            assertFalse(GalteRel.findBedById("2", screen.collectModule.patients).isCollecting());
            assertTrue(AppDriver.texts(screen).stream().anyMatch(t -> t.startsWith("Every 5 mins")));
            for (String name : List.of("Maria Rossi", "John Smith"))
                assertTrue(AppDriver.contrast((TextView) app.show(list, name)) >= 4.5);
            // The module bar names the modules it opens.
            assertTrue(AppDriver.texts(screen).contains(app.service.get().moduleRegistry.getModule("VOICE").title));

            CLDevicesFragment devices = openBed(app, screen, 1);
            app.idleUntil(() -> devices.devices.size() == 2);
            assertTrue(devices.statusText.getText().toString().startsWith("Collecting every 5 mins"));
            assertEquals("Ventilator", ((DeviceInfo) devices.devices.get(0)).title);
            assertEquals("16", ((DeviceInfo) devices.devices.get(0)).params.get(0).value);
            assertEquals("Monitor", ((DeviceInfo) devices.devices.get(1)).title);
            // The first device's card stands in the list's window under a readable collecting banner.
            app.idleUntil(() -> AppDriver.find(devices.getView(), "Ventilator") != null);
            View card = AppDriver.find(devices.getView(), "Ventilator");
            Rect shown = new Rect();
            assertTrue(card.getGlobalVisibleRect(shown) && shown.height() == card.getHeight());
            assertTrue(AppDriver.contrast(devices.statusText) >= 4.5);
            assertEquals(View.GONE, devices.noDevicesView.getVisibility());
            // Nor once the empty view's ten seconds have passed, while the devices are listed.
            long listed = System.currentTimeMillis();
            app.idleUntil(() -> System.currentTimeMillis() - listed > 10500);
            assertEquals(View.GONE, devices.noDevicesView.getVisibility());
            assertEquals("1", app.server.sessions().get(0).values.get("monitor"));

            // The refresh button brings the collection that the server now holds for bed 2.
            status(app, "2").setAttribute("recording", "true");
            app.tap(devices.getView().findViewById(R.id.fragment_cl_toolbar_refresh));
            app.idleUntil(() -> GalteRel.findBedById("2", screen.collectModule.patients).isCollecting());
        }
    }

    @Test
    public void collectionStartsWithTheChosenIntervalAndStops() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            CLActivity screen = (CLActivity) app.openModule("COLLECT");
            CLDevicesFragment devices = openBed(app, screen, 2);
            assertEquals(View.VISIBLE, devices.startButton.getVisibility());

            // An interval as long as the duration is refused on the dialog.
            app.tap(AppDriver.find(devices.getView(), screen.getString(R.string.cl_button_start)));
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((SeekBar) dialog.findViewById(R.id.cl_media_interval)).setProgress(4);
            app.tap(dialog.findViewById(R.id.cl_confirm));
            assertEquals(screen.getString(R.string.cl_dialog_invalid_parameters), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());

            // 5 minutes for 60 minutes.
            ((SeekBar) dialog.findViewById(R.id.cl_media_interval)).setProgress(1);
            ((SeekBar) dialog.findViewById(R.id.cl_media_duration)).setProgress(1);
            app.tap(dialog.findViewById(R.id.cl_confirm));
            app.idleUntil(() -> GalteRel.findBedById("2", screen.collectModule.patients).isCollecting());
            Element status = status(app, "2");
            assertEquals("true", status.getAttribute("recording"));
            assertEquals("300", status.getAttribute("sampling"));
            assertEquals(3600, Long.parseLong(status.getAttribute("end")) - Long.parseLong(status.getAttribute("start")));

            screen.onBackPressed();
            app.idleUntil(() -> true);
            CLDevicesFragment again = openBed(app, screen, 2);
            assertEquals(View.VISIBLE, again.stopButton.getVisibility());
            app.tap(again.stopButton);
            app.idleUntil(() -> !GalteRel.findBedById("2", screen.collectModule.patients).isCollecting());
            assertEquals("false", status.getAttribute("recording"));
        }
    }
}
