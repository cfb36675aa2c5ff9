/*
 * Shows the help layout in full screen. Both the on-screen back control and the system Back key go
 * through onBackPressed, which finishes this screen and opens MainActivity.
 */
package com.talnevio.screenrotationcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class HelpActivity extends Activity {
    LinearLayout back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        back=findViewById(R.id.backy);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainActivity is started explicitly so leaving help opens the main screen even when it is
        // not below this one in the back stack.
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }
}
