package com.dorsaza.app.digistatmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsaza.app.digistatmobile.service.DGMService;

import settings.QuareriaSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user does, from the launcher activity of the manifest, and checks that a new
 * user (no server address yet) is asked for the settings password. Writes what the screen shows to
 * target/start/screen.png and target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherAsksNewUserForSettingsPassword() throws Exception {
        // A new device: no settings or running service left by an earlier test in this JVM.
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // As the system does, the service that the screens start and bind to runs when they bind.
        Intent serviceIntent = new Intent(context, DGMService.class);
        ServiceController<DGMService> service = Robolectric.buildService(DGMService.class, serviceIntent).create().startCommand(0, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.get().onBind(serviceIntent));
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        List<String> texts = writeScreen(activity, dialog, new File("target/start"));
        assertTrue(texts.contains(context.getString(R.string.password_requested)));
        assertEquals(DGMApp.class, activity.getApplication().getClass());
    }

    /**
     * Writes what the screen shows, with the dialog (if not null) over it, to dir/screen.png and
     * dir/screen.txt (the texts on the screen, one a line), and returns those texts.
     */
    public static List<String> writeScreen(Activity activity, Dialog dialog, File dir) throws IOException {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (dialog != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        dir.mkdirs();
        Files.write(new File(dir, "screen.txt").toPath(), String.join("\n", texts).getBytes(StandardCharsets.UTF_8));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
