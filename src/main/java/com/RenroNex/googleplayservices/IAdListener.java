/*
 * Receives ad lifecycle callbacks, which the managers pass on through AdListenerProxy.
 */
package com.renronex.googleplayservices;

/** 
 * Our ad listener interface.
 */
public interface IAdListener {
	void onAdLoaded(boolean isPersonalizedAd);
    void onAdFailedToLoad(int errorCode);
    void onAdOpened();
    void onAdClosed();
    void onAdLeftApplication();
}
