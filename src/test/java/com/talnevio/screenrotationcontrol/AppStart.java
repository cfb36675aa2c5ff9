/*
 * Follows the real launch path in one test method and saves each screen as an image through shot.
 * Both permissions are granted first, so MainActivity's onResume starts the service instead of
 * opening settings. The launcher activity comes from the manifest's launch intent. The main looper
 * is then advanced five seconds past the splash timer, and each started Intent is followed into
 * the next activity. The notification has no window of its own, so its RemoteViews layout is
 * inflated, measured and laid out by hand.
 */
package com.talnevio.screenrotationcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app the way a launcher does, with Robolectric as the host, and writes a PNG of each
 * screen it reaches under target/screens. Not one of the tests: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();

        // The user grants both permissions in system settings.
        ShadowSettings.setCanDrawOverlays(true);
        // Write-settings permission is an app op, and Settings.System.canWrite reads this mode.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest, so the run starts at whatever activity the
        // launcher entry names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        shot("splash", splash.getWindow().getDecorView());
        // Five seconds of virtual time let the splash timer fire; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Reached " + next.getComponent().getShortClassName() + " after the splash timer");
        // The splash's own Intent is passed on, so MainActivity receives what a real start would
        // give it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shot("main", main.getWindow().getDecorView());

        // Notification id 1 is the one the service posts, as the other tests also read.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Started service " + started.getComponent().getShortClassName());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        FrameLayout parent = new FrameLayout(app);
        View content = notification.contentView.apply(app, parent);
        // 1080 px is 360 dp at xxhdpi (3 px per dp), which matches the configured width. 144 px is
        // 48 dp at the same density.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(144, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 144);
        shot("notification", content);

        main.findViewById(R.id.help).performClick();
        shot("help", Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().getWindow().getDecorView());
        // Help has already finished main, but the instance still handles onBackPressed, which
        // records the Exit start.
        main.onBackPressed();
        shot("exit", Robolectric.buildActivity(Exit.class, shadowOf(main).getNextStartedActivity()).setup().get().getWindow().getDecorView());
    }

    private void shot(String name, View view) throws Exception {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached screen " + name + ": " + file.getPath());
    }
}
