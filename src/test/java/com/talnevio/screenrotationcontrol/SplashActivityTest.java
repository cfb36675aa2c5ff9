/*
 * Robolectric tests of the splash screen's timing and its two dialogs, with the main looper used
 * as a clock. They cover the five-frame logo and the hand-off to MainActivity after five seconds,
 * and the consent dialog asked once, only online and only for a German locale. They also cover an
 * interstitial that a store install shows after the timer, which holds back MainActivity until it
 * closes. Both dialogs are found through ShadowDialog as the latest dialog shown.
 */
package com.talnevio.screenrotationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * idleFor runs every task due within the given virtual time, so no real time passes.
     */
    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String nextActivity(SplashActivity splash) {
        android.content.Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theLogoCyclesItsFramesAndMainActivityOpensAfterFiveSeconds() {
        SplashActivity splash = launch();
        ImageView logo = splash.findViewById(R.id.txtlogo);
        int[] frames = {R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5};
        // The next activity is checked before each second passes, so MainActivity must not open
        // before the fifth frame.
        for (int frame : frames) {
            assertNull(nextActivity(splash));
            wait(1);
            assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap()
                    .sameAs(((BitmapDrawable) app.getDrawable(frame)).getBitmap()));
        }
        // With the default locale, whose country is not in the EEA list, no consent dialog
        // appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theConsentDialogShowsOnceOnlineInTheEea() {
        // The de-rDE qualifier gives country DE, which the consent check counts as EEA.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, no dialog is shown even inside the EEA.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(online);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative answer alone is enough to store isDone in consentpreff.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("consentpreff", Context.MODE_PRIVATE).getBoolean("isDone", false));

        launch();
        // The latest dialog is still the old one, so a launch after consent is stored shows no new
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStoreInstallShowsTheInterstitialAndOpensMainActivityWhenItCloses() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        SplashActivity splash = launch();
        // After the five-second timer, a store install shows the ad instead of going straight to
        // MainActivity.
        wait(5);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(nextActivity(splash));

        ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the ad's content closes it, and idling runs the queued work that starts
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anUnansweredConsentDialogHoldsTheTimerAndTheAdLoadedAfterTheAnswerShows() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        SplashActivity splash = launch();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Five seconds pass with consent unanswered and nothing opens, so the timer waits for the
        // answer.
        wait(5);
        assertTrue(consent.isShowing());
        assertNull(nextActivity(splash));

        // Five seconds after the answer a different dialog, the ad, is showing, and MainActivity
        // has still not started.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(5);
        assertTrue(ShadowDialog.getLatestDialog() != consent && ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextActivity(splash));
    }
}
