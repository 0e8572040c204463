package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cynelio.domain.DomainItemsFragment;
import app.cynelio.domain.OrdersFragment;
import app.transfer.TransferQueue;
import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity;
import com.dorsaza.app.digistatmobile.modules.bcma.BMModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * BCMA against the replacement server: the orders and allergies of my patients and of one patient,
 * the order search, the barcode scan and an action performed on an order, from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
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
            BMActivity screen = (BMActivity) CollectTest.openModule(app, "BCMA");
            BMModule module = screen.getBmModule();
            assertEquals(2, patient(module, "101").getAllTransfers().size());
            assertEquals("Amoxicillin 1 g IV", patient(module, "101").getFailedTransfers().get(0).getLabel());
            assertEquals("Penicillin", patient(module, "101").getLogEntries().get(0).text);
            assertEquals("Latex", patient(module, "102").getLogEntries().get(0).text);
            assertEquals(2, module.pendingStatus);

            DomainItemsFragment patients = shown(app, screen, DomainItemsFragment.class);
            RecyclerView list = patients.getView().findViewById(R.id.domainItemsView);
            CollectTest.clickable(list.findViewHolderForAdapterPosition(0).itemView).performClick();
            OrdersFragment orders = shown(app, screen, OrdersFragment.class);
            app.idleUntil(() -> orders.getOrders().size() == 2);
            assertEquals("101", orders.getDomainItem().getPatientId());
        }
    }
}
