// Stand-in for the Google Mobile Ads SDK's banner view. The ad service is not rebuilt: a load ends
// later on the main looper with onAdLoaded, and the view shows as a plain strip of its ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdSize getAdSize() { return adSize; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public boolean isLoading() { return loading; }

    /**
     * Ignores the request and never calls onAdFailedToLoad, unlike the SDK, whose loads can fail.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (!destroyed && listener != null) listener.onAdLoaded();
            }
        });
    }

    // No ad refreshes here, so there is nothing to pause or resume.
    public void pause() { }
    public void resume() { }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec),
            resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
