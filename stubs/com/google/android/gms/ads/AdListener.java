// Stand-in for the Google Mobile Ads SDK's ad listener: the events that the stand-in ads report.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdLoaded() { }
    public void onAdOpened() { }
    public void onAdLeftApplication() { }
    public void onAdClosed() { }
}
