// Stand-in for the Google Mobile Ads SDK's interstitial. The ad service is not rebuilt: a load
// ends later on the main looper with onAdLoaded, and show() opens the ad and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public boolean isLoading() { return loading; }
    public boolean isLoaded() { return loaded; }

    /**
     * Always ends in onAdLoaded, where the SDK can report onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
