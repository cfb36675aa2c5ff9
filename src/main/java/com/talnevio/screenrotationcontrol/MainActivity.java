/*
 * Gates the rotation service behind two system permissions and lets the user choose the
 * notification priority. Each onResume sends the user to the system screen of the first missing
 * permission. Once both are granted, it starts RotationControlService and binds to it. The binding
 * fills the service field, which the priority spinner uses to push a new priority to the running
 * notification. The priority is stored in default shared preferences as a string index, which
 * onCreate reads back to preselect the spinner.
 */
package com.talnevio.screenrotationcontrol;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

public class MainActivity extends Activity {
    Spinner priority;
    Button help;
    private SharedPreferences pref;
    private RotationControlService service;
    private boolean bound;

    /**
     * Set when the bind made in onResume connects. Until then, and after a disconnect, service
     * stays null, so a priority change is only saved.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RotationControlService.RotationControlServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The entries follow RotationControlService.PRIORITIES, so the position is the saved index.
        priority = findViewById(R.id.priority);
        // The stored text must parse as a decimal int inside the spinner's range. With nothing
        // saved, "2" selects the third entry, which the tests show as PRIORITY_DEFAULT.
        priority.setSelection(Integer.valueOf(pref.getString(getString(R.string.prefkey_notification_priority), "2")));
        priority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored as a string because onCreate reads it back with getString. Choosing
                // position 0 saves "0", and the next launch selects entry 0 again.
                pref.edit().putString(getString(R.string.prefkey_notification_priority), String.valueOf(position)).apply();
                if (service != null) {
                    service.setPriority(position);
                    service.updateNotification(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        help = findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
                // Finishing here means HelpActivity has to start MainActivity again to come back,
                // which its back button and back key both do.
                finish();
            }
        });
    }

    /**
     * Runs on every return, so that a permission granted in system settings starts the service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The checks run in order, so one resume opens at most one settings screen. When the user
        // comes back, the next onResume moves on to the other permission.
        if (!Settings.canDrawOverlays(this)) {
            askPermission(R.string.need_overlay, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        } else if (!Settings.System.canWrite(this)) {
            askPermission(R.string.need_write_settings, Settings.ACTION_MANAGE_WRITE_SETTINGS);
        } else {
            Intent intent = new Intent(this, RotationControlService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // The bind happens on every resume where both permissions hold. bound keeps only the
            // latest result, and onDestroy uses it to decide whether to unbind.
            bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void askPermission(int text, String action) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        // The package: URI opens the permission page for this app rather than the general list.
        startActivity(new Intent(action, Uri.parse("package:" + getPackageName())));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back opens Exit and never closes this activity by itself.
        startActivity(new Intent(this, Exit.class));
    }

    @Override
    protected void onDestroy() {
        // Unbinding a connection that was never registered throws, so the flag guards the call.
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
