// Stand-in for the Google Mobile Ads SDK's interstitial: no ad network here, so it never loads
// and its listener hears onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** The answer comes later on the main thread, as a real load's would. */
    public void loadAd(AdRequest request) {
        // Every load fails with no fill here, unlike the SDK, which fetches an ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
