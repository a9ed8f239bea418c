/*
 * Keeps one static AdMob banner for a Unity activity and places it either over the game or in a
 * strip below it. Most calls post their work to the activity's UI thread through
 * safeRunOnUiThread, which drops the work until prepare() has set the activity. prepare() builds
 * or reuses the AdView and finds the UnityPlayer view, but it does not request an ad. The first
 * request happens when showBanner() or resumeAds() runs and sees that no load has been issued yet.
 * showBanner() and hideBanner() attach and detach the view and resize the game view, and free()
 * destroys the view and resets the shared static state.
 */
package com.renronex.googleplayservices;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class BannerManager {	
	private static final String LogTag = "Banner";
	
	private static Activity activity = null;
	private static AdView adView = null;
	private static View gameView = null;
	private static int placement = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	private static int lastBannerSizeX = -1;
	private static int lastBannerSizeY = -1;
	private static int background = Color.BLACK;
	private static boolean adViewLoadCalled = false;
	private static boolean isShowing = false;
	/**
	 * free() captures this counter when it is called and compares it again when its queued task
	 * runs.
	 */
	private static int prepareCount = 0; // lets a queued free() tell that prepare() was called after it
	public static boolean isShowingPersonalizedAds = false;
    	
	/**
	 * A negative gravityAlignment_NegativeForSeparate asks for a separate strip below the game
	 * view, and any other value is used as overlay gravity. The arguments are checked on the
	 * caller's thread, and the rest runs later on the UI thread.
	 */
	public static void prepare(final String bannerAdUnitId, final AdSize size, final int gravityAlignment_NegativeForSeparate, final int backgroundColor, final IAdListener listener, final Activity context) {
		if (listener == null) throw new IllegalArgumentException("Listener missing.");
		if (context == null) throw new IllegalArgumentException("Context activity missing.");

		final boolean contextChanged = activity != null && activity != context;
		
		activity = context;
		// This increment keeps a free() that is already queued from clearing the activity just set
		// here.
		prepareCount++;
		safeRunOnUiThread("Prepare", new Runnable() {
			@Override
			public void run() {
				String adUnitId = bannerAdUnitId;
				// Both null and empty ids fall back to the built-in id.
				if (adUnitId == null || adUnitId.length() == 0) {
					Log.d(LogTag, "*** No ad unit id specified, using test unit id.");
					adUnitId = "ca-app-pub-3940256099942544/6300978111";
				}				
				AdSize bannerSize = size;
				if (bannerSize == null) {
					bannerSize = AdSize.SMART_BANNER;
					Log.d(LogTag, "*** No size specified, using SMART_BANNER.");
				}
				if (adView != null) {
					final boolean adUnitChanged = !adUnitId.equals(adView.getAdUnitId());
					// The size is compared in pixels for the current context, so the same AdSize
					// can still count as changed on a different activity or screen density.
					if (adUnitChanged || // if ad unit changed or activity changed,
						contextChanged || // or banner size changed
						lastBannerSizeX != bannerSize.getWidthInPixels(context) || lastBannerSizeY != bannerSize.getHeightInPixels(context)) {
						Log.d(LogTag, 
							 "*** Detected change in configuration, cannot reuse existing Banner object, " +
							 (adUnitChanged ? "ad unit changed, " : "") +
							 (lastBannerSizeX != bannerSize.getWidthInPixels(context) ? "width changed from " + lastBannerSizeX + " to " + bannerSize.getWidthInPixels(context) + ", " : "") +
							 (lastBannerSizeY != bannerSize.getHeightInPixels(context) ? "height changed from " + lastBannerSizeY + " to " + bannerSize.getHeightInPixels(context) + ", " : "") +
							 (contextChanged ? "activity changed, " : "") +
							 "recreating..");
						free(); // nuke any old one
						activity = context;
					}
				}
				
				if (gameView == null) {
					// find the main game view as created by Unity: attach a temporary dummy view
					// to reach the activity's content layout, then look for the UnityPlayer
					// among that layout's children
					
					View dummyView = new View(context);
					context.addContentView(dummyView, new ViewGroup.LayoutParams(0, 0));
					// The content layout is the parent that addContentView gave the dummy view.
					// The dummy is removed straight away so it never stays in the layout.
					ViewGroup mainLayout = ((ViewGroup)dummyView.getParent());
					mainLayout.removeView(dummyView);
					
					int children = mainLayout.getChildCount(); 
					for (int i = 0; i < children; ++i) {
						View child = mainLayout.getChildAt(i);
						// This is an exact runtime class name match, so a subclass of UnityPlayer
						// is not found.
						if (child.getClass().getName().equals("com.unity3d.player.UnityPlayer")) {
							gameView = child;
							break;
						}
					}
					if (gameView == null) Log.w(LogTag, "*** Could not locate game view (UnityPlayer not part of main layout) - separate banners will not work, using overlay instead.");
				}
				
				if (adView == null) {
					Log.d(LogTag, "*** Creating new native Banner object.");
					placement = gravityAlignment_NegativeForSeparate;
					background = backgroundColor;
					// The sizes are stored so the next prepare() can detect a size change.
					lastBannerSizeX = bannerSize.getWidthInPixels(context);
					lastBannerSizeY = bannerSize.getHeightInPixels(context);
					
					adView = new AdView(context);
					adViewLoadCalled = false;
					adView.setAdUnitId(adUnitId);
					adView.setAdSize(bannerSize);
					adView.setAdListener(new AdListenerProxy(listener, LogTag, false));		
					adView.setBackgroundColor(backgroundColor);
					// The banner starts hidden and unloaded until showBanner() attaches it.
					adView.setVisibility(View.GONE);
				}
				else {
					Log.d(LogTag, "*** Adopting existing native Banner object.");
					if (background != backgroundColor) {
						background = backgroundColor;
						adView.setBackgroundColor(backgroundColor);
					}
					// A placement change only needs a new layout while the banner is on screen.
					// Otherwise the new value is simply used on the next show.
					if (placement != gravityAlignment_NegativeForSeparate) {
						if (isShowing) {
							Log.d(LogTag, "*** Placement changed, re-establishing layout..");
							hideBanner();
							placement = gravityAlignment_NegativeForSeparate;
							showBanner();
						}
						else 
							placement = gravityAlignment_NegativeForSeparate;
					}
					// The listener is replaced even on reuse, so callbacks go to the most recent
					// caller's listener.
					adView.setAdListener(new AdListenerProxy(listener, LogTag, false));		
				}				
			}
		});
	}	
	
	public static void reinitializeAfterAdConsentChange() {
		Log.d(LogTag, "*** Ad consent changed or became available, adjusting banner.");
		if (adView != null) {
			try {
				// Clearing the flag on the caller's thread makes loadAd's check pass even while a
				// request is still in flight, so the consent setting is applied again.
				adViewLoadCalled = false; // this will trigger an ad reload with new parameters (if ad has gone out already)
				loadAd(); // reload (or load first)
			} catch(Exception x) {
				Log.e(LogTag, "*** Failed to reset ad view ad request parameters - " + x.getMessage());
			}
		}
	}	
	
	/**
	 * The flag changes only when a queued show or hide task runs, so right after calling
	 * showBanner() this can still return false.
	 */
	public static Boolean isBannerShowing() {
		return isShowing; 
	}
	
	public static void showBanner() {
		safeRunOnUiThread("ShowBanner", new Runnable() {
			@Override
			public void run() {
				// Repeated calls while the banner is showing do nothing, so the layout is never
				// added twice.
				if (isShowing || adView == null) return;
				isShowing = true;
				// Separate mode needs the game view. Without it, a negative placement falls
				// through to overlay mode, and its gravity bits are masked there.
				if (placement < 0 && gameView != null) {
					// add as separate layer at the specified location and temporarily resize the game 
					// view minus the banner height to make sure both don't overlap
					final int height = adView.getAdSize().getHeightInPixels(activity);
					// Only the horizontal gravity bits of the negative value are kept, and the strip
					// is always pinned to the bottom.
					final int gravity = (placement & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.BOTTOM;
					Log.d(LogTag, "*** Adding separate banner to layout (height = " + height + "px).");
					LayoutParams gameViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
					// The bottom margin equals the banner height, so the game view ends where the
					// strip begins.
					gameViewParams.setMargins(0, 0, 0, height);
					LayoutParams adViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, gravity);
					((ViewGroup)gameView.getParent()).removeView(gameView);
					activity.addContentView(adView, adViewParams);
					activity.addContentView(gameView, gameViewParams);
				}
				else { 
					Log.d(LogTag, "*** Adding overlay banner to layout.");
					
					// The horizontal and vertical gravity bits are kept. For example,
					// BOTTOM|CENTER_HORIZONTAL is 0x50|0x01 = 0x51, which passes through
					// unchanged.
					int gravity = placement & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);

					activity.addContentView(adView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
				}
				adView.setVisibility(View.VISIBLE);
				// The first ad request is deferred until the banner is first shown.
				if (!adViewLoadCalled) loadAd();
				adView.resume();
			}
		});
	}
	
	public static void hideBanner() {
		safeRunOnUiThread("HideBanner", new Runnable() {
			@Override
			public void run() {
				// If the banner is not showing, nothing is done, so an extra hide call is
				// harmless.
				if (!isShowing) return;
				isShowing = false;
				if (adView != null) {
					adView.pause();
					// The instanceof test also covers a view with no parent, since null is never
					// an instance.
					if (adView.getParent() instanceof ViewGroup) ((ViewGroup)adView.getParent()).removeView(adView);
					adView.setVisibility(View.GONE);
					if (placement < 0 && gameView != null) {
						Log.d(LogTag, "*** Removing separate banner from layout and restoring game view, paused ads.");
						((ViewGroup)gameView.getParent()).removeView(gameView);
						// This re-adds the game view at full size with no margin, which undoes the
						// strip layout.
						activity.addContentView(gameView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					}
					else {
						Log.d(LogTag, "*** Removed overlay banner from layout, paused ads.");
						
					}
				}
			}
		});	
	}
	
	public static void pauseAds() {
		safeRunOnUiThread("PauseAds", new Runnable() {
			@Override
			public void run() {
				if (adView != null) {
					Log.d(LogTag, "*** Pausing ads.");
					adView.pause();
				}
			}
		});		
	}
	
	public static void resumeAds() {
		safeRunOnUiThread("ResumeAds", new Runnable() {
			@Override
			public void run() {
				if (adView != null) {
					Log.d(LogTag, "*** Resuming ads.");
					// Resuming also starts the first load if none has been issued yet.
					if (!adViewLoadCalled) loadAd();
					adView.resume();
				}
			}
		});				
	}

	public static void loadAd() {
		safeRunOnUiThread("LoadAd", new Runnable() {
			@Override
			public void run() {
				// A request is sent if none has been issued yet, or if the previous one is no
				// longer in progress.
				if (adView != null && (!adViewLoadCalled || !adView.isLoading())) {
					// The consent decision is made anew for each request and is kept in a public
					// flag so callers can read it.
					isShowingPersonalizedAds = AdConsentManager.mayDisplayPersonalizedAds(adView.getAdUnitId(), LogTag);
					Log.d(LogTag, "*** Loading new ad explicitly (" + (isShowingPersonalizedAds ? "personalized" : "non-personalized") + ").");
					Bundle extras = new Bundle();					
					// The value is "1" when personalized ads are not allowed, and "0" otherwise.
					extras.putString("npa", isShowingPersonalizedAds ? "0" : "1");
					adView.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
					adViewLoadCalled = true;
				}
			}
		});
	}	
	
	public static void free() {
		// With no activity, no task can be posted anyway, because safeRunOnUiThread would drop it.
		if (activity != null) {
			final int freedPrepareCount = prepareCount;
			safeRunOnUiThread("Free", new Runnable() {
				@Override
				public void run() {
					try {
						if (adView != null) {
							Log.d(LogTag, "*** Disposing banner.");
							hideBanner();
							adView.destroy();
						}
					}
					finally {
						adView = null;
						adViewLoadCalled = false;
						isShowing = false;
						// Clearing this makes the next prepare() search the layout for the game
						// view again.
						gameView = null; // reacquire
						// An activity set by a prepare() called after free() stays.
						if (prepareCount == freedPrepareCount) activity = null; // this prevents safeRunOnUiThread() to succeed until next banner->prepare()
					}
				}
			});
		}
	}
	
	/**
	 * If no activity is set, the task is logged and discarded instead of run. Any Throwable from
	 * the task is logged rather than thrown on the UI thread.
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
