// Stand-in for the Google Mobile Ads SDK's ad listener (no ad network here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
