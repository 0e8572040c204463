package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.Menu;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.modules.identity.IDActivity;
import com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity;
import com.dorsaza.commonlib.ui.cropper.CropImageActivity;

import identity.ui.DeviceIdentityFragment;
import identity.ui.LocationSelectionFragment;

import app.util.ToastUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Identity against the replacement server: the identity screen as the drawer opens it, a patient and
 * a device identified by the barcodes the camera scanner hands back, a device attached and detached,
 * a temporary patient created, a therapy QR code validated.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    /** The identity screen from its home-screen row. */
    @SuppressWarnings("unchecked")
    private static ActivityController<IDActivity> open(AppDriver app) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IDActivity screen = (IDActivity) app.openModule("IDENTITY");
        app.idleUntil(() -> screen.getModule() != null);
        return (ActivityController<IDActivity>) app.screen;
    }

    /**
     * The scanner screen that the identity screen started: its camera button, and the code that the
     * camera scanner hands back; then the identity screen is back.
     */
    private static void scan(AppDriver app, ActivityController<IDActivity> screen, String code) throws Exception {
        scan(app, screen, code, "CODE_128");
    }

    private static void scan(AppDriver app, ActivityController<IDActivity> screen, String code, String format)
            throws Exception {
        ActivityController<IDScannerActivity> scanner = scanner(app, screen);
        tap(app, scanner.get().findViewById(R.id.btn_manually_start_scan));
        Intent camera = Shadows.shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(scanner.get()).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
        closed(app, screen, scanner);
    }

    /** The scanner screen that the identity screen started, which the scanner now covers. */
    private static ActivityController<IDScannerActivity> scanner(AppDriver app, ActivityController<IDActivity> screen)
            throws Exception {
        app.idleUntil(() -> true);
        Intent started = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(IDScannerActivity.class.getName()))
            started = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop();
        return Robolectric.buildActivity(IDScannerActivity.class, started).setup();
    }

    /** The scanner screen has closed itself; the identity screen is back. */
    private static void closed(AppDriver app, ActivityController<IDActivity> screen,
                               ActivityController<IDScannerActivity> scanner) throws Exception {
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        screen.restart().start().resume();
        app.idleUntil(() -> true);
    }

    /** The scanner's Cancel button. */
    private static void cancelScan(AppDriver app, ActivityController<IDActivity> screen) throws Exception {
        ActivityController<IDScannerActivity> scanner = scanner(app, screen);
        tap(app, AppDriver.find(scanner.get().getWindow().getDecorView(), "Cancel"));
        closed(app, screen, scanner);
    }

    /** A user's tap on the view, once its screen is swiped until the view's top shows in the window. */
    private static void tap(AppDriver app, View view) throws InterruptedException {
        app.idleUntil(() -> true);
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent())
            if (parent instanceof ScrollView) {
                int[] at = new int[2];
                int[] top = new int[2];
                view.getLocationInWindow(at);
                ((View) parent).getLocationInWindow(top);
                ((ScrollView) parent).scrollBy(0, at[1] - top[1]);
                app.idleUntil(() -> true);
            }
        AppDriver.tap(view);
    }

    private static Fragment shown(IDActivity screen, String tag) {
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aPatientIsIdentifiedByBarcodeOrNfcTagAndAnUnknownCodeIsRefused() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = open(app);
            IDActivity id = screen.get();

            tap(app, id.findViewById(R.id.assign_btn_id));
            scan(app, screen, "PC0404");
            app.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Server Error: Unknown patient code PC0404", ShadowToast.getTextOfLatestToast());
            assertNull(id.getPatient());

            tap(app, id.findViewById(R.id.assign_btn_id));
            scan(app, screen, "PC0002");
            app.idleUntil(() -> id.getPatient() != null);
            assertEquals("102", id.getPatient().patient.id);
            TextView name = shown(id, "IDPatientConfirmFragment").getView().findViewById(R.id.primaryTextView);
            assertTrue(name.getText().toString(), name.getText().toString().contains("Smith"));
            id.getOnBackPressedDispatcher().onBackPressed();
            cancelScan(app, screen);
            assertTrue(AppDriver.texts(id).contains("Attach device"));
            screen.pause().stop().destroy();

            // With NFC on, the patients' tags are read: the tag (Rossi's admission code) reaches the
            // scanner screen, and the server resolves it to her patient code.
            Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app.context)).setEnabled(true);
            ActivityController<IDActivity> nfc = open(app);
            tap(app, nfc.get().findViewById(R.id.assign_btn_id));
            ActivityController<IDScannerActivity> scanner = scanner(app, nfc);
            assertEquals(scanner.get(), Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app.context)).getEnabledActivity());
            scanner.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri("ascomums://A1001"))}));
            closed(app, nfc, scanner);
            app.idleUntil(() -> nfc.get().getPatient() != null);
            assertEquals("101", nfc.get().getPatient().patient.id);
        }
    }

    /** A child's age shows on the identity screen in years and months, next to the sex. */
    @Test
    public void aYoungChildsAgeShowsInYearsAndMonths() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            app.server.hospital().find("patient", "code", "PC0002")
                    .setAttribute("birthdate", java.time.LocalDate.now().minusDays(800).toString());
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = identify(app, "PC0002");
            TextView details = shown(screen.get(), "IDPatientConfirmFragment").getView().findViewById(R.id.secondaryTextView);
            assertTrue(details.getText().toString(), details.getText().toString().contains("2 years 2 months, "));
        }
    }

    /** Types the names into the search fields and sends the search from the keyboard's action key. */
    private static void searchByName(AppDriver app, View search, String lastName, String firstName) throws Exception {
        ((EditText) search.findViewById(R.id.edit_patientLastName)).setText(lastName);
        EditText first = search.findViewById(R.id.edit_patientFirstName);
        first.setText(firstName);
        tap(app, first);
        first.onEditorAction(first.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        app.idleUntil(() -> true);
    }

    /** The scanner's Search patient button opens the search, which finds a patient by name or tells that none matches. */
    @Test
    public void aPatientIsSearchedByNameAndANameThatMatchesNoneIsTold() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = open(app);
            IDActivity id = screen.get();
            tap(app, id.findViewById(R.id.assign_btn_id));
            ActivityController<IDScannerActivity> scanner = scanner(app, screen);
            tap(app, AppDriver.find(scanner.get().getWindow().getDecorView(), "Search patient"));
            closed(app, screen, scanner);
            app.idleUntil(() -> shown(id, "IDSearchPatientFragment") != null && shown(id, "IDSearchPatientFragment").getView() != null);
            View search = shown(id, "IDSearchPatientFragment").getView();
            RecyclerView found = search.findViewById(R.id.list_patients);
            searchByName(app, search, "Rossi", "Maria");
            app.idleUntil(() -> found.getAdapter().getItemCount() == 1);
            app.show(found, "Maria Rossi");
            assertNull(id.getPatient());
            int toasts = ShadowToast.shownToastCount();
            searchByName(app, search, "Nobody", "");
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Patient not found", ShadowToast.getTextOfLatestToast());
            assertEquals(0, found.getAdapter().getItemCount());
            assertTrue(shown(id, "IDSearchPatientFragment").isVisible());
        }
    }

    /** Validates the therapy of that transition on the shown device by the QR code that names it. */
    private static void validate(AppDriver app, ActivityController<IDActivity> screen, DeviceIdentityFragment device,
                                 int transition, String answer) throws Exception {
        tap(app, device.getView().findViewById(R.id.id_device_secondary_save_button));
        String qr = "{\"PatientID\":1,\"TransitionID\":" + transition + "}";
        scan(app, screen, ToastUtils.encode(qr), "QR_CODE");
        app.idleUntil(() -> screen.get().getResponseDialog() != null
                && answer.equals(screen.get().getResponseDialog().txtResponseDetail.getText().toString()));
        assertTrue(AppDriver.opaque(screen.get().getResponseDialog().requireDialog()));
    }

    @Test
    public void aDeviceFoundByBarcodeShowsItsLiveOrLastValuesIsAttachedToThePatientAndDetached() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = open(app);
            IDActivity id = screen.get();
            Element pump = app.server.hospital().find("device", "id", "102");
            tap(app, id.findViewById(R.id.assign_btn_id));
            scan(app, screen, "PC0002");
            app.idleUntil(() -> id.getPatient() != null);
            tap(app, shown(id, "IDPatientConfirmFragment").getView().findViewById(R.id.btn_confirm));

            scan(app, screen, "0400000099999");
            app.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Server Error: Unknown device barcode 0400000099999", ShadowToast.getTextOfLatestToast());
            scan(app, screen, "0400000030030");
            DeviceIdentityFragment live = (DeviceIdentityFragment) shown(id, "IDDeviceConfirmFragment");
            app.idleUntil(() -> !live.parameterList.isEmpty());
            assertEquals("14", ((app.ui.dispatch.BedInfo) live.parameterList.get(0)).description);
            tap(app, live.getView().findViewById(R.id.device_main_action_help_btn));

            scan(app, screen, "0400000020020");
            DeviceIdentityFragment device = (DeviceIdentityFragment) shown(id, "IDDeviceConfirmFragment");
            app.idleUntil(() -> id.getDevice() != null);
            assertEquals("Pump", ((TextView) device.getView().findViewById(R.id.id_device_name)).getText().toString());
            app.idleUntil(() -> ((ImageView) device.getView().findViewById(R.id.id_device_image)).getDrawable() != null);
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
            app.idleUntil(() -> !device.parameterList.isEmpty());
            assertTrue(device.lastSeenText.getText().toString().startsWith("Last seen "));
            assertEquals("5", ((app.ui.dispatch.BedInfo) device.parameterList.get(0)).description);

            tap(app, device.getView().findViewById(R.id.id_device_main_action_left));
            app.idleUntil(() -> "102".equals(pump.getAttribute("patient")));
            cancelScan(app, screen);
            // The Devices screen lists each patient that holds devices; a tap on one shows them.
            app.show(id.findViewById(R.id.id_activity_content), "Maria Rossi");
            tap(app, app.show(id.findViewById(R.id.id_activity_content), "John Smith"));
            app.show(id.findViewById(R.id.id_activity_content), "Pump");

            tap(app, id.findViewById(R.id.detach_btn_id));
            scan(app, screen, "0400000020020");
            DeviceIdentityFragment detach = (DeviceIdentityFragment) shown(id, "IDDeviceConfirmFragment");
            app.idleUntil(() -> detach.awaitedDevice != null);
            // A detach offers no resource to scan and no code to validate.
            assertFalse(AppDriver.texts(id).contains("Scan resource") || AppDriver.texts(id).contains("Validate code"));
            tap(app, detach.getView().findViewById(R.id.id_device_main_action_left));
            app.idleUntil(() -> pump.getAttribute("patient").isEmpty());
            screen.pause().stop().destroy();
            app.home.pause().stop().restart().start().resume();
            homeShows(app, "2 unassigned devices");
        }
    }

    /** Smith identified by his barcode and confirmed, then the pump scanned for him. */
    private static ActivityController<IDActivity> pumpForSmith(AppDriver app) throws Exception {
        ActivityController<IDActivity> screen = identify(app, "PC0002");
        tap(app, shown(screen.get(), "IDPatientConfirmFragment").getView().findViewById(R.id.btn_confirm));
        scan(app, screen, "0400000020020");
        app.idleUntil(() -> screen.get().getDevice() != null);
        return screen;
    }

    /** The shown pump's infusion button and the scanned tag of a resource, which the server resolves. */
    private static DeviceIdentityFragment scanResource(AppDriver app, ActivityController<IDActivity> screen, String tag)
            throws Exception {
        DeviceIdentityFragment device = (DeviceIdentityFragment) shown(screen.get(), "IDDeviceConfirmFragment");
        tap(app, device.getView().findViewById(R.id.id_device_infusion_button));
        app.idleUntil(() -> shown(screen.get(), "IDResourceConfirmFragment") != null);
        scan(app, screen, tag);
        app.idleUntil(() -> shown(screen.get(), "IDResourceConfirmFragment") == null);
        return (DeviceIdentityFragment) shown(screen.get(), "IDDeviceConfirmFragment");
    }

    @Test
    public void aScannedResourceGoesWithThePumpsAttachmentAndAnUnknownTagIsRefused() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            Element pump = app.server.hospital().find("device", "id", "102");
            ActivityController<IDActivity> screen = pumpForSmith(app);
            scanResource(app, screen, "NO-SUCH-PORT");
            assertEquals("Server Error: Unknown resource NO-SUCH-PORT", ShadowToast.getTextOfLatestToast());
            DeviceIdentityFragment free = scanResource(app, screen, "ICU-01-PORT-A");
            assertEquals("RES-01", ShadowToast.getTextOfLatestToast());
            tap(app, free.getView().findViewById(R.id.id_device_main_action_left));
            app.idleUntil(() -> "102".equals(pump.getAttribute("patient")));
            assertEquals("RES-01", pump.getAttribute("resource"));
            screen.pause().stop().destroy();
            // The same pump again for its own patient shows only its status, with nothing to scan.
            ActivityController<IDActivity> own = pumpForSmith(app);
            DeviceIdentityFragment status = (DeviceIdentityFragment) shown(own.get(), "IDDeviceConfirmFragment");
            app.idleUntil(() -> status.statusText.getVisibility() == View.VISIBLE);
            assertFalse(AppDriver.texts(own.get()).contains("Scan resource"));
        }
    }

    /** Waits until the identity row of the home screen, the list swiped to it as a user does, shows that text. */
    private static void homeShows(AppDriver app, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + AppDriver.TIMEOUT_MS;
        while (AppDriver.find(app.homeRow("IDENTITY").getRootView(), text) == null)
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the home screen shows " + AppDriver.texts(app.home()));
    }

    /**
     * The home row counts the devices no patient holds (the unassigned list asked at login, then the
     * attach and detach pushes); a device attached to another patient is refused on the attach screen;
     * in the domain mode the patients list counts each patient's attached devices, and a bed the server
     * marks inactive is left out.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUnassignedDevicesAndThePatientsListFollowTheAttachments() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            homeShows(app, "2 unassigned devices");
            ActivityController<IDActivity> refused = identify(app, "PC0002");
            tap(app, shown(refused.get(), "IDPatientConfirmFragment").getView().findViewById(R.id.btn_confirm));
            scan(app, refused, "0400000010010");
            DeviceIdentityFragment monitor = (DeviceIdentityFragment) shown(refused.get(), "IDDeviceConfirmFragment");
            app.idleUntil(() -> monitor.statusText.getVisibility() == View.VISIBLE);
            assertEquals("The device is attached to another patient: Rossi Maria Bed 1", monitor.statusText.getText().toString());
            // The reason shows in the window as it opens, and no Attach and continue or Confirm is left.
            app.idleUntil(() -> true);
            assertTrue(monitor.statusText.getGlobalVisibleRect(new Rect()));
            assertFalse(AppDriver.texts(refused.get()).contains("Attach and continue"));
            assertFalse(AppDriver.texts(refused.get()).contains("Confirm"));
            refused.pause().stop().destroy();
            ActivityController<IDActivity> screen = pumpForSmith(app);
            tap(app, shown(screen.get(), "IDDeviceConfirmFragment").getView().findViewById(R.id.id_device_main_action_left));
            app.idleUntil(() -> "102".equals(app.server.hospital().find("device", "id", "102").getAttribute("patient")));
            screen.pause().stop().destroy();
            app.home.pause().stop().restart().start().resume();
            homeShows(app, "1 unassigned devices");

            // The ward is switched to the domain mode: the identity screen opens on its patients list.
            app.server.console("option IdentityMode 1");
            app.idleUntil(() -> "1".equals(app.context.getSharedPreferences("IDENTITY_PREFS", 0).getString("IdentityMode", "")));
            IDActivity id = open(app).get();
            app.idleUntil(() -> shown(id, "IDPatients") != null);
            RecyclerView list = shown(id, "IDPatients").getView().findViewById(R.id.recyclerData);
            app.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            Map<String, String> rows = new LinkedHashMap<>();
            for (int swipe = 0; swipe < 4; swipe++) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView count = list.getChildAt(i).findViewById(R.id.extraText);
                    if (count != null && count.getGlobalVisibleRect(new Rect()))
                        rows.put(((TextView) list.getChildAt(i).findViewById(R.id.patientNameText)).getText().toString(),
                                count.getText().toString());
                }
                list.scrollBy(0, list.getHeight() / 2);
                app.idleUntil(() -> true);
            }
            assertEquals("{Maria Rossi=1, John Smith=1}", rows.toString());
        }
    }

    /** Types the new patient's code and names, confirms and answers yes to the question that follows. */
    private static void confirmNewPatient(AppDriver app, LocationSelectionFragment form, String code) throws Exception {
        ((EditText) form.getView().findViewById(R.id.et_add_cd_medid_id)).setText(code);
        ((EditText) form.getView().findViewById(R.id.et_add_cd_last_name_id)).setText("Neri");
        ((EditText) form.getView().findViewById(R.id.et_add_cd_mid_name_id)).setText("Luca");
        tap(app, form.getView().findViewById(R.id.device_add_button));
        app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(app, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The scanner's new patient button, then the form with the locations that have free beds. */
    private static LocationSelectionFragment newPatientForm(AppDriver app, ActivityController<IDActivity> screen) throws Exception {
        IDActivity id = screen.get();
        id.addPatientFragment = null;
        tap(app, id.findViewById(R.id.assign_btn_id));
        ActivityController<IDScannerActivity> scanner = scanner(app, screen);
        tap(app, scanner.get().findViewById(R.id.id_send_log_click_area));
        closed(app, screen, scanner);
        app.idleUntil(() -> id.addPatientFragment != null && id.addPatientFragment.getView() != null
                && id.addPatientFragment.locations.size() == 2);
        return id.addPatientFragment;
    }

    /** The only free bed taken, a second patient is created with no bed chosen, as the form allows. */
    @Test
    public void aTemporaryPatientIsCreatedInAFreeBedOfTheChosenLocation() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = open(app);
            IDActivity id = screen.get();
            LocationSelectionFragment form = newPatientForm(app, screen);
            Spinner locations = form.getView().findViewById(R.id.sp_module_location_id);
            assertEquals(2, locations.getCount());
            assertEquals("Cardiology", locations.getItemAtPosition(1));
            locations.setSelection(1);
            app.idleUntil(() -> "L2".equals(form.selectedLocationId));
            Spinner beds = form.getView().findViewById(R.id.sp_module_beds_id);
            app.idleUntil(() -> beds.getCount() == 2);
            beds.setSelection(1);
            app.idleUntil(() -> "4".equals(form.selectedName));

            int toasts = ShadowToast.shownToastCount();
            confirmNewPatient(app, form, "PC0001");
            app.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Server Error: A patient with the code PC0001 exists", ShadowToast.getTextOfLatestToast());
            confirmNewPatient(app, form, "PC0009");
            app.idleUntil(() -> id.getPatient() != null);
            assertEquals("PC0009", id.getPatient().patient.codeText);
            Element created = app.server.hospital().find("patient", "code", "PC0009");
            assertEquals("Neri", created.getAttribute("family"));
            assertEquals(created.getAttribute("id"), app.server.hospital().find("bed", "id", "4").getAttribute("patient"));

            screen.pause().stop().destroy();
            ActivityController<IDActivity> again = open(app);
            confirmNewPatient(app, newPatientForm(app, again), "PC0010");
            app.idleUntil(() -> again.get().getPatient() != null);
            assertEquals("PC0010", again.get().getPatient().patient.codeText);
            assertEquals("Neri", app.server.hospital().find("patient", "code", "PC0010").getAttribute("family"));
        }
    }

    @Test
    public void aTherapyQrCodeIsValidatedOnTheScannedDevice() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            ActivityController<IDActivity> screen = open(app);
            IDActivity id = screen.get();
            tap(app, id.findViewById(R.id.assign_btn_id));
            scan(app, screen, "PC0002");
            app.idleUntil(() -> id.getPatient() != null);
            tap(app, shown(id, "IDPatientConfirmFragment").getView().findViewById(R.id.btn_confirm));
            scan(app, screen, "0400000020020");
            app.idleUntil(() -> id.getDevice() != null);
            DeviceIdentityFragment device = (DeviceIdentityFragment) shown(id, "IDDeviceConfirmFragment");
            assertEquals(android.view.View.VISIBLE, device.secondaryButton.getVisibility());

            validate(app, screen, device, 999, "No therapy 999 for this patient\n");
            validate(app, screen, device, 501, "Heparin runs on Pump PX-2002\n");
            validate(app, screen, device, 502, "Propofol is not prescribed on this device\n");
            tap(app, screen.get().getResponseDialog().getView().findViewById(R.id.closeRespId));
            tap(app, device.getView().findViewById(R.id.id_device_main_action_left));
            app.idleUntil(() -> "102".equals(app.server.hospital().find("device", "id", "102").getAttribute("patient")));
            cancelScan(app, screen);
        }
    }

    /** Opens the identity screen and identifies the patient of that barcode. */
    private static ActivityController<IDActivity> identify(AppDriver app, String code) throws Exception {
        ActivityController<IDActivity> screen = open(app);
        tap(app, screen.get().findViewById(R.id.assign_btn_id));
        scan(app, screen, code);
        app.idleUntil(() -> screen.get().getPatient() != null);
        return screen;
    }

    /**
     * The shown patient's photo button; the image picker that the cropper starts hands back a
     * 640x480 image, which the cropper's Done button crops (after the phone is turned, when
     * turned), or is cancelled; the identity screen gets the cropper's result before it resumes,
     * as Android delivers it.
     */
    private static void takePhoto(AppDriver app, ActivityController<IDActivity> screen, View patient, boolean pick,
            boolean turned) throws Exception {
        IDActivity id = screen.get();
        tap(app, patient.findViewById(R.id.btn_take_photo));
        Intent cropper = Shadows.shadowOf(id).getNextStartedActivityForResult().intent;
        screen.pause().stop();
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropper).setup();
        Intent picker = Shadows.shadowOf(crop.get()).getNextStartedActivityForResult().intent;
        File photo = new File(app.context.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo);
        Shadows.shadowOf(crop.get()).receiveResult(picker, pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().setData(Uri.fromFile(photo)));
        if (turned)
            crop.recreate();
        if (pick)
            Shadows.shadowOf(crop.get()).clickMenuItem(Menu.FIRST);
        assertTrue(crop.get().isFinishing());
        crop.pause().stop().destroy();
        screen.restart().start();
        Shadows.shadowOf(id).receiveResult(cropper, Shadows.shadowOf(crop.get()).getResultCode(),
                Shadows.shadowOf(crop.get()).getResultIntent());
        screen.resume();
        app.idleUntil(() -> id.getModule() != null);
    }

    private static int pictureResource(ImageView picture) {
        return picture.getDrawable() == null ? 0 : Shadows.shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void patientPhotosAreCroppedUploadedSavedAndShownAndACancelledPickSavesNone() throws Exception {
        try (AppDriver app = AppDriver.start()) {
            assertTrue(app.login("nurse", "nurse"));
            for (String code : new String[] {"PC0002", "PC0001"}) {
                ActivityController<IDActivity> screen = identify(app, code);
                View patient = shown(screen.get(), "IDPatientConfirmFragment").getView();
                ImageView picture = patient.findViewById(R.id.iv_picture);
                int files = app.server.hospital().all("file").size();
                takePhoto(app, screen, patient, false, false);
                app.idleUntil(() -> true);
                assertEquals(R.drawable.ic_person_64, pictureResource(picture));
                assertEquals(files, app.server.hospital().all("file").size());
                // The phone is turned once the first photo is picked: the cropper keeps it.
                takePhoto(app, screen, patient, true, code.equals("PC0002"));
                app.idleUntil(() -> picture.getDrawable() != null && pictureResource(picture) != R.drawable.ic_person_64);
                tap(app, patient.findViewById(R.id.btn_confirm));
                Element saved = app.server.hospital().find("patient", "code", code);
                app.idleUntil(() -> !saved.getAttribute("picture").isEmpty());
                assertTrue(app.server.hospital().find("file", "name", saved.getAttribute("picture")).getTextContent().length() > 100);
                screen.pause().stop().destroy();
            }
            ActivityController<IDActivity> again = identify(app, "PC0002");
            ImageView picture = shown(again.get(), "IDPatientConfirmFragment").getView().findViewById(R.id.iv_picture);
            app.idleUntil(() -> picture.getDrawable() != null && pictureResource(picture) != R.drawable.ic_person_64);
        }
    }
}
