/*
 * Robolectric tests of RotationControlService, driven the way a user drives it. The service is
 * created and started by hand. Its notification buttons are tapped by inflating the posted
 * RemoteViews, clicking a view and replaying the resulting PendingIntent into onStartCommand.
 * Orientation is observed in two places: a single zero-size overlay view whose layout params carry
 * screenOrientation, and the accelerometer and user-rotation entries in Settings.System. The guard
 * button, on at start, switches fixed orientations between these two places, while the sensor
 * modes keep the overlay either way. State saved in default shared preferences is read back by a
 * new service instance.
 */
package com.talnevio.screenrotationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RotationControlServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RotationControlService> controller;

    /**
     * Start id 1 is the launch. The controller is kept so that tap can send later commands to the
     * same instance.
     */
    private RotationControlService start() {
        controller = Robolectric.buildService(RotationControlService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Returns null once the service has cancelled its notification, as after destroy.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Taps a button of the posted notification: its PendingIntent, made with the button id as its
     * request code, reaches onStartCommand. The system keeps the extras as they were when each
     * PendingIntent was made, while Robolectric keeps the one Intent that the service reuses, so
     * the id is put back as it was then.
     */
    private void tap(int buttonId) {
        View content = notification().contentView.apply(app, new FrameLayout(app));
        content.findViewById(buttonId).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        // FLAG_NO_CREATE gives null unless a PendingIntent with this request code already exists,
        // so this shows the button's intent was made with its own id.
        assertNotNull(PendingIntent.getService(app, buttonId, sent, PendingIntent.FLAG_NO_CREATE));
        // A copy is sent, so the extra set here leaves the recorded Intent as it was.
        controller.withIntent(new Intent(sent).putExtra(RotationControlService.INTENT_CLICKED_BUTTON_ID, buttonId)).startCommand(0, 2);
    }

    private boolean shows(int buttonId, int drawableId) {
        ImageView button = notification().contentView.apply(app, new FrameLayout(app)).findViewById(buttonId);
        // Drawables are compared by bitmap content, since the inflated view holds a new drawable
        // rather than a resource id.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(((BitmapDrawable) app.getDrawable(drawableId)).getBitmap());
    }

    private List<View> overlays() {
        // The shadow window manager lists every view the service has added and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private int overlayOrientation() {
        List<View> views = overlays();
        // Exactly one overlay must exist, so a second add without removing the first fails here.
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        // The overlay takes no space; only its screenOrientation matters.
        assertEquals(0, params.width);
        assertEquals(0, params.height);
        return params.screenOrientation;
    }

    private int system(String name) {
        // -1 marks a setting that nobody has written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void startReadsTheDisplayAndPostsTheNotificationWithTheSavedButtonPressed() {
        // Index 4 in the button order used below is btn_landscape. The test expects that button
        // pressed while the overlay and icon still follow the portrait display, so the pressed
        // button is restored apart from the orientation.
        app.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putInt("ky", 4).commit();
        start();
        // The default qualifiers give a tall display, which is read at start as portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation());
        // Auto-rotation reads 1 after start, where an unwritten entry would read -1.
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);
        // On Android O and later, a channel with importance NONE would hide the notification.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(notification().getChannelId())
                .getImportance() > NotificationManager.IMPORTANCE_NONE);
        assertEquals(R.drawable.ic_stat_notify_portrait, notification().icon);
        assertTrue(shows(R.id.btn_landscape, R.drawable.p_landscape_mode_presed));
        assertTrue(shows(R.id.btn_auto, R.drawable.ic_stat_notify_auto));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aWideDisplayIsReadAsLandscape() {
        // A landscape-natural display (a tablet) at its natural rotation.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_0);
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
        // With the guard off, portrait goes to system settings. On this landscape-natural display,
        // portrait is a quarter turn from natural: ROTATION_90.
        tap(R.id.btn_guard);
        tap(R.id.btn_portrait);
        assertEquals(android.view.Surface.ROTATION_90, system(Settings.System.USER_ROTATION));
    }

    @Test
    public void savedPreferencesOverrideTheSystemState() {
        // Auto-rotation is on in system settings, but the saved landscape-reverse choice still
        // wins at start.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.prefkey_default_orientation), RotationControlService.ORIENTATION_LANDSCAPE_REVERSE)
                .putString(app.getString(R.string.prefkey_notification_priority), "4")
                .commit();
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, overlayOrientation());
        // Index 4 gives PRIORITY_MIN, just as index 0 gives PRIORITY_MAX and index 2 gives
        // PRIORITY_DEFAULT in the other tests.
        assertEquals(Notification.PRIORITY_MIN, notification().priority);
    }

    @Test
    public void eachOrientationButtonUpdatesTheOverlayAndShowsItselfPressed() {
        start();
        int[] buttons = {R.id.btn_auto, R.id.btn_portrait, R.id.btn_portrait_reverse, R.id.btn_portrait_sensor,
                R.id.btn_landscape, R.id.btn_landscape_reverse, R.id.btn_landscape_sensor};
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        int[] plain = {R.drawable.ic_stat_notify_auto, R.drawable.ic_stat_notify_portrait,
                R.drawable.ic_stat_notify_portrait_reverse, R.drawable.ic_stat_notify_portrait_sensor,
                R.drawable.ic_stat_notify_landscape, R.drawable.ic_stat_notify_landscape_reverse,
                R.drawable.ic_stat_notify_landscape_sensor};
        int[] pressed = {R.drawable.p_autorotation_presed, R.drawable.p_poratrait_presed,
                R.drawable.p_poratrait_reseve_presed, R.drawable.p_portrait_sensor_presed,
                R.drawable.p_landscape_mode_presed, R.drawable.p_landscape_reserve_presed,
                R.drawable.p_landscape_sensor_presed};
        // The loop runs from the last button back to auto, so it ends on auto, which the saved
        // orientation after the loop must match. Each tap must leave only its own button pressed.
        for (int i = buttons.length - 1; i >= 0; i--) {
            tap(buttons[i]);
            assertEquals(orientations[i], overlayOrientation());
            for (int j = 0; j < buttons.length; j++) {
                assertTrue("button " + j + " after tap " + i, shows(buttons[j], i == j ? pressed[j] : plain[j]));
            }
        }
        assertEquals(RotationControlService.ORIENTATION_AUTO, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(app.getString(R.string.prefkey_default_orientation), 0));
    }

    @Test
    public void withTheGuardOffFixedOrientationsGoToSystemSettingsAndSensorModesKeepTheOverlay() {
        start();
        // Turns the guard off, so from here fixed orientations are written to Settings.System and
        // the overlay is removed.
        tap(R.id.btn_guard);
        tap(R.id.btn_landscape_reverse);
        assertTrue(overlays().isEmpty());
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        // On the default tall display, reverse landscape maps to ROTATION_270.
        assertEquals(android.view.Surface.ROTATION_270, system(Settings.System.USER_ROTATION));

        // Auto with the guard off only turns accelerometer rotation back on and adds no overlay.
        tap(R.id.btn_auto);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(overlays().isEmpty());

        tap(R.id.btn_portrait_sensor);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, overlayOrientation());

        // Guard back on: the overlay holds the fixed orientation.
        tap(R.id.btn_portrait);
        // Portrait with the guard off removes the sensor overlay and writes ROTATION_0.
        assertTrue(overlays().isEmpty());
        assertEquals(android.view.Surface.ROTATION_0, system(Settings.System.USER_ROTATION));
        // Turning the guard back on adds the overlay for the current fixed orientation without
        // another orientation tap.
        tap(R.id.btn_guard);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation());
    }

    @Test
    public void aNewInstanceRestoresTheSavedStateAndUnknownButtonsChangeNothing() {
        start();
        tap(R.id.btn_guard);
        tap(R.id.btn_landscape);
        // After destroy, only the saved preferences carry state to the next instance.
        controller.destroy();

        // The new instance restores the guard off and landscape chosen, so it adds no overlay and
        // user rotation stays ROTATION_90.
        start();
        assertTrue(overlays().isEmpty());
        assertEquals(android.view.Surface.ROTATION_90, system(Settings.System.USER_ROTATION));
        assertTrue(shows(R.id.btn_landscape, R.drawable.p_landscape_mode_presed));

        // A click action with no button id, and then one with the unknown id 12345, must leave the
        // guard and the chosen button unchanged.
        controller.withIntent(new Intent(app, RotationControlService.class)
                .putExtra(RotationControlService.INTENT_ACTION, RotationControlService.ACTION_CLICK_BUTTON)).startCommand(0, 3);
        controller.withIntent(new Intent(app, RotationControlService.class)
                .putExtra(RotationControlService.INTENT_ACTION, RotationControlService.ACTION_CLICK_BUTTON)
                .putExtra(RotationControlService.INTENT_CLICKED_BUTTON_ID, 12345)).startCommand(0, 4);
        // The guard turning back on shows that the two commands above did not flip it.
        tap(R.id.btn_guard);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation());
        assertTrue(shows(R.id.btn_landscape, R.drawable.p_landscape_mode_presed));
    }

    @Test
    public void theNotificationOpensMainActivityAndDestroyRemovesOverlayAndNotification() throws Exception {
        start();
        // contentIntent is the tap on the notification body.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        controller.destroy();
        assertTrue(overlays().isEmpty());
        // Destroy has to remove the overlay and cancel notification 1.
        assertNull(notification());
    }
}
