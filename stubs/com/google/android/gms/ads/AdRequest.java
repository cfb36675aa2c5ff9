// Stand-in for the ad SDK's AdRequest: no ad service is reached; it only marks that an ad was asked for.
package com.google.android.gms.ads;

/**
 * Constructed directly here; the SDK uses AdRequest.Builder.
 */
public final class AdRequest {
}
