package com.dorsaza.app.digistatmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorsaza.app.digistatmobile.barcode.DGMHWIntentBarcodeActivity;
import com.dorsaza.app.digistatmobile.service.DGMService;

import app.modules2.ModuleBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import settings.QuareriaSettings;

/**
 * Each screen starts with the service running and bound as in AppStartTest: every module's screen
 * as the drawer opens it (its title as "ModuleName"), and the shell's other screens. AboutActivity
 * is left out: it reads the product file through the device's native crypto library, which a JVM
 * cannot load.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
    private static final String[] SCREENS = {
        "com.dorsaza.app.digistatmobile.ConfigActivity",
        "com.dorsaza.app.digistatmobile.ConfigActivityNFC",
        "com.dorsaza.app.digistatmobile.EmptyActivity",
        "com.dorsaza.app.digistatmobile.LoginActivity",
        "com.dorsaza.app.digistatmobile.LoginActivityAlt",
        "com.dorsaza.app.digistatmobile.LoginActivityNFC",
        "com.dorsaza.app.digistatmobile.MainActivity",
        "com.dorsaza.app.digistatmobile.NFCDispatchActivity",
        "com.dorsaza.app.digistatmobile.NLoginActivity",
        "com.dorsaza.app.digistatmobile.SettingsActivity",
        "com.dorsaza.app.digistatmobile.SettingsActivityAlt",
        "com.dorsaza.app.digistatmobile.ThirdPageSwipeable",
        "com.dorsaza.app.digistatmobile.modules.diary.utils.attachment.AttachmentActivity",
        "com.dorsaza.app.digistatmobile.modules.fake.cdas.FakeCDASActivity",
        "com.dorsaza.app.digistatmobile.modules.fake.position.FakePositionActivity",
        "com.dorsaza.app.digistatmobile.modules.fennelia.SilenceActivityNFC",
        "com.dorsaza.app.digistatmobile.modules.identity.IDScannerActivity",
        "com.dorsaza.app.digistatmobile.mypatients.MyPatientsActivity",
        "com.dorsaza.app.digistatmobile.webcam.WebCamActivity",
        "com.dorsaza.app.digistatmobile.scanner.ScannerSimpleActivity",
        "com.dorsaza.commonlib.nfc.ScanNFCActivity", "com.dorsaza.commonlib.ui.cropper.CropImageActivity"
    };

    private static DGMService startService(Context context) {
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        Intent serviceIntent = new Intent(context, DGMService.class);
        ServiceController<DGMService> service = Robolectric.buildService(DGMService.class, serviceIntent).create().startCommand(0, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.get().onBind(serviceIntent));
        return service.get();
    }

    @Test
    public void everyScreenStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        for (ModuleBase module : (List<ModuleBase>) startService(context).moduleRegistry.modules) {
            if (module.getModuleClass() != null) {
                intents.add(new Intent(context, module.getModuleClass()).putExtra("ModuleName", module.title));
            }
        }
        for (String screen : SCREENS) {
            intents.add(new Intent(context, Class.forName(screen)));
        }
        // The hardware scanner screen, with the parameters ScannerSimpleActivity gives it.
        Bundle scan = new Bundle();
        scan.putString(".hint_message", "");
        scan.putInt(".layout_id", R.layout.activity_barcode_hwi);
        intents.add(new Intent(context, DGMHWIntentBarcodeActivity.class).putExtra(".hwiparams", scan));
        // The NFC screens are shown over the lock screen; with it unlocked, Robolectric's keyguard
        // calls back a dismiss callback that the app leaves null.
        Shadows.shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        List<String> failed = new ArrayList<>();
        for (Intent intent : intents) {
            startService(context);
            try {
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(activity, intent).setup();
                ShadowLooper.idleMainLooper();
            } catch (Throwable t) {
                failed.add(intent.getComponent().getShortClassName() + ": " + t);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
