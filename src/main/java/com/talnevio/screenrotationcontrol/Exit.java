/*
 * Shows a full-screen exit confirmation screen with three buttons of equal size and a banner ad.
 * onCreate inflates the layout, then loads the banner. It gives each button a size scaled from the
 * display and centres it in its parent, then attaches the click handlers. "Yes" closes the app's
 * activities, "No" behaves like the Back key, and the share button sends a plain-text invite built
 * around this app's package name through a system chooser.
 */
package com.talnevio.screenrotationcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exit extends Activity {
    private GridView gridViewapps;
    ImageView yes,no;
    RelativeLayout rrad;
    ImageView shareButton;
    private LinearLayout add_scroll;
    TextView text;
    AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // loadBanner looks up the AdView in the inflated layout, so it has to run after
        // setContentView; before it, findViewById would return null.
        loadBanner();
        yes=findViewById(R.id.yes);
        no=findViewById(R.id.no);
        shareButton=findViewById(R.id.shary);
        RelativeLayout boox = findViewById(R.id.boox);
        RelativeLayout lly = findViewById(R.id.maula);
        // Size is scaled against a 1080x1920 reference screen, multiplying before dividing so
        // integer division loses little. On a 720x1280 display the width is 720*300/1080 = 200 px
        // and the height is 1280*120/1920 = 80 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels*300/1080),getResources().getDisplayMetrics().heightPixels*120/1920);
        // This single LayoutParams instance is given to all three buttons, so any later change to
        // lp affects every one of them. CENTER_IN_PARENT only takes effect when the button's
        // parent is a RelativeLayout.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        yes.setLayoutParams(lp);
        no.setLayoutParams(lp);
        shareButton.setLayoutParams(lp);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity finishes this activity and the activities below it in the current
                // task that share its affinity, so the user leaves the app instead of returning to
                // an earlier screen.
                finishAffinity();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onBackPressed is not overridden here, so the default behaviour finishes only
                // this screen and reveals the activity beneath it.
                onBackPressed();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link ends with getPackageName(), so it points at whatever package id the app
                // is actually installed under.
                String shareBody = "Hey Checkout This Newly App For Set Up Box"
                        + "\nGTPL Set Up Box Remote"
                        + "\nAvailable On Google Play Store"
                        + "\nIf You like You Can Downaload It using Below Link \n"
                        + "https://play.google.com/store/apps/details?id="
                        + getPackageName();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // createChooser makes the system list every app that accepts ACTION_SEND with
                // text/plain, and the user picks one each time instead of a default handler being
                // used.
                startActivity(Intent.createChooser(share, "Share using"));
            }
        });
    }
    private void setDynamicWidth(GridView gridView) {
        ListAdapter gridAdapter = gridView.getAdapter();
        if (gridAdapter == null) {
            return;
        }

        /**** get total number of elements in the gridView *****/
        int totalItems = gridAdapter.getCount();

        /**** Get actual totalWidth of gridView using standard gridAdapter.getView(...) method ****/
        int actualWidth = 0;

        // take the first element, assuming all items have equal width
        View listItem = gridAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        actualWidth = listItem.getMeasuredWidth() * totalItems;

        /**** Set total width to gridView ****/
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.width = actualWidth;
        gridView.setLayoutParams(params);
    }
    private boolean checkPackageExist(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }



    /**
     * The argument is parsed as JSON text and is not fetched. Entries are kept only when the text
     * before the first underscore is not an installed package.
     */
    private ArrayList<String> getUninstalledPosts(String json) {
        ArrayList<String> posts = new ArrayList<String>();
        try {
            JSONObject object = new JSONObject(json);
            JSONObject data = object.getJSONObject("data");
            if (data != null) {
                posts.clear();
                JSONArray arr = data.getJSONArray("posts");
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        if (!checkPackageExist(arr.getString(i).split("_")[0]))
                            posts.add(arr.getString(i));
                    } catch (Exception e) {

                    }
                }
            }
        } catch (JSONException e) {

        }
        return posts;
    }



    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void loadBanner() {
        // The adView field is filled here from the layout set in onCreate, so this method must be
        // called only after setContentView.
        adView = findViewById(R.id.adView);
        // Ads are requested only when SplashActivity.isFromPlayStore is set. Otherwise the AdView
        // stays empty.
        if(SplashActivity.isFromPlayStore) {
            adView.loadAd(ConsentSDK.getAdRequest(this));
        }
    }
}
