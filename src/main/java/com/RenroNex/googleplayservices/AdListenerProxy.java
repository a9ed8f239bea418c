/*
 * Wraps a client IAdListener as the SDK's AdListener: each ad event is logged under the given tag
 * and then forwarded, and any exception from the client is caught and logged, so client errors
 * never reach the ads SDK.
 */
package com.renronex.googleplayservices;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class AdListenerProxy extends AdListener
{	
	/**
	 * Never reassigned here, though not final; the constructor rejects null, so the forwarding
	 * calls can rely on it.
	 */
	protected IAdListener implementation;
	protected final String logTag;
	protected final boolean isInterstitial;
		
	public AdListenerProxy(IAdListener implementation, String logTag, boolean isInterstitial)
	{
		if (implementation == null)
			throw new IllegalArgumentException("Missing listener implementation.");
		
		this.implementation = implementation;
		this.logTag = logTag;
		this.isInterstitial = isInterstitial;
		
		Log.d(this.logTag, "*** Started listening to ad events.");
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		try
		{
			// Internal errors log as warnings and network or no-fill errors as info, since those
			// are routine; any other code, such as an invalid request, logs as an error.
			switch(errorCode)
			{
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				Log.w(logTag, "*** Failed to load ad (internal error).");
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				Log.i(logTag, "*** Failed to load ad (network error).");
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				Log.i(logTag, "*** Failed to load ad (no fill).");
				break;
			default:
				Log.e(logTag, "*** Failed to load ad (unknown error).");
				break;
			}
			
			// Forwarded after logging, so the log line appears even when the client handler
			// throws.
			implementation.onAdFailedToLoad(errorCode);
		}
		catch(Exception ex) { Log.e(logTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdFailedToLoad: " + ex.toString()); }
	}
	
	@Override
	public void onAdLoaded()
	{
		try
		{
			// The flag is read from the static state of InterstitialManager or BannerManager,
			// chosen by isInterstitial at construction, when the load completes.
			boolean isShowingPersonalizedAds = isInterstitial ? InterstitialManager.isShowingPersonalizedAds : BannerManager.isShowingPersonalizedAds;
			Log.d(logTag, "*** Next ad finished downloading (" + (isShowingPersonalizedAds ? "personalized" : "non-personalized") + ").");
			
			implementation.onAdLoaded(isShowingPersonalizedAds);
		}
		catch(Exception ex) { Log.e(logTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdLoaded: " + ex.toString()); }
	}
	
	@Override
	public void onAdOpened()
	{
		try
		{
			Log.d(logTag, "*** Ad is displaying as popup.");
			
			implementation.onAdOpened();
		}
		catch(Exception ex) { Log.e(logTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdOpened: " + ex.toString()); }
	}
	
	@Override
	public void onAdLeftApplication() // user clicked on ad
	{
		try
		{
			Log.d(logTag, "*** User clicked ad - leaving app.");
			
			implementation.onAdLeftApplication();
		}
		catch(Exception ex) { Log.e(logTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdLeftApplication: " + ex.toString()); }
	}
	
	@Override
	public void onAdClosed() // user returned from the ad
	{
		try
		{
			Log.d(logTag, "*** User returned from the ad.");
			
			implementation.onAdClosed();
		}
		catch(Exception ex) { Log.e(logTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdClosed: " + ex.toString()); }
	}
	
}
