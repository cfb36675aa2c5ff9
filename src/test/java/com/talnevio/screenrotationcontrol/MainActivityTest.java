/*
 * Robolectric tests of the paths that lead out of MainActivity: the permission sequence that gates
 * the service, the priority spinner, and the Help and Exit screens with their buttons. The overlay
 * permission is faked through ShadowSettings, and write-settings through its app op. Each test
 * reads started Intents off the shadows instead of running the next activity, except where it
 * builds that activity from the Intent. The service's notification is read as id 1 from the shadow
 * NotificationManager.
 */
package com.talnevio.screenrotationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the app op behind Settings.System.canWrite: MODE_ALLOWED grants it and MODE_ERRORED
     * denies it.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Returns null while nothing is posted under id 1, which shows that the service has not run.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Each call takes one recorded start off the queue, so a second call after a single start
     * returns null.
     */
    private Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachMissingPermissionOpensItsSettingsScreenAndTheServiceStartsOnceBothAreGranted() {
        // Overlay drawing is still denied here, so the first resume finds both permissions missing
        // and asks for the overlay first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent ask = next(controller.get());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // pause then resume runs onResume again, as returning from a settings screen would, and
        // only the next missing permission is asked for.
        controller.pause().resume();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next(controller.get()).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(notification());

        grant();
        controller.pause().resume();
        // Idling runs the main-looper work queued by the start and the bind before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RotationControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(notification());
    }

    @Test
    public void aChosenPrioritySavedAndAppliedToTheRunningNotification() {
        grant();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner priority = main.findViewById(R.id.priority);
        // With no saved preference the spinner falls back to index 2, which maps to
        // PRIORITY_DEFAULT.
        assertEquals(2, priority.getSelectedItemPosition());
        assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);

        // Index 0 maps to PRIORITY_MAX, so one selection changes both the saved string and the
        // live notification.
        priority.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefkey_notification_priority), null));
        assertEquals(Notification.PRIORITY_MAX, notification().priority);

        // A new activity reads the saved "0" back in onCreate.
        Spinner again = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.priority);
        assertEquals(0, again.getSelectedItemPosition());
    }

    @Test
    public void helpOpensHelpActivityAndBackyOrTheBackKeyReturnsToMainActivity() {
        grant();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Help finishes MainActivity, so both ways back from HelpActivity have to start it again.
        main.findViewById(R.id.help).performClick();
        assertTrue(main.isFinishing());
        Intent help = next(main);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        // Separate HelpActivity instances built from the same Intent test the backy button and the
        // back key on their own.
        HelpActivity tapped = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        tapped.findViewById(R.id.backy).performClick();
        assertTrue(tapped.isFinishing());
        assertEquals(MainActivity.class.getName(), next(tapped).getComponent().getClassName());

        HelpActivity backed = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(MainActivity.class.getName(), next(backed).getComponent().getClassName());
    }

    @Test
    public void backOpensExitWhoseButtonsCloseReturnAndShare() {
        grant();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back is overridden to start Exit instead of finishing.
        main.onBackPressed();
        Intent exitIntent = next(main);
        assertEquals(Exit.class.getName(), exitIntent.getComponent().getClassName());

        Exit exit = Robolectric.buildActivity(Exit.class, exitIntent).setup().get();
        exit.findViewById(R.id.shary).performClick();
        Intent chooser = next(exit);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is wrapped in a chooser, so it is read from the inner Intent under
        // EXTRA_INTENT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=com.talnevio.screenrotationcontrol"));

        exit.findViewById(R.id.no).performClick();
        assertTrue(exit.isFinishing());

        // A new Exit is built for yes because the no button has already finished the first one.
        Exit yes = Robolectric.buildActivity(Exit.class, exitIntent).setup().get();
        yes.findViewById(R.id.yes).performClick();
        assertTrue(yes.isFinishing());
    }

    @Test
    public void exitLoadsItsBannerForStoreInstallsOnly() {
        // Each Exit is built after a SplashActivity run. The banner text shows whether an ad was
        // loaded, and it is empty while no installer is recorded.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AdView banner = Robolectric.buildActivity(Exit.class).setup().get().findViewById(R.id.adView);
        assertEquals("", banner.getText().toString());

        // com.android.vending is the Play Store's package name. Recording it as the installer
        // makes this a store install.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        Robolectric.buildActivity(SplashActivity.class).setup();
        banner = Robolectric.buildActivity(Exit.class).setup().get().findViewById(R.id.adView);
        assertEquals("Ad", banner.getText().toString());
    }
}
