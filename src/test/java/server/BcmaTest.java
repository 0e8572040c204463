package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cynelio.domain.BarcodeOrderFragment;
import app.cynelio.domain.DomainItemsFragment;
import app.cynelio.domain.OrderConfirmFragment;
import app.cynelio.domain.OrderDetailFragment;
import app.cynelio.domain.OrdersFragment;
import app.transfer.TransferQueue;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;
import com.dorsaza.app.digistatmobile.modules.bcma.BMModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/**
 * BCMA against the replacement server: the orders and allergies of my patients and of one patient,
 * the order search, the barcode scan, an action performed on an order and a witnessed order, from the
 * home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BcmaTest {

    private static TransferQueue patient(BMModule module, String id) {
        for (TransferQueue patient : module.getPatients())
            if (id.equals(patient.getPatientId()))
                return patient;
        throw new AssertionError("no patient " + id);
    }

    private static <T extends Fragment> T shown(AppDriver app, BMActivity screen, Class<T> type) throws Exception {
        app.idleUntil(() -> screen.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.isResumed()));
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed())
                return type.cast(f);
        throw new AssertionError();
    }

    @Test
    public void ordersAndAllergiesOfMyPatientsAndOfOnePatient() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BMActivity screen = (BMActivity) app.openModule("BCMA");
            BMModule module = screen.getBmModule();
            assertEquals(2, patient(module, "101").getAllTransfers().size());
            assertEquals("Amoxicillin 1 g IV", patient(module, "101").getFailedTransfers().get(0).getLabel());
            assertEquals("Penicillin", patient(module, "101").getLogEntries().get(0).text);
            assertEquals("Latex", patient(module, "102").getLogEntries().get(0).text);
            assertEquals(2, module.pendingStatus);

            OrdersFragment orders = openOrders(app, screen, 0);
            app.idleUntil(() -> orders.getOrders().size() == 2);
            // The order's drug shows, in a colour other than the screen's background.
            app.idleUntil(() -> AppDriver.find(orders.getView(), "Amoxicillin 1 g IV") != null);
            assertTrue(((TextView) AppDriver.find(orders.getView(), "Amoxicillin 1 g IV")).getCurrentTextColor()
                    != screen.getColor(R.color.colorBackground));
            // Each row is no taller than it needs: her second order shows whole in the list; a tap on a row shows its details.
            app.idleUntil(() -> AppDriver.find(orders.getView(), "Paracetamol 500 mg PO") != null);
            View second = AppDriver.find(orders.getView(), "Paracetamol 500 mg PO");
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(second.getGlobalVisibleRect(shown) && shown.height() == second.getHeight());
            app.tap(second);
            assertTrue(orders.getOrders().stream().anyMatch(o -> o.dirty && o.owner.getLabel().equals("Paracetamol 500 mg PO")));
            assertEquals("101", orders.getDomainItem().getPatientId());
            app.tap(orders.getView().findViewById(R.id.application_image));
            assertEquals("Penicillin", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.allergy_text))
                    .getText().toString().trim());
            assertTrue(AppDriver.opaque(ShadowDialog.getLatestDialog()));
        }
    }

    /** Taps the patient's row of the patients list and returns the orders screen it opens. */
    private static OrdersFragment openOrders(AppDriver app, BMActivity screen, int row) throws Exception {
        DomainItemsFragment patients = shown(app, screen, DomainItemsFragment.class);
        RecyclerView list = patients.getView().findViewById(R.id.domainItemsView);
        app.tap(CollectTest.clickable(list.findViewHolderForAdapterPosition(row).itemView));
        return shown(app, screen, OrdersFragment.class);
    }

    /** Opens the order search of the patient's orders screen with its prescription button. */
    private static BarcodeOrderFragment openSearch(AppDriver app, BMActivity screen, int row) throws Exception {
        View prescription = openOrders(app, screen, row).getView().findViewById(R.id.fab_prescription);
        assertEquals(View.VISIBLE, prescription.getVisibility());
        app.tap(prescription);
        return shown(app, screen, BarcodeOrderFragment.class);
    }

    /**
     * Taps the scan button and answers as the scanner screen does with that barcode: the screen is
     * left while the scanner is on top, and gets the result as it comes back, before it resumes.
     */
    private static void scan(AppDriver app, BMActivity screen, BarcodeOrderFragment search, String barcode)
            throws Exception {
        app.tap(search.getView().findViewById(R.id.fab_barcode));
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        app.screen.pause().stop();
        app.idleUntil(() -> true);
        app.screen.restart();
        Shadows.shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode));
        app.screen.resume();
        app.idleUntil(() -> true);
    }

    @Test
    public void theOrderSearchListsTheExtraOrdersThatMatch() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BMActivity screen = (BMActivity) app.openModule("BCMA");
            BarcodeOrderFragment search = openSearch(app, screen, 0);
            RecyclerView list = search.getView().findViewById(R.id.orders_list);
            search.getSearchBox().setText("mg");
            app.idleUntil(() -> list.getAdapter().getItemCount() == 2);
            assertEquals("Ondansetron 4 mg IV", search.getOrders().get(0).getLabel());
            assertEquals("Morphine 2 mg SC", search.getOrders().get(1).getLabel());
            // The rows show the orders' drugs.
            app.idleUntil(() -> AppDriver.texts(screen).contains("Ondansetron 4 mg IV"));

            search.getSearchBox().setText("aspirin");
            app.idleUntil(() -> "aspirin".equals(search.getSearchText()) && !search.getSearching());
            assertEquals(0, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void aScannedOrderIsStartedForThePatient() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BMActivity screen = (BMActivity) app.openModule("BCMA");
            BarcodeOrderFragment search = openSearch(app, screen, 0);
            // An order already on the patient's list is not started again.
            scan(app, screen, search, "8000000000101");
            app.idleUntil(() -> ShadowToast.showedToast(
                    screen.getString(R.string.execution_already_in_transfer_queue_message, "Amoxicillin 1 g IV")));

            scan(app, screen, search, "8000000000902");
            OrderDetailFragment detail = shown(app, screen, OrderDetailFragment.class);
            assertEquals("Morphine 2 mg SC", detail.getOrder().getLabel());
            // The patient was not scanned: the action needs the reason, which the user types.
            app.tap(AppDriver.find(detail.getView(), screen.getString(R.string.bm_action_confirm)));
            assertEquals(screen.getString(R.string.text_skippedNotes), ShadowToast.getTextOfLatestToast());
            app.tap(app.show(((ViewGroup) detail.getView().findViewById(R.id.dynamic_view)).getChildAt(0)));
            app.idleUntil(() -> true);
            Dialog reason = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.opaque(reason));
            ((EditText) reason.findViewById(R.id.reasonStringET)).setText("Wristband unreadable");
            app.tap(reason.findViewById(R.id.imgSendCaseNetoDialog));
            app.tap(app.show(detail.getView().findViewById(R.id.action_ok)));
            app.idleUntil(() -> patient(screen.getBmModule(), "101").getAllTransfers().size() == 3);
            Element given = app.server.hospital().find("order", "id", "902-101");
            assertEquals("RUNNING", given.getAttribute("status"));
            Element action = (Element) given.getElementsByTagName("action").item(0);
            assertEquals("START", action.getAttribute("type"));
            assertEquals("Wristband unreadable", ((Element) action.getElementsByTagName("note").item(0)).getAttribute("text"));
        }
    }

    @Test
    public void aWitnessedOrderIsStartedWithTheSecondUserWhoVerifiedIt() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BMActivity screen = (BMActivity) app.openModule("BCMA");
            scan(app, screen, openSearch(app, screen, 0), "8000000000903");
            OrderConfirmFragment confirm = shown(app, screen, OrderConfirmFragment.class);
            View form = confirm.getView();
            assertEquals("Insulin 6 IU SC", ((TextView) form.findViewById(R.id.confirm_order_reference)).getText().toString());
            assertEquals("Rapid-acting insulin before a meal",
                    ((TextView) form.findViewById(R.id.confirm_order_description)).getText().toString());
            app.tap(form.findViewById(R.id.confirm_submit_button));
            assertEquals(screen.getString(R.string.bm_confirm_other_user_required), ShadowToast.getTextOfLatestToast());
            ((EditText) form.findViewById(R.id.confirm_username)).setText("doctor");
            ((EditText) form.findViewById(R.id.confirm_password)).setText("doctor");
            app.tap(form.findViewById(R.id.confirm_submit_button));
            OrderDetailFragment detail = shown(app, screen, OrderDetailFragment.class);
            // The allergy mark stands whole on the screen, above the order's property, and opens her allergies.
            View mark = detail.getView().findViewById(R.id.application_image);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(mark.getGlobalVisibleRect(shown) && shown.height() == mark.getHeight());
            app.tap(mark);
            Dialog allergies = ShadowDialog.getLatestDialog();
            assertEquals("Penicillin", ((TextView) allergies.findViewById(R.id.allergy_text)).getText().toString().trim());
            app.tap(allergies.findViewById(R.id.allergy_close_button));
            app.tap(app.show(((ViewGroup) detail.getView().findViewById(R.id.dynamic_view)).getChildAt(0)));
            app.idleUntil(() -> true);
            Dialog reason = ShadowDialog.getLatestDialog();
            ((EditText) reason.findViewById(R.id.reasonStringET)).setText("Wristband unreadable");
            app.tap(reason.findViewById(R.id.imgSendCaseNetoDialog));
            app.tap(app.show(detail.getView().findViewById(R.id.action_ok)));
            app.idleUntil(() -> app.server.hospital().find("order", "id", "903-101") != null);
            Element action = (Element) app.server.hospital().find("order", "id", "903-101").getElementsByTagName("action").item(0);
            assertEquals("Bruno Doctor", action.getAttribute("witness"));
        }
    }

    @Test
    public void anOrderFallingDueRaisesTheReminder() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            BMActivity screen = (BMActivity) app.openModule("BCMA");
            NotificationManager manager = screen.getSystemService(NotificationManager.class);
            // The system runs the service's check (the keep-alive alarm), which raises the reminder.
            String[] reminder = {""};
            app.idleUntil(() -> {
                Shadows.shadowOf(manager).getAllNotifications().forEach(n -> {
                    String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    if (text.contains("Furosemide 40 mg IV"))
                        reminder[0] = text;
                });
                return !reminder[0].isEmpty();
            });
            assertTrue(reminder[0], reminder[0].contains("Amoxicillin 1 g IV"));
            assertEquals(2, screen.getBmModule().pendingStatus);
        }
    }
}
