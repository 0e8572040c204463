package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.mypatients.BedListFragment;
import app.mypatients.MyPatientsFragment;
import app.mypatients.PatientListFragment;
import app.mypatients.PatientSearchFragment;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.domain.DomainModule;
import com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity;
import com.google.android.material.navigation.NavigationView;

import core.BedInfo;
import core.DomainItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * My Patients against the replacement server: the beds set up from the bed list (one by its switch,
 * all from the menu), the patient search, and My Patients switched off and on from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPatientsTest {

    /** Opens My Patients from the home screen's menu item, as a user taps it. */
    private static MyPatientsActivity open(AppDriver app, int menuItem) throws Exception {
        shadowOf(app.home()).clickMenuItem(menuItem);
        Intent intent = shadowOf(app.home()).getNextStartedActivity();
        return open(app, intent);
    }

    private static MyPatientsActivity open(AppDriver app, Intent intent) throws Exception {
        // As the system starts it: the service connection comes in before the window is first laid out.
        MyPatientsActivity screen = Robolectric.buildActivity(MyPatientsActivity.class, intent).setup().get();
        app.idleUntil(() -> screen.serviceHelper.serviceBound);
        return screen;
    }

    private static BedInfo bed(AppDriver app, String id) {
        for (Object bed : ((DomainModule) app.service.get().moduleRegistry.getModule("Domain")).beds)
            if (((BedInfo) bed).id.equals(id))
                return (BedInfo) bed;
        throw new AssertionError("no bed " + id);
    }

    /**
     * Taps the shown text (see {@link AppDriver#tap(View)}) once the window has drawn its next frame, the list
     * first swiped up by half its height at a time until the text shows in the window.
     */
    static void tap(RecyclerView list, String text) {
        for (int swipes = 0; swipes < 20; swipes++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View view = AppDriver.find(list, text);
            if (view != null && view.getGlobalVisibleRect(new Rect())) {
                AppDriver.tap(view);
                return;
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        throw new AssertionError(text + " is not in the list");
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void bedListSwitchAndMenuSetUpMyBedsOnTheServer() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            // A screen used by touch, as the switches are.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
            MyPatientsActivity screen = open(app, R.id.action_myp_sync);
            BedListFragment beds = screen.bedListFragment;
            assertEquals(4, beds.visibleBeds.size());
            assertEquals(2, beds.mineCount);
            for (int at = 0; at < 3; at++)
                assertTrue(beds.tabLayout.getTabAt(at).getText().toString(), VitalsTest.wholeWords(beds.tabLayout.getTabAt(at)));

            tap(beds.recyclerView, "Bed 3");
            app.idleUntil(() -> bed(app, "3").assignedToMe);
            Session session = app.server.sessions().get(0);
            assertTrue(CoreService.myBeds(session).contains("3"));
            assertEquals(3, beds.mineCount);

            beds.recyclerView.scrollBy(0, -beds.recyclerView.computeVerticalScrollOffset());
            tap(beds.recyclerView, "Bed 1");
            app.idleUntil(() -> !bed(app, "1").assignedToMe);
            assertFalse(CoreService.myBeds(session).contains("1"));

            shadowOf(screen).clickMenuItem(R.id.action_selectbeds);
            app.idleUntil(() -> beds.mineCount == 4);
            assertEquals(4, CoreService.myBeds(session).size());
            assertEquals(screen.getString(R.string.tab_mypatient_title) + " (4)", beds.mineTab.getText().toString());
            shadowOf(screen).clickMenuItem(R.id.action_unselectbeds);
            app.idleUntil(() -> beds.mineCount == 0);
            assertTrue(CoreService.myBeds(session).isEmpty());
            // Back leaves the screen for the home.
            screen.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void searchFindsPatientsByCodeAndNameAndRefusesAnEmptyQuery() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            MyPatientsActivity screen = open(app, R.id.action_myp_search);
            PatientSearchFragment search = screen.searchFragment;
            View button = search.getView().findViewById(R.id.search_button);

            int toasts = ShadowToast.shownToastCount();
            AppDriver.tap(button);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.error_empty_search_query), ShadowToast.getTextOfLatestToast());

            ((EditText) search.getView().findViewById(R.id.code_field)).setText("PC0003");
            AppDriver.tap(button);
            app.idleUntil(() -> search.patients.size() == 1);
            DomainItem found = (DomainItem) search.patients.get(0);
            assertEquals("103", found.patient.id);
            assertEquals("3", found.bed.id);

            ((EditText) search.getView().findViewById(R.id.code_field)).setText("");
            ((EditText) search.getView().findViewById(R.id.last_name_field)).setText("sm");
            AppDriver.tap(button);
            app.idleUntil(() -> search.patients.size() == 1 && "102".equals(((DomainItem) search.patients.get(0)).patient.id));
        }
    }

    @Test
    public void drawerSwitchesMyPatientsOffAndOn() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            // The administrator allows My Patients; the app reads the options again at login.
            Hospital h = app.server.hospital();
            synchronized (app.server) {
                h.add(h.section("options"), "option", "id", "90", "app", "DIGISTATMOBILE", "name", "MyPatient", "value", "1");
            }
            assertTrue(app.login("nurse", "nurse"));
            MyPatientsActivity screen = open(app, new Intent(app.context, MyPatientsActivity.class));
            NavigationView drawer = screen.findViewById(R.id.main_NavigationView);
            assertTrue(screen.myPatientsFragment != null);
            assertEquals(screen.getString(R.string.APP_DISABLEMYPATIENTS_TITLE), drawer.getMenu().getItem(0).getTitle());
            Session session = app.server.sessions().get(0);

            screen.onNavigationItemSelected(drawer.getMenu().getItem(0));
            app.idleUntil(() -> !CoreService.myBedsEnabled(session));
            assertEquals(screen.getString(R.string.APP_ENABLEMYPATIENTS_TITLE), drawer.getMenu().getItem(0).getTitle());
            assertTrue(screen.allPatientsFragment instanceof PatientListFragment);

            screen.onNavigationItemSelected(drawer.getMenu().getItem(0));
            app.idleUntil(() -> CoreService.myBedsEnabled(session));
            assertTrue(screen.myPatientsFragment instanceof MyPatientsFragment);
        }
    }
}
