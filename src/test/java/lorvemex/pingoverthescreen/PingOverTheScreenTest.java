/*
 * Robolectric tests that drive MainActivity and PingService the way the system does: the launcher
 * intent opens the activity, the test types an address and clicks Start, and the service is then
 * built from the intent that click produced. The `service` field holds the controller of whichever
 * service a test started, and `endServiceThread` tears it down after each test or mid-test.
 * Overlays are found by filtering the shadow window manager's views on their window type.
 * Preferences are opened under the same name MainActivity uses, so tests can seed the saved
 * address and check the saved overlay position.
 */
package lorvemex.pingoverthescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The app's jobs, started as Android starts them: the launcher opens MainActivity, its Start button starts PingService. */
@RunWith(RobolectricTestRunner.class)
public class PingOverTheScreenTest {
    /**
     * Every system service, shadow and preferences file in these tests comes from this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startService and reset to null by endServiceThread; null means there is nothing to
     * tear down.
     */
    private ServiceController<PingService> service;

    /**
     * Runs after every test, and some tests also call it directly; the null check makes the later
     * call do nothing.
     */
    @After
    public void endServiceThread() throws InterruptedException {
        if (service != null) {
            // Destroys the service first, then waits up to 10 seconds for its `thr` thread. Tests
            // rely on this wait before they check the preferences or overlays that shutdown leaves
            // behind.
            service.destroy();
            service.get().thr.join(10000);
            service = null;
        }
    }

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher entry points at MainActivity, so every test enters
        // through the same door as a user.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private TextView view(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Types the address and presses Start; returns the intent that MainActivity starts PingService with. */
    private Intent start(MainActivity activity, String address) {
        view(activity, R.id.eText_View_IP).setText(address);
        view(activity, R.id.eButton_Start).performClick();
        // Returns null when the click started no service; the empty-address case checks for that.
        return shadowOf(app).getNextStartedService();
    }

    private PingService startService(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and startId 1, after onCreate,
        // in the same order the system uses.
        service = Robolectric.buildService(PingService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** The views PingService has put over other apps. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        // Only views whose layout params have the application-overlay type are counted.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * Makes ActivityManager report exactly one running service, PingService. The stop test calls
     * this before pressing Stop.
     */
    private void reportRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PingService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void launchShowsDefaultOrSavedAddressAndAsksForPermissions() {
        MainActivity activity = launch().get();
        assertEquals("8.8.8.8", view(activity, R.id.eText_View_IP).getText().toString());
        Map<Integer, String> asked = new HashMap<>();
        // Drains every startActivityForResult call into a map from request code to action, so the
        // order of the two requests does not matter.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            asked.put(next.requestCode, next.intent.getAction());
        }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.get(12344));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, asked.get(64564));

        // commit() writes synchronously, so the next launch reads "example.org" instead of the
        // default.
        prefs().edit().putString(MainActivity.APP_PREFERENCES_IP, "example.org").commit();
        assertEquals("example.org", view(launch().get(), R.id.eText_View_IP).getText().toString());
    }

    @Test
    public void startNeedsAnAddressThenStartsPingService() {
        MainActivity activity = launch().get();
        // With an empty address, no service is started and a toast asks for input.
        assertNull(start(activity, ""));
        assertEquals("Enter the IP or URL...", ShadowToast.getTextOfLatestToast());

        Intent started = start(activity, "127.0.0.1");
        assertEquals(PingService.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra(PingService.Ip_value));
        // Start and Stop swap their enabled state once the service has been requested.
        assertFalse(view(activity, R.id.eButton_Start).isEnabled());
        assertTrue(view(activity, R.id.eButton_Stop).isEnabled());
        assertEquals("127.0.0.1", prefs().getString(MainActivity.APP_PREFERENCES_IP, null));
    }

    @Test
    public void serviceShowsNotificationDelayOverlayAndBroadcastsOutput() throws InterruptedException {
        MainActivity activity = launch().get();
        PingService ping = startService(start(activity, "127.0.0.1"));
        Notification notification = shadowOf(ping).getLastForegroundNotification();
        assertEquals("~$ ping 127.0.0.1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, overlays().size());
        TextView overlay = (TextView) overlays().get(0);
        TextView output = view(activity, R.id.eTextViewPing);
        // The ping runs on a real thread, so the loop polls for up to 30 seconds. Each round idles
        // the main looper, so posted overlay updates and the activity's broadcast receiver
        // actually run.
        long end = System.currentTimeMillis() + 30000;
        // The overlay is expected to show a number padded with one space on each side, such as "
        // 0.045 ".
        while (!(overlay.getText().toString().matches(" [0-9.]+ ") && output.getText().toString().contains("time="))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The actual text is passed as the failure message, so a timeout shows what was displayed.
        assertTrue(overlay.getText().toString(), overlay.getText().toString().matches(" [0-9.]+ "));
        assertTrue(output.getText().toString(), output.getText().toString().contains("time="));
    }

    @Test
    public void draggedOverlayPositionIsSavedAndRestored() throws InterruptedException {
        // Starts the service directly, with no activity involved, because only the overlay drag is
        // under test.
        Intent intent = new Intent(app, PingService.class).putExtra(PingService.Ip_value, "127.0.0.1");
        startService(intent);
        View overlay = overlays().get(0);
        // The press lands at (10,10) and the move goes to (40,70), which is 30 right and 60 down.
        // The test expects the overlay at (30,160).
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 70, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(160, params.y);
        // Shutting the service down is what writes the position to preferences.
        endServiceThread();
        assertEquals(30, prefs().getInt(PingService.APP_PREFERENCES_VIDGET_X, 0));
        assertEquals(160, prefs().getInt(PingService.APP_PREFERENCES_VIDGET_Y, 0));

        // A fresh start with the same intent must place the overlay at the saved position.
        startService(intent);
        params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(160, params.y);
    }

    @Test
    public void stopAndClosingStopThePingService() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        startService(start(activity, "127.0.0.1"));
        reportRunning();
        // Pre-filled output lets the test check that Stop clears it.
        view(activity, R.id.eTextViewPing).setText("64 bytes from 127.0.0.1");
        view(activity, R.id.eButton_Stop).performClick();
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(view(activity, R.id.eButton_Start).isEnabled());
        assertFalse(view(activity, R.id.eButton_Stop).isEnabled());
        assertEquals("", view(activity, R.id.eTextViewPing).getText().toString());
        endServiceThread();
        // Once the service thread has ended, no overlay window remains.
        assertTrue(overlays().isEmpty());

        // Destroying the activity must stop the service again and unregister its receiver for the
        // "PingService" action.
        controller.destroy();
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("PingService")));
    }

    @Test
    public void menuHasSettingsItemAndHandlesIt() {
        MainActivity activity = launch().get();
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, view(activity, R.id.eButton_Start)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
