/*
 * Runs as a foreground service that locks screen rotation from a custom notification whose buttons
 * send start intents back to the service. onStartCommand passes each click to onClickButton, which
 * updates the shared canGuard and screenOrientation fields. setOrientation then applies them,
 * updatePreferences saves them, and updateNotification redraws and re-posts the notification.
 * setOrientation either keeps a zero-size overlay view whose layout requests an orientation, or
 * writes the system auto-rotate and user-rotation settings and removes that overlay. onCreate must
 * set windowManager and pref before reading state, and must build the notification before updating
 * it, because updateNotification writes into notificationContent and notification.
 */
package com.talnevio.screenrotationcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class RotationControlService extends Service {
    public static final String INTENT_ACTION = "ACTION";
    public static final String INTENT_CLICKED_BUTTON_ID = "BUTTON_ID";
    /**
     * Index of the orientation button shown as pressed. It is saved under key "ky" in the "sp"
     * preferences file on every click and read back in onCreate, so the highlight survives a
     * restart of the service.
     */
    int lastButton;
    private final IBinder binder;
    private final int[] IDS_BUTTON;
    /**
     * Notification priorities, highest first. The priority preference is parsed as an index into
     * this array, so stored values must be 0 to 4.
     */
    private final int[] PRIORITIES;
    private final String TAG;
    /**
     * Created together by createNotification and changed in place by updateNotification, which
     * re-posts the same Notification object.
     */
    private Notification notification;
    private RemoteViews notificationContent;
    private int priority;
    private WindowManager windowManager;
    /**
     * The overlay added to windowManager while a protective mode is active, or null when none is
     * attached. setOrientation and onDestroy use null to tell whether removeView is needed.
     */
    private View view;
    private SharedPreferences pref;
    /**
     * Natural orientation of the display, only Portrait or Landscape as set by
     * updateOrientationFromSystemSettings. setOrientation uses it to turn a fixed orientation into
     * a Surface rotation.
     */
    private Mode defaultOrientation;

    /**
     * When true, orientations are forced through the overlay view instead of system settings. It
     * is toggled by btn_guard and saved together with screenOrientation.
     */
    private boolean canGuard;
    /**
     * Holds one of the ORIENTATION_ values below; it decides what setOrientation applies and which
     * status icon updateNotification picks.
     */
    private int screenOrientation;

    /**
     * Values of the INTENT_ACTION extra. onStartCommand acts only on ACTION_CLICK_BUTTON;
     * ACTION_NONE is what a missing extra reads as, and ACTION_RESTART stands for a null intent.
     */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_RESTART = -2;
    public static final int ACTION_INIT = 1;
    public static final int ACTION_CLICK_BUTTON = 2;

    /**
     * These values are stored in preferences by updatePreferences, so they must not change.
     * ORIENTATION_NONE is the nothing-saved default read by updateOrientationFromPreferences.
     */
    public static final int ORIENTATION_NONE = 0;
    public static final int ORIENTATION_AUTO = 1;
    public static final int ORIENTATION_PORTRAIT = 2;
    public static final int ORIENTATION_PORTRAIT_REVERSE = 3;
    public static final int ORIENTATION_PORTRAIT_SENSOR = 4;
    public static final int ORIENTATION_LANDSCAPE = 5;
    public static final int ORIENTATION_LANDSCAPE_REVERSE = 6;
    public static final int ORIENTATION_LANDSCAPE_SENSOR = 7;

    int []unselectedImages;
    int []selectedImages;
    int []orientationButtonIds;






    public RotationControlService() {
        // Every id here gets its own click PendingIntent in the notification, and the id itself is
        // used as that PendingIntent's request code.
        IDS_BUTTON = new int[] {
                R.id.btn_guard,
                R.id.btn_auto,
                R.id.btn_portrait,
                R.id.btn_portrait_reverse,
                R.id.btn_portrait_sensor,
                R.id.btn_landscape,
                R.id.btn_landscape_reverse,
                R.id.btn_landscape_sensor
        };

        TAG = "RotationControlService";

        PRIORITIES = new int[]{
                NotificationCompat.PRIORITY_MAX,
                NotificationCompat.PRIORITY_HIGH,
                NotificationCompat.PRIORITY_DEFAULT,
                NotificationCompat.PRIORITY_LOW,
                NotificationCompat.PRIORITY_MIN
        };

        binder = new RotationControlServiceBinder();


        unselectedImages= new int[]{R.drawable.ic_stat_notify_auto,
                R.drawable.ic_stat_notify_portrait,
                R.drawable.ic_stat_notify_portrait_reverse,
                R.drawable.ic_stat_notify_portrait_sensor,
                R.drawable.ic_stat_notify_landscape,
                R.drawable.ic_stat_notify_landscape_reverse,
                R.drawable.ic_stat_notify_landscape_sensor};


        selectedImages= new int[]{R.drawable.p_autorotation_presed,
                R.drawable.p_poratrait_presed,
                R.drawable.p_poratrait_reseve_presed,
                R.drawable.p_portrait_sensor_presed,
                R.drawable.p_landscape_mode_presed,
                R.drawable.p_landscape_reserve_presed,
                R.drawable.p_landscape_sensor_presed};


        orientationButtonIds =new int[]{R.id.btn_auto,R.id.btn_portrait,R.id.btn_portrait_reverse,R.id.btn_portrait_sensor,
                R.id.btn_landscape,R.id.btn_landscape_reverse,R.id.btn_landscape_sensor};



    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notification = null;
        notificationContent = null;
        // windowManager and pref must be ready before the calls below, which read the display and
        // the preferences through them.
        windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        canGuard = true;

        // System state goes first and sets defaultOrientation plus a fallback screenOrientation. A
        // saved orientation then overrides screenOrientation and canGuard.
        updateOrientationFromSystemSettings();
        updateOrientationFromPreferences();
        lastButton = getInt("ky", 0);
        // Applies the restored state at once, before the notification exists.
        setOrientation();

        // The priority preference is a numeric string used as an index; for example "2" selects
        // PRIORITY_DEFAULT. A non-numeric value throws NumberFormatException, and a number outside
        // 0 to 4 throws ArrayIndexOutOfBoundsException.
        priority = PRIORITIES[Integer.valueOf(pref.getString(getString(R.string.prefkey_notification_priority), "2"))];
        // createNotification fills notificationContent and notification, which updateNotification
        // dereferences, so this order is required.
        createNotification();
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates the sticky service and is mapped to
        // ACTION_RESTART, which the switch ignores. A missing extra gives -1, which is also
        // ignored.
        int action = intent == null ? ACTION_RESTART : intent.getIntExtra(INTENT_ACTION, -1);
        switch (action){
            case ACTION_CLICK_BUTTON:
                // A missing button id gives -1, which onClickButton treats as unhandled.
                onClickButton(intent.getIntExtra(INTENT_CLICKED_BUTTON_ID, -1));
                break;
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // the null intent above is delivered.
        return START_STICKY;
    }

    @Override
    public void onDestroy (){
        // Removing the overlay ends any orientation forced through it. Settings written by
        // setOrientation stay as they are.
        stopForeground(true);
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }

        pref = null;
        windowManager = null;
        notificationContent = null;
        notification = null;

    }

    /**
     * Derives the natural orientation from the current size and rotation. A wider-than-tall
     * display at ROTATION_0 or ROTATION_180 is naturally landscape, and at ROTATION_90 or
     * ROTATION_270 it is naturally portrait. For example, width greater than height at ROTATION_90
     * gives screenOrientation LANDSCAPE and defaultOrientation Portrait. The portrait branch
     * mirrors this.
     */
    @SuppressWarnings("deprecation")
    private void updateOrientationFromSystemSettings() {
        int rotation = windowManager.getDefaultDisplay().getRotation();

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        if (size.x > size.y){
            switch (rotation){
                case Surface.ROTATION_0:
                    screenOrientation = ORIENTATION_LANDSCAPE;
                    defaultOrientation = Mode.Landscape;
                    break;
                case Surface.ROTATION_90:
                    screenOrientation = ORIENTATION_LANDSCAPE;
                    defaultOrientation = Mode.Portrait;
                    break;
                case Surface.ROTATION_180:
                    screenOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                    defaultOrientation = Mode.Landscape;
                    break;
                case Surface.ROTATION_270:
                    screenOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                    defaultOrientation = Mode.Portrait;
                    break;
            }
        } else
        switch (rotation){
            case Surface.ROTATION_0:
                screenOrientation = ORIENTATION_PORTRAIT;
                defaultOrientation = Mode.Portrait;
                break;
            case Surface.ROTATION_90:
                screenOrientation = ORIENTATION_PORTRAIT;
                defaultOrientation = Mode.Landscape;
                break;
            case Surface.ROTATION_180:
                screenOrientation = ORIENTATION_PORTRAIT_REVERSE;
                defaultOrientation = Mode.Portrait;
                break;
            case Surface.ROTATION_270:
                screenOrientation = ORIENTATION_PORTRAIT_REVERSE;
                defaultOrientation = Mode.Landscape;
                break;
        }

        // If auto-rotate is on, screenOrientation becomes AUTO, but defaultOrientation keeps the
        // value found above. A missing setting reads as -1 and leaves screenOrientation unchanged.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1) == 1)
            screenOrientation = ORIENTATION_AUTO;
    }

    /**
     * The saved guard flag is applied only together with a saved orientation. With
     * ORIENTATION_NONE or nothing stored, canGuard stays true from onCreate and screenOrientation
     * keeps the system value.
     */
    private void updateOrientationFromPreferences(){
        boolean guard = pref.getBoolean(getString(R.string.prefkey_default_guard), true);
        int orientation = pref.getInt(getString(R.string.prefkey_default_orientation), ORIENTATION_NONE);

        if (orientation != ORIENTATION_NONE) {
            canGuard = guard;
            screenOrientation = orientation;
        }
    }

    /**
     * Writes the pair read by updateOrientationFromPreferences on the next onCreate; commit writes
     * synchronously before returning.
     */
    private void updatePreferences(){
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.prefkey_default_guard), canGuard);
        editor.putInt(getString(R.string.prefkey_default_orientation), screenOrientation);
        editor.commit();
    }

    /**
     * From API 26 the notification needs a channel, so building moves to
     * createChannelNotification. Below that, the notification is built once and then reused.
     */
    public void createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelNotification();
        }else {


            if (notification == null) {
                Context context = getApplicationContext();


                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);

                // The launch intent opens MainActivity when the body of the notification is
                // tapped.
                PendingIntent pendingIntentLaunch = PendingIntent.getActivity(
                        this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // One Intent is reused and its button extra is overwritten on each pass.
                // PendingIntents that differ only in extras match each other, so the distinct
                // request code id keeps one PendingIntent per button. Without it,
                // FLAG_UPDATE_CURRENT would leave every button carrying the last id.
                Intent intentMessage = new Intent(context, RotationControlService.class);
                intentMessage.putExtra(INTENT_ACTION, ACTION_CLICK_BUTTON);

                for (int id : IDS_BUTTON) {
                    intentMessage.putExtra(INTENT_CLICKED_BUTTON_ID, id);
                    Log.e("HHH", "Id: " + id);
                    remoteViews.setOnClickPendingIntent(id, PendingIntent.getService(
                            context, id, intentMessage, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                // The RemoteViews is kept so updateNotification can change the button images and
                // backgrounds before re-posting.
                notificationContent = remoteViews;
                notification = new Notification.Builder(getApplicationContext())
                        .setContent(remoteViews)
                        .setContentIntent(pendingIntentLaunch)
                        .setSmallIcon(R.drawable.ic_stat_notify_auto)
                        .setPriority(priority)
                        .build();


            }
        }
    }

    /**
     * Creating a channel that already exists is harmless, so this can run on every call.
     * IMPORTANCE_LOW keeps the channel silent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannelNotification(){
        // The channel id must match the one passed to the builder below.
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
        String channelName = "My BG Service";
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);





        // Unlike the older path, each call builds a fresh RemoteViews and notification, so the
        // button state is set again only when updateNotification runs afterwards.
        Context context = getApplicationContext();

        // create remoteview
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);

        PendingIntent intentLaunch = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentMessage = new Intent(context, RotationControlService.class);
        intentMessage.putExtra(RotationControlService.INTENT_ACTION, RotationControlService.ACTION_CLICK_BUTTON);
        // Uses the same per-button request codes as createNotification, for the same reason.
        for (int id : IDS_BUTTON) {
            intentMessage.putExtra(RotationControlService.INTENT_CLICKED_BUTTON_ID, id);
            remoteViews.setOnClickPendingIntent(id, PendingIntent.getService(
                    context, id, intentMessage, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        notificationContent = remoteViews;
        // From API 26 the channel importance, not the priority set here, decides how the
        // notification is ranked.
        notification = new NotificationCompat.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID)
                .setContent(remoteViews)
                .setContentIntent(intentLaunch)
                .setSmallIcon(R.drawable.ic_stat_notify_auto)
                .setPriority(priority)
                .build();
        
        

    }

    /**
     * Updates and re-posts without removing the current notification first.
     */
    public void updateNotification() {
        updateNotification(false);
    }

    @SuppressWarnings("deprecation")
    public void updateNotification(boolean isRestart) {
        // Every button background is cleared first, so the guard highlight shows only while
        // isProtective is true.
        for (int id : IDS_BUTTON)
            notificationContent.setInt(id, "setBackgroundResource", android.R.color.transparent);
        // isProtective is also true for the two sensor orientations, so the guard button is
        // highlighted for them even when canGuard is false.
        if (isProtective()) {
            notificationContent.setInt(R.id.btn_guard, "setBackgroundResource", R.drawable.btnback_active);
            notificationContent.setInt(R.id.btn_guard, "setColorFilter", android.R.color.transparent);
        }
        // These defaults cover ORIENTATION_AUTO and any value the switch does not list.
        int icon = R.drawable.ic_stat_notify_auto;
        int layoutId = R.id.btn_auto;
        switch (screenOrientation){
            case ORIENTATION_PORTRAIT:
                icon = R.drawable.ic_stat_notify_portrait;
                layoutId = R.id.btn_portrait;
                break;
            case ORIENTATION_PORTRAIT_REVERSE:
                icon = R.drawable.ic_stat_notify_portrait_reverse;
                layoutId = R.id.btn_portrait_reverse;
                break;
            case ORIENTATION_PORTRAIT_SENSOR:
                icon = R.drawable.ic_stat_notify_portrait_sensor;
                layoutId = R.id.btn_portrait_sensor;
                break;
            case ORIENTATION_LANDSCAPE:

                icon = R.drawable.ic_stat_notify_landscape;
                layoutId = R.id.btn_landscape;
                break;
            case ORIENTATION_LANDSCAPE_REVERSE:
                icon = R.drawable.ic_stat_notify_landscape_reverse;
                layoutId = R.id.btn_landscape_reverse;
                break;
            case ORIENTATION_LANDSCAPE_SENSOR:
                icon = R.drawable.ic_stat_notify_landscape_sensor;
                layoutId = R.id.btn_landscape_sensor;
                break;
        }

        // The pressed button comes from the stored index, while the status icon above comes from
        // screenOrientation. A stored index outside 0 to 6 throws in showSelectedButton.
        showSelectedButton(notificationContent,getInt("ky",0));

        notificationContent.setInt(layoutId, "setColorFilter", android.R.color.transparent);

        // The icon and priority are set on the existing Notification object, which startForeground
        // then posts again.
        notification.icon = icon;
        notification.priority = priority;

        // For a restart, the notification is removed before it is posted again.
        if (isRestart)
            stopForeground(true);
        // Posting with the same id 1 replaces the visible notification and keeps the service in
        // the foreground.
        startForeground(1, notification);
    }


    /**
     * orientationButtonIds, unselectedImages and selectedImages are parallel arrays: index i in
     * each refers to the same button. position must be 0 to 6. For example, 4 selects
     * btn_landscape with its pressed drawable.
     */
    public void showSelectedButton(RemoteViews remoteViews, int position){

        // All seven buttons are reset to their plain images first, so only the one at position
        // appears pressed.
        remoteViews.setInt(orientationButtonIds[0],"setImageResource", unselectedImages[0]);
        remoteViews.setInt(orientationButtonIds[1],"setImageResource", unselectedImages[1]);
        remoteViews.setInt(orientationButtonIds[2],"setImageResource", unselectedImages[2]);
        remoteViews.setInt(orientationButtonIds[3],"setImageResource", unselectedImages[3]);
        remoteViews.setInt(orientationButtonIds[4],"setImageResource", unselectedImages[4]);
        remoteViews.setInt(orientationButtonIds[5],"setImageResource", unselectedImages[5]);
        remoteViews.setInt(orientationButtonIds[6],"setImageResource", unselectedImages[6]);

        remoteViews.setInt(orientationButtonIds[position],"setImageResource", selectedImages[position]);
    }


    /**
     * Maps canGuard and screenOrientation to a Mode. With canGuard false, PORTRAIT gives Portrait;
     * with canGuard true it gives GuardPortrait. The sensor orientations map to Guard modes in
     * both cases, matching isProtective. With canGuard false, an unlisted value falls through to
     * the second switch and then returns Nothing.
     */
    private Mode getMode() {
        if (!canGuard) {
            switch (screenOrientation) {
                case ORIENTATION_AUTO:
                    return Mode.Auto;
                case ORIENTATION_PORTRAIT:
                    return Mode.Portrait;
                case ORIENTATION_PORTRAIT_REVERSE:
                    return Mode.PortraitReverse;
                case ORIENTATION_LANDSCAPE:
                    return Mode.Landscape;
                case ORIENTATION_LANDSCAPE_REVERSE:
                    return Mode.LandscapeReverse;
                case ORIENTATION_LANDSCAPE_SENSOR:
                    return Mode.GuardLandscapeSensor;

                case ORIENTATION_PORTRAIT_SENSOR:
                    return Mode.GuardPortraitSensor;
            }
        }

        switch (screenOrientation) {
            case ORIENTATION_AUTO:
                return Mode.GuardAuto;
            case ORIENTATION_PORTRAIT:
                return Mode.GuardPortrait;
            case ORIENTATION_PORTRAIT_REVERSE:
                return Mode.GuardPortraitReverse;
            case ORIENTATION_PORTRAIT_SENSOR:
                return Mode.GuardPortraitSensor;
            case ORIENTATION_LANDSCAPE:
                return Mode.GuardLandscape;
            case ORIENTATION_LANDSCAPE_REVERSE:
                return Mode.GuardLandscapeReverse;
            case ORIENTATION_LANDSCAPE_SENSOR:
                return Mode.GuardLandscapeSensor;
        }
        return Mode.Nothing;
    }

    @SuppressWarnings("deprecation")
    private void onClickButton(int id) {
        // The mode is read before any field changes, so it describes the state before this click.
        Mode currentMode = getMode();

        boolean handled = true;

        switch (id) {
            case R.id.btn_guard:
                // Toggling guard leaves lastButton and screenOrientation unchanged. setOrientation
                // below can then move between the overlay path and the settings path.
                canGuard = !canGuard;
                break;
            case R.id.btn_auto:
                // lastButton values 0 to 6 are indexes into orientationButtonIds and must stay in
                // step with that array's order.
                lastButton = 0;
                if (currentMode == Mode.Auto || currentMode == Mode.GuardAuto)
                    screenOrientation = ORIENTATION_AUTO;
                else
                    screenOrientation = ORIENTATION_AUTO;
                break;
            case R.id.btn_portrait:
                lastButton = 1;
                if (currentMode == Mode.Portrait || currentMode == Mode.GuardPortrait)
                    screenOrientation = ORIENTATION_PORTRAIT;
                else
                    screenOrientation = ORIENTATION_PORTRAIT;
                break;
            case R.id.btn_portrait_reverse:
                lastButton = 2;
                if (currentMode == Mode.PortraitReverse || currentMode == Mode.GuardPortraitReverse)
                    screenOrientation = ORIENTATION_PORTRAIT_REVERSE;
                else
                    screenOrientation = ORIENTATION_PORTRAIT_REVERSE;
                break;
            case R.id.btn_portrait_sensor:
                lastButton = 3;

                if (currentMode == Mode.GuardPortraitSensor)
                    screenOrientation = ORIENTATION_PORTRAIT_SENSOR;
                else
                    screenOrientation = ORIENTATION_PORTRAIT_SENSOR;
                break;
            case R.id.btn_landscape:
                lastButton = 4;
                if (currentMode == Mode.Landscape || currentMode == Mode.GuardLandscape)
                    screenOrientation = ORIENTATION_LANDSCAPE;
                else
                    screenOrientation = ORIENTATION_LANDSCAPE;
                break;
            case R.id.btn_landscape_reverse:
                lastButton = 5;
                if (currentMode == Mode.LandscapeReverse || currentMode == Mode.GuardLandscapeReverse)
                    screenOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                else
                    screenOrientation = ORIENTATION_LANDSCAPE_REVERSE;
                break;
            case R.id.btn_landscape_sensor:
                lastButton = 6;
                if (currentMode == Mode.GuardLandscapeSensor)
                    screenOrientation = ORIENTATION_LANDSCAPE_SENSOR;
                else
                    screenOrientation = ORIENTATION_LANDSCAPE_SENSOR;
                break;
            default:
                handled = false;
                break;
        }
        // This runs for unhandled ids too, saving lastButton unchanged.
        saveInt("ky", lastButton);



        // The orientation is applied first, then saved, then the notification is redrawn from the
        // same fields. An unknown id changes none of them.
        if (handled) {
            setOrientation();
            updatePreferences();
            updateNotification();
        }
    }



    /**
     * Uses the separate "sp" file, not the default preferences that hold the orientation. commit
     * writes synchronously and returns whether it succeeded.
     */
    public boolean saveInt(String key, int value) {

        SharedPreferences pref = getSharedPreferences("sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Reads the same "sp" file that saveInt writes, returning def when the key is absent.
     */
    public int getInt(String key, int def) {
        SharedPreferences pref = getSharedPreferences("sp", Context.MODE_PRIVATE);
        return pref.getInt(key, def);
    }

    /**
     * Applies screenOrientation in one of two ways. While isProtective is true, it goes through
     * the overlay view's requested orientation. Otherwise it goes through the system auto-rotate
     * and user-rotation settings, and any overlay is removed.
     */
    @SuppressWarnings("deprecation")
    private void setOrientation() {
        ContentResolver resolver = getContentResolver();
        if (isProtective()) {
            int orientation;
            switch (screenOrientation) {
                // ORIENTATION_AUTO becomes FULL_SENSOR, so all four rotations follow the sensor
                // while guarded.
                case ORIENTATION_AUTO:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                    break;
                case ORIENTATION_PORTRAIT:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case ORIENTATION_PORTRAIT_REVERSE:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case ORIENTATION_PORTRAIT_SENSOR:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    break;
                case ORIENTATION_LANDSCAPE:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case ORIENTATION_LANDSCAPE_REVERSE:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case ORIENTATION_LANDSCAPE_SENSOR:

                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    break;
                default:
                    // An unknown value is logged and the method returns, leaving any existing
                    // overlay as it is.
                    Log.e(TAG, "RotationCotrolService#setOrientation: " + screenOrientation + " is invalid 'screenOrientation'");
                    return;
            }


            // Auto-rotate is switched on in this path. Writing Settings.System needs the app to
            // hold the write-settings permission.
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);

            // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE for app overlays from API 26. Either
            // type needs the draw-over-other-apps permission.
            int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            SetViewParam param = new SetViewParam(layoutFlag, orientation);

            // An overlay view forces the requested orientation on the foreground app
            if (view == null) {
                // A fresh view is not attached, so removeView throws and the catch block adds it;
                // the add therefore happens only through that exception.
                view = new View(getApplicationContext());
                try {
                    windowManager.removeView(view);
                } catch (Exception e) {
                    windowManager.addView(view, param);
                }

            } else
                windowManager.updateViewLayout(view, param);
        } else {
            // AUTO only turns auto-rotate on; the overlay is removed below.
            if (screenOrientation == ORIENTATION_AUTO){
                Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
            }else {
                // On a naturally portrait device, only the four fixed orientations continue. Any
                // other value returns here, before the overlay removal at the end.
                if (defaultOrientation == Mode.Portrait) {
                    switch (screenOrientation) {
                        case ORIENTATION_PORTRAIT:
                        case ORIENTATION_PORTRAIT_REVERSE:
                        case ORIENTATION_LANDSCAPE:
                        case ORIENTATION_LANDSCAPE_REVERSE:
                            break;
                        default:
                            return;
                    }
                }

                int rotation;

                // Rotation is counted from the natural orientation: on a landscape-natural device
                // portrait is written as ROTATION_90 and landscape as ROTATION_0, on a
                // portrait-natural one portrait is ROTATION_0 and landscape ROTATION_90.
                switch (screenOrientation) {
                    case ORIENTATION_PORTRAIT:
                        rotation = defaultOrientation == Mode.Portrait ? Surface.ROTATION_0 : Surface.ROTATION_90;
                        break;
                    // Each reverse orientation is its forward one plus 180 degrees; for example,
                    // PORTRAIT_REVERSE on a naturally landscape device is ROTATION_270.
                    case ORIENTATION_PORTRAIT_REVERSE:
                        rotation = defaultOrientation == Mode.Portrait ? Surface.ROTATION_180 : Surface.ROTATION_270;
                        break;
                    case ORIENTATION_LANDSCAPE:
                        rotation = defaultOrientation == Mode.Portrait ? Surface.ROTATION_90 : Surface.ROTATION_0;
                        break;
                    case ORIENTATION_LANDSCAPE_REVERSE:
                        rotation = defaultOrientation == Mode.Portrait ? Surface.ROTATION_270 : Surface.ROTATION_180;
                        break;
                    default:
                        return;
                }

                // Auto-rotate is turned off first, since USER_ROTATION takes effect only while
                // accelerometer rotation is off.
                Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(resolver, Settings.System.USER_ROTATION, rotation);
            }

            // Removing the overlay stops it from overriding the rotation just written.
            if (view != null){
                windowManager.removeView(view);
                view = null;
            }
        }
    }

    /**
     * setOrientation has no USER_ROTATION value for the sensor orientations, so they always take
     * the overlay path regardless of canGuard.
     */
    private boolean isProtective() {

        return canGuard || screenOrientation == ORIENTATION_LANDSCAPE_SENSOR||screenOrientation == ORIENTATION_PORTRAIT_SENSOR;
    }

    /**
     * Only stores the priority, using index 0 to 4 into PRIORITIES; it shows on the next
     * updateNotification.
     */
    public void setPriority(int index) {
        priority = PRIORITIES[index];
    }

    /**
     * Guard values mean the overlay path is in effect. Portrait and Landscape also serve as the
     * natural orientation in defaultOrientation.
     */
    private enum Mode {
        Auto,
        Portrait,
        PortraitReverse,
        Landscape,
        LandscapeReverse,
        GuardAuto,
        GuardPortrait,
        GuardPortraitReverse,
        GuardPortraitSensor,
        GuardLandscape,
        GuardLandscapeReverse,
        GuardLandscapeSensor,
        Nothing
    }


    /**
     * Returned from onBind, so a client binding in the same process gets the service instance
     * itself and can call its public methods directly.
     */
    class RotationControlServiceBinder extends Binder {
        RotationControlService getService() {
            return RotationControlService.this;
        }
    }
}
