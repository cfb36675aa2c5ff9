/*
 * Shows a full-screen splash that may ask for ad consent, loads an interstitial ad and cycles logo
 * frames. After a delay it opens MainActivity, showing the ad first if it has loaded. Both the
 * consent callback and the direct branch call continueAfterConsent, which creates interstitialAd;
 * the delayed runnable in onCreate later reads that field. isFromPlayStore is set before this flow
 * because loadInterstitial uses it to decide whether an ad is requested.
 */
package com.talnevio.screenrotationcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends Activity {
ImageView logo;
private ConsentSDK consentSDK;
    InterstitialAd interstitialAd;
    /**
     * Static, so the value stays readable after this activity finishes. It is true only when
     * isStoreVersion found a listed installer.
     */
    static public  boolean isFromPlayStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initConsentSDK(this);

        // Must be set before continueAfterConsent runs, since loadInterstitial reads it.
        isFromPlayStore=isStoreVersion(this);



        // Consent is asked only when it was not recorded before, a network is connected and the
        // user is located in the EEA. Otherwise loading continues at once.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {

            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // The flag is recorded before the dialog is dismissed, so later launches skip
                    // the consent check.
                    setConsentDone();

                    ConsentSDK.Builder.dialog.dismiss();


                    continueAfterConsent();

                }
            });

        } else {
            continueAfterConsent();
        }



        logo=findViewById(R.id.txtlogo);
        // The logo is sized against a 1080 by 1920 reference, where it is 334 by 50 pixels. On a
        // screen 720 pixels wide, the width is 720 * 334 / 1080 = 222 after integer division.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((getResources().getDisplayMetrics().widthPixels * 334) / 1080), ((getResources().getDisplayMetrics().heightPixels * 50) / 1920));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        logo.setLayoutParams(params);


        final int[] imageArray = {R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5};
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int imageIndex = 0;

            public void run() {
                logo.setImageResource(imageArray[imageIndex]);

                // The index wraps from 4 back to 0, so the five frames loop at one per second.
                // Re-posting stops once the activity is destroyed.
                imageIndex++;
                if (imageIndex > imageArray.length - 1) {
                    imageIndex = 0;
                }

                if (!isDestroyed()) handler.postDelayed(this, 1000);
            }
        }, 1000);



        // After 5 seconds MainActivity opens, and the splash finishes. While the consent dialog is
        // unanswered, the timer waits another 5 seconds. If an ad finished loading, MainActivity
        // opens only when that ad is closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ConsentSDK.Builder.dialog != null && ConsentSDK.Builder.dialog.isShowing()) {
                    handler.postDelayed(this, 5000);
                    return;
                }
                // isLoaded stays false when no ad was requested, and in that case MainActivity
                // opens directly.
                if (interstitialAd != null && interstitialAd.isLoaded()){
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();

                        }
                    });

                    interstitialAd.show();
                }
                else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();

                }
            }
        },5000);


    }

    /**
     * The ad object is always created, but a request is sent only for a store install, so isLoaded
     * stays false otherwise.
     */
    private void loadInterstitial() {
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_fullscreen_id));
        if (isFromPlayStore){
            interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
        }


    }
    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Optional
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add your privacy policy url
                .addPublisherId(getString(R.string.admob_publisher_id)) // Add your admob publisher id
                .build();
    }
    private void continueAfterConsent() {

    loadInterstitial();
    }

    /**
     * Writes the flag that isConsentDone reads; apply saves asynchronously.
     */
    void setConsentDone() {
        SharedPreferences pref = getSharedPreferences("consentpreff", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isDone", true);
        editor.apply();

    }

    boolean isConsentDone() {
        SharedPreferences pref = getSharedPreferences("consentpreff", MODE_PRIVATE);
        return pref.getBoolean("isDone", false);
    }
    /**
     * getActiveNetworkInfo returns null when there is no active network, and that counts as
     * unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns true only when the installer package is one of the two listed. A null or empty
     * installer, or any exception from the package manager, gives false.
     */
    public static boolean isStoreVersion(Context context) {
        
        String installer = "";
        boolean result = false;

        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(installer) && validInstallers.contains(installer)) {
                result = true;
               
            }
        } catch (Exception e) {
            
        }
        
        return result;

    }
}
