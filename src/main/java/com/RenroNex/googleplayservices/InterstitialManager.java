/*
 * Keeps one static AdMob interstitial for an activity, and prepare() creates or reuses it and then
 * starts loading an ad at once. All other work is posted to the activity's UI thread through
 * safeRunOnUiThread, which only logs and drops the task until prepare() has set the activity.
 * openInterstitial() shows the ad only after it has loaded. loadAd() requests a new ad using the
 * personalization choice from AdConsentManager, and free() clears the static object and load flag.
 */
package com.renronex.googleplayservices;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class InterstitialManager {	
	private static final String LogTag = "Interstitial";
	
	private static Activity activity = null;
	private static InterstitialAd interstitial = null;
	private static boolean interstitialLoadCalled = false;
	/**
	 * free() captures this counter when it is called and compares it again when its queued task
	 * runs.
	 */
	private static int prepareCount = 0; // lets a queued free() tell that prepare() was called after it
	public static boolean isShowingPersonalizedAds = false;
	
	private InterstitialManager() { }	
	
	public static void prepare(final String interstitialAdUnitId, final IAdListener listener, final Activity context) {
		if (listener == null) throw new IllegalArgumentException("Listener missing.");
		if (context == null) throw new IllegalArgumentException("Context activity missing.");

		// This must be read before the next line overwrites activity, or it would always be false.
		final boolean contextChanged = activity != null && activity != context;
		activity = context;
		// This increment keeps a free() that is already queued from clearing the activity just set
		// here.
		prepareCount++;
		
		safeRunOnUiThread("Prepare", new Runnable() {
			@Override
			public void run() {
				String adUnitId = interstitialAdUnitId;
				if (adUnitId == null || adUnitId.length() == 0) {
					Log.d(LogTag, "*** No ad unit id specified, using test unit id.");
					adUnitId = "ca-app-pub-3940256099942544/1033173712";
				}
				
				if (interstitial != null) {
					final boolean adUnitChanged = !adUnitId.equals(interstitial.getAdUnitId());
					if (adUnitChanged || // if ad unit changed or activity changed,
						contextChanged) {
						Log.d(LogTag, 
							 "*** Detected change in configuration, cannot reuse existing Interstitial object, " +
							 (adUnitChanged ? "ad unit changed, " : "") +
							 (contextChanged ? "activity changed, " : "") +
							 "recreating..");
						free(); // nuke any old one
						activity = context;
					}
				}
				if (interstitial == null) {
					Log.d(LogTag, "*** Creating new native Interstitial object.");
					interstitial = new InterstitialAd(context);
					interstitialLoadCalled = false;					
					// The proxy is built with true here, while BannerManager passes false to the
					// same constructor.
					interstitial.setAdListener(new AdListenerProxy(listener, LogTag, true));
					interstitial.setAdUnitId(adUnitId);
				}
				else {
					Log.d(LogTag, "*** Adopting existing native Interstitial object.");
					// The listener is replaced even on reuse, so callbacks reach the newest
					// caller.
					interstitial.setAdListener(new AdListenerProxy(listener, LogTag, true));		
				}
				// Unlike the banner, the interstitial starts loading during prepare, so an ad can
				// be ready by the time it is opened.
				if (!interstitialLoadCalled) loadAd(); // start loading as soon as possible once we have the new listener				
			}
		});
	}
	
	public static void reinitializeAfterAdConsentChange() {
		Log.d(LogTag, "*** Ad consent changed or became available, adjusting interstitial.");
		if (interstitial != null) {
			try {
				interstitialLoadCalled = false; // this will trigger an ad reload with new parameters (if ad has gone out already)
				loadAd(); // reload (or load first)
			} catch(Exception x) {
				Log.e(LogTag, "*** Failed to reset interstitial ad request parameters - " + x.getMessage());
			}
		}
	}		

	public static void openInterstitial() {
		safeRunOnUiThread("OpenInterstitial", new Runnable() {
			@Override
			public void run() {
				// If the ad has not loaded yet, the call does nothing and nothing is reported back
				// to the caller.
				if (interstitial != null && interstitial.isLoaded()) {
					Log.d(LogTag, "*** Opening interstitial ad.");
					interstitial.show();
				}
			}
		});
	}
	
	public static void loadAd() {
		safeRunOnUiThread("LoadAd", new Runnable() {
			@Override
			public void run() {
				// A loaded but unshown ad is never replaced. A new request goes out only if none
				// was issued, or if the last one is neither loading nor loaded.
				if (interstitial != null && (!interstitialLoadCalled || (!interstitial.isLoading() && !interstitial.isLoaded()))) {
					isShowingPersonalizedAds = AdConsentManager.mayDisplayPersonalizedAds(interstitial.getAdUnitId(), LogTag);
					Log.d(LogTag, "*** Pre-loading new ad (" + (isShowingPersonalizedAds ? "personalized" : "non-personalized") + ").");
					Bundle extras = new Bundle();					
					// The value is "1" when personalized ads are not allowed, and "0" otherwise.
					extras.putString("npa", isShowingPersonalizedAds ? "0" : "1");
					interstitial.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
					interstitialLoadCalled = true;
				}
			}
		});				
	}
	
	public static void free() {
		if (activity != null) {
			// If prepare() runs before this task does, the counter differs and the new activity is
			// kept.
			final int freedPrepareCount = prepareCount;
			safeRunOnUiThread("Free", new Runnable() {
				@Override
				public void run() {
					try {
						if (interstitial != null) {
							Log.d(LogTag, "*** Disposing interstitial.");
						}
					}
					finally {
						interstitial = null;
						interstitialLoadCalled = false;
						// An activity set by a prepare() called after free() stays.
						if (prepareCount == freedPrepareCount) activity = null; // this prevents safeRunOnUiThread() to succeed until next interstitial->prepare()
					}
				}
			});
		}
	}
	
	/**
	 * If no activity is set, the task is only logged. Any Throwable from the task is caught and
	 * logged instead of propagating on the UI thread.
	 */
	private static void safeRunOnUiThread(final String taskName, final Runnable task) {
		if (activity == null) {
			Log.e(LogTag, "*** " + taskName + " called without prior call to Prepare.");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				}
				catch (Throwable x) {
					Log.e(LogTag, "*** Fatal error in " + taskName, x);
				}
			}
		});
	}	
}
