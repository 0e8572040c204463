package server;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatmobile.R;
import com.dorsaza.app.digistatmobile.service.DGMService;

import com.google.android.material.shape.MaterialShapeDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import app.error.SyncExceptionStore;
import app.quareria.service.CheckServiceScheduler;
import settings.QuareriaSettings;

/**
 * Runs the app against the replacement hospital server, as a user does, for the end-to-end tests
 * (inside a Robolectric test). {@link #start()} starts the server in-process on a free port with
 * stubs/server/hospital.xml (or, with the system property {@code server.address} such as
 * {@code tcp:127.0.0.1:42000}, uses a server already running there), stores the address as the
 * Settings screen does, starts the service and the launcher screen, and idles the main looper while
 * the socket threads bring the bootstrap in. {@link #login} logs in through the login screen;
 * {@link #idleUntil} waits for any other answer; {@link #close} stops the service and the server.
 * With {@code -Dserver.verbose=true} the in-process server prints the messages that come and go.
 */
public final class AppDriver implements AutoCloseable {
    public static final File DATA = new File("stubs/server/hospital.xml");
    /** How long an answer may take. */
    public static final long TIMEOUT_MS = 20000;
    /** How long the main looper must stay quiet once the awaited state is reached. */
    public static final long SETTLE_MS = 300;

    /** The in-process server, or null when {@code server.address} names one. */
    public final HospitalServer server;
    public final Context context = RuntimeEnvironment.getApplication();
    public ServiceController<DGMService> service;
    public ActivityController<? extends Activity> home;

    private long lastIdle = System.currentTimeMillis();
    private int startId = 1;

    private AppDriver(HospitalServer server) {
        this.server = server;
    }

    /** Starts the server and the app, and returns once the app's bootstrap has completed. */
    public static AppDriver start() throws Exception {
        String address = System.getProperty("server.address", "");
        HospitalServer server = null;
        if (address.isEmpty()) {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            server = new HospitalServer(host, 0, 0, DATA);
            server.setVerbose(Boolean.getBoolean("server.verbose"));
            server.start();
            address = "tcp:" + host + ":" + server.port();
        }
        AppDriver driver = new AppDriver(server);
        driver.launch(address);
        return driver;
    }

    private void launch(String address) throws Exception {
        // A fresh process: no settings or running service left by an earlier test in this JVM.
        QuareriaSettings.instance = null;
        DGMService.isServiceRunning = false;
        DGMService.isServiceStarting = false;
        CheckServiceScheduler.instance = null;
        SyncExceptionStore.instance = null;
        // The file provider keeps each authority's roots, this test's data folder, in a static cache.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        QuareriaSettings settings = QuareriaSettings.getInstance(this.context);
        settings.applyServerUrl(address);
        settings.writeSettings();
        Intent launch = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // As the system does, the service that the screens start and bind to runs when they bind.
        Intent serviceIntent = new Intent(this.context, DGMService.class);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        this.service = Robolectric.buildService(DGMService.class, serviceIntent).create().startCommand(0, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), this.service.get().onBind(serviceIntent));
        this.home = Robolectric.buildActivity(launcher, launch).setup();
        idleUntil(() -> this.service.get().bootstrapCompleted);
    }

    /** The home screen (the launcher activity). */
    public Activity home() {
        return this.home.get();
    }

    /**
     * Idles the main looper until the condition holds and then until the main looper has had nothing
     * to run for {@link #SETTLE_MS} (so what the socket threads post on their way runs too); fails
     * after {@link #TIMEOUT_MS}. Meanwhile the system does its part, as on a device: see {@link #system}.
     */
    public void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(TIMEOUT_MS, condition);
    }

    /** {@link #idleUntil(BooleanSupplier)} for what may take longer: fails after that many ms. */
    public void idleUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long quietSince = -1;
        while (quietSince < 0 || System.currentTimeMillis() - quietSince < SETTLE_MS) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer from the server within " + timeoutMs + " ms");
            }
            boolean busy = !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            system();
            if (!condition.getAsBoolean() || busy) {
                quietSince = -1;
            } else if (quietSince < 0) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }

    /**
     * Plays the system for the time gone by: the main looper's clock follows real time, so its
     * timers run when due; the AlarmManager alarms that fall due fire (the service's check-service
     * alarm, which sends the keep-alive before the socket's read timeout, the reconnect alarm); and
     * each service start that the app asks for reaches the running service's onStartCommand.
     */
    private void system() {
        long now = System.currentTimeMillis();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - this.lastIdle)));
        this.lastIdle = now;
        AlarmManager manager = this.context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(Shadows.shadowOf(manager).getScheduledAlarms())) {
            long clock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= clock && alarm.operation != null) {
                manager.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }
        for (Intent start; (start = Shadows.shadowOf((Application) this.context).getNextStartedService()) != null; ) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(DGMService.class.getName()))
                this.service.withIntent(start).startCommand(0, ++this.startId);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A user's tap on the view, as ../shared/jobrun taps: it must be shown and have a size as its
     * window lays it out; the view takes the tap, or the nearest parent that listens for taps.
     */
    public static void tap(View view) {
        // The user taps what the screen has drawn.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || !view.getGlobalVisibleRect(new Rect()))
            throw new AssertionError("a user cannot tap " + view + " (" + view.getWidth() + "x" + view.getHeight()
                    + ", shown " + view.isShown() + ", in the window " + view.getGlobalVisibleRect(new Rect()) + ")");
        View target = view;
        while (!target.hasOnClickListeners() && !(target instanceof CompoundButton) && target.getParent() instanceof View)
            target = (View) target.getParent();
        (target.hasOnClickListeners() || target instanceof CompoundButton ? target : view).performClick();
    }

    /**
     * Logs in as a user does: taps the user placeholder of the home screen, types the user and
     * password on the login screen that opens and taps its enter button. Once the server has answered
     * the login screen is closed (by itself on success, as with Back otherwise) and the home screen is
     * back. Returns whether the login screen closed by itself, i.e. the login succeeded.
     */
    public boolean login(String user, String password) throws InterruptedException {
        tap(home().findViewById(R.id.profile_placeholder));
        Intent intent = Shadows.shadowOf(home()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = Shadows.shadowOf(home()).getNextStartedActivity();
        }
        this.home.pause().stop();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                classOf(intent).asSubclass(Activity.class), intent).setup();
        Activity login = screen.get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_pin)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        tap(login.findViewById(R.id.enter_button));
        idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        boolean loggedIn = login.isFinishing();
        screen.pause().stop().destroy();
        this.home.restart().start().resume();
        idleUntil(() -> true);
        return loggedIn;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that {@link #openModule} opened last. */
    public ActivityController<? extends Activity> screen;

    /**
     * Opens a module's screen from its row on the home screen, as a user taps it; fails if the
     * screen closes itself.
     */
    public Activity openModule(String title) throws Exception {
        tap(homeRow(title));
        Intent intent = Shadows.shadowOf(home()).getNextStartedActivity();
        this.screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        idleUntil(() -> true);
        if (this.screen.get().isFinishing())
            throw new AssertionError(title + " closed itself on opening: " + ShadowToast.getTextOfLatestToast());
        return this.screen.get();
    }

    /** The home screen's row with that title, the list swiped until the row shows whole. */
    public View homeRow(String title) throws InterruptedException {
        RecyclerView list = list(home().getWindow().getDecorView());
        if (list == null)
            throw new AssertionError("the home screen shows no module list");
        return show(list, title);
    }

    /**
     * The shown view under the root that reads the text, once it shows whole in its window: as a user
     * looks for it, the list or scroll view that holds it is swiped towards it, or while no view reads it
     * the screen's list is swiped down and then back up; fails when no answer and no swipe shows it.
     */
    public View show(View root, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        int direction = 1;
        while (true) {
            idleUntil(() -> true);
            View view = find(root, text);
            if (view != null && whole(view))
                return view;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError(text + (view == null ? " is not on the screen" : " does not come into view"));
            View scroller = view != null ? scroller(view) : firstScroller(root);
            if (view != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                direction = at[1] < 0 ? -1 : 1;
            } else if (scroller != null && !scroller.canScrollVertically(direction)) {
                direction = -direction;
            }
            if (scroller != null)
                swipe(scroller, direction * Math.max(1, scroller.getHeight() / 3));
        }
    }

    /** The view, once the scroll view or list that holds it has been swiped until it shows whole. */
    public View show(View view) throws InterruptedException {
        View scroller = scroller(view);
        for (int swipe = 0; swipe < 40 && !whole(view) && scroller != null; swipe++) {
            int[] at = new int[2], top = new int[2];
            view.getLocationInWindow(at);
            scroller.getLocationInWindow(top);
            swipe(scroller, (at[1] < top[1] ? -1 : 1) * Math.max(1, scroller.getHeight() / 3));
            idleUntil(() -> true);
        }
        return view;
    }

    /** A user's swipe on a list or scroll view that moves its content by so many pixels. */
    private static void swipe(View scroller, int pixels) {
        if (scroller instanceof android.widget.AbsListView)
            ((android.widget.AbsListView) scroller).scrollListBy(pixels);
        else
            scroller.scrollBy(0, pixels);
    }

    /** Whether the view shows whole: inside its window and not cut by a parent. */
    private static boolean whole(View view) {
        Rect shown = new Rect();
        return view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    /** Whether the view is a list or scroll view that a user's swipe moves up or down. */
    private static boolean swipes(View view) {
        return (view instanceof RecyclerView || view instanceof android.widget.AbsListView || view instanceof android.widget.ScrollView
                || view instanceof androidx.core.widget.NestedScrollView) && (view.canScrollVertically(1) || view.canScrollVertically(-1));
    }

    /** The nearest parent of the view that scrolls vertically. */
    private static View scroller(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent())
            if (swipes((View) parent))
                return (View) parent;
        return null;
    }

    /** The first shown view under the root, itself included, that scrolls vertically. */
    private static View firstScroller(View view) {
        if (view.isShown() && swipes(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstScroller(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView && view.isShown())
            return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The app's running socket connections' threads. */
    public static List<Thread> connectionThreads() {
        List<Thread> threads = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().equals(app.socket.SocketClient.class.getName()) && frame.getMethodName().equals("run"))
                    threads.add(thread.getKey());
        return threads;
    }

    /**
     * Waits until those connections are torn down, their disconnect handled, as they are by the time a user or an
     * alarm reconnects; a new connection made while an old one still reports its disconnect loses its pool to it.
     */
    public void idleUntilClosed(List<Thread> connections) throws InterruptedException {
        idleUntil(() -> connections.stream().noneMatch(Thread::isAlive));
    }

    /** The shown text view that reads the text, under the view. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The contrast of a text view's colour with what shows behind it (the solid background of the
     * nearest view around it that has one), 1 to 21 as the accessibility guidelines reckon it.
     */
    public static double contrast(TextView text) throws IOException {
        for (Object parent = text.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            Drawable drawable = ((View) parent).getBackground();
            drawable = drawable == null ? null : drawable.getCurrent();
            Integer behind = drawable instanceof ColorDrawable ? (Integer) ((ColorDrawable) drawable).getColor()
                    : drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null ? (Integer) ((GradientDrawable) drawable).getColor().getDefaultColor()
                    : drawable instanceof MaterialShapeDrawable ? (Integer) ((MaterialShapeDrawable) drawable).getFillColor().getDefaultColor()
                    : drawable instanceof BitmapDrawable ? (Integer) middle(text.getResources().getResourceEntryName(Shadows.shadowOf(drawable).getCreatedFromResId()))
                    : null;
            if (behind != null && Color.alpha(behind) != 0) {
                int colour = text.getCurrentTextColor();
                double alpha = Color.alpha(colour) / 255.0;
                double a = luminance(Color.rgb((int) (alpha * Color.red(colour) + (1 - alpha) * Color.red(behind)),
                        (int) (alpha * Color.green(colour) + (1 - alpha) * Color.green(behind)),
                        (int) (alpha * Color.blue(colour) + (1 - alpha) * Color.blue(behind))));
                double b = luminance(behind);
                return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
            }
        }
        throw new AssertionError("nothing solid behind " + text.getText());
    }

    private static int middle(String drawable) throws IOException {
        BufferedImage image = ImageIO.read(new File("src/main/res/drawable/" + drawable + ".png"));
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
    }

    private static double luminance(int colour) {
        double sum = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = ((colour >> (16 - 8 * i)) & 0xff) / 255.0;
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /** Whether the dialog's content is drawn on an opaque background of its own, whatever its window's background. */
    public static boolean opaque(android.app.Dialog dialog) {
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return content.getBackground() != null && content.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE;
    }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Stops the in-process server, once the screens have left the service as the system unbinds them
     * (so that what the service reports afterwards reaches no screen of a later test) and the service
     * is destroyed as the system then destroys it (its own teardown stops its socket threads, which
     * would otherwise read the closed connection on and on through the later tests).
     */
    @Override
    public void close() {
        this.service.get().onUnbind(new Intent(this.context, DGMService.class));
        this.service.get().onDestroy();
        if (this.server != null) {
            this.server.stop();
        }
    }
}
