// Stand-in for the consent SDK: the consent dialog and the EEA check are done here on the device;
// no consent or ad service is reached.
package com.ayoubfletcher.consentsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

import java.util.Arrays;
import java.util.List;

public class ConsentSDK {
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    private final Context context;
    private final String privacyPolicy;

    private ConsentSDK(Context context, String privacyPolicy) {
        this.context = context;
        this.privacyPolicy = privacyPolicy;
    }

    /** Decided from the country of the device's locale. */
    public static boolean isUserLocationWithinEea(Context context) {
        return EEA_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry());
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }

    /** Shows Builder.dialog; it stays up until the callback dismisses it. */
    public void checkConsent(final ConsentCallback callback) {
        Builder.dialog = new AlertDialog.Builder(context)
                .setMessage("May ads be personalised for you?\n\nPrivacy policy: " + privacyPolicy)
                .setPositiveButton("Personalised ads", null)
                .setNegativeButton("Non-personalised ads", null)
                .setCancelable(false)
                .create();
        Builder.dialog.show();
        View.OnClickListener answer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(isUserLocationWithinEea(context));
            }
        };
        Builder.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(answer);
        Builder.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(answer);
    }

    public static class Builder {
        public static AlertDialog dialog;
        private final Context context;
        private String privacyPolicy;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPrivacyPolicy(String privacyPolicy) {
            this.privacyPolicy = privacyPolicy;
            return this;
        }

        /**
         * The publisher id is ignored in this stub, while the real builder keeps it for the
         * consent status request.
         */
        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(context, privacyPolicy);
        }
    }
}
