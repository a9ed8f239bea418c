/*
 * Tracks ad consent for AdMob publishers through the Google consent SDK and decides per publisher
 * whether ads may be personalized. prepare parses the ids, can register the device for a simulated
 * location, and asks the SDK on the UI thread for fresh consent info. Either answer goes to
 * cacheAndAnnounce, which caches the ConsentInformation and its saved publisher ids in static
 * fields, reinitializes banners and interstitials and reports to the listener. setUserConsent and
 * mayDisplayPersonalizedAds read that cached state, so they expect a prepare that has already
 * answered. Several SDK internals are reached through reflection; failures there are logged and
 * skipped.
 */
package com.renronex.googleplayservices;

import android.app.Activity;
import android.util.Log;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class AdConsentManager
{	
	private final static String LogTag = "ConsentManager";	
	private static ConsentInformation preparedConsentInfo = null; // null until a consent info request has been answered
	/**
	 * Despite the name, cacheAndAnnounce fills this from the SDK's saved consent data, not from
	 * the ids passed to prepare; it becomes empty if that read fails.
	 */
	private static String[] preparedConsentInfoPublishers = new String[0]; // the publisher ids used for the retrieval

	private AdConsentManager()
	{}
	
	public static void prepare(final String forAdmobPublisherOrAdUnitIds, final IAdConsentListener listener, final Activity context, final int debugLocation_dontUseInProduction)
	{
		// Parsing runs before the null checks, so a malformed id list throws
		// IllegalArgumentException even when listener or context is also missing.
		final String[] publisherIds = parsePublishers(forAdmobPublisherOrAdUnitIds);
		
		if (listener == null)
			throw new IllegalArgumentException("Listener missing.");
		if (context == null)
			throw new IllegalArgumentException("Context activity missing.");
		
		// The int is used as an ordinal into DebugLocation, so a value outside its range throws
		// ArrayIndexOutOfBoundsException here, before any UI work is queued.
		final DebugLocation debugLocation = DebugLocation.values()[debugLocation_dontUseInProduction];
		
		// prepare returns at once; the outcome only reaches the caller later through the listener,
		// from one of the SDK callbacks below.
		safeRunOnUiThread(context, "RequestConsentInfoUpdate", new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
		    	if (debugLocation != DebugLocation.DISABLED)
		    		try
		    		{
	    				if (!consentInformation.isTestDevice())
	    				{
	    					// Debug geography only applies to test devices; the device hash needed
	    					// for addTestDevice comes from the private getHashedDeviceId, invoked via reflection.
	    					Method getHashedDeviceId = consentInformation.getClass().getDeclaredMethod("getHashedDeviceId");
	    					getHashedDeviceId.setAccessible(true);
	    					consentInformation.addTestDevice((String) getHashedDeviceId.invoke(consentInformation));
	    				} // registered device
		    			// Any debug value other than the EEA one, including
		    			// SIMULATE_NON_EUROPEAN_ECONOMIC_AREA, maps to the non-EEA geography.
		    			consentInformation.setDebugGeography(debugLocation == DebugLocation.SIMULATE_EUROPEAN_ECONOMIC_AREA ? DebugGeography.DEBUG_GEOGRAPHY_EEA : DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
		    			// The warning is logged only if registration took effect, since the
		    			// simulated geography only applies to test devices.
		    			if (consentInformation.isTestDevice())
		    				Log.w(LogTag, "*** Simulating user location as " + consentInformation.getDebugGeography().name() + "!");
		    		}
		    		catch(Exception ex)	{ Log.e(LogTag, "*** Failed to register this device as a testing device. No debug location settings will be applied. " + ex.getMessage()); }
		    	
		    	// Both outcomes go to cacheAndAnnounce; only the updateFailed flag differs, which
		    	// lets it correct the location when no saved status exists.
		    	consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
		    	{
		    		@Override
		    		public void onConsentInfoUpdated(ConsentStatus consentStatus)
		    		{
		    			try
		    			{
		    				Log.d(LogTag, "*** Successfully retrieved current consent information.");
		    				cacheAndAnnounce(consentInformation, listener, false, debugLocation);
		    			}
		    			catch(Exception ex) { Log.e(LogTag, "*** Fatal internal unexpected error processing response from ad consent sdk: " + ex.toString()); }
		    		}
		    		
		    		@Override
		    		public void onFailedToUpdateConsentInfo(String errorDescription)
		    		{
		    			try
		    			{
		    				Log.e(LogTag, "*** Failed to update current ad providers, using saved consent status (or default unpersonalized ads if none) - " + errorDescription);
		    				cacheAndAnnounce(consentInformation, listener, true, debugLocation);
		    			}
		    			catch(Exception ex) { Log.e(LogTag, "*** Fatal internal unexpected error processing failure response from ad consent sdk: " + ex.toString()); }
		    		}
		    	});
		    }
		});
	}
	
	public static void setUserConsent(final String forAdmobPublisherOrAdUnitIds, final boolean userHasAgreedToPersonalizedAds, final boolean userIsKnownToBeUnderAgeOfConsent, final Activity context) throws Exception
	{
		// Ids are parsed and deduplicated the same way as in prepare. Example: if prepare reported
		// {pub-a}, passing "pub-a,pub-b" passes the check, but "pub-b" alone throws. An empty
		// reported list passes for any ids.
		List<String> publisherIds = Arrays.asList(parsePublishers(forAdmobPublisherOrAdUnitIds));
		// Every publisher reported by the last prepare must appear in this call. Extra ids are
		// allowed. A prepare that has not finished yet counts as no prepare.
		if (preparedConsentInfo == null || !publisherIds.containsAll(Arrays.asList(preparedConsentInfoPublishers)))
			throw new Exception("Consent can only be set for a recently prepared state. Before calling setUserConsent you need to call prepare and wait for the result, since it contains the ad providers the user gives consent for. "
				+ "Consent must then be given for all publisher(s) specified in the call to prepare.");
		
		safeRunOnUiThread(context, "SetConsentStatus", new Runnable()
		{
			@Override
			public void run()
			{
				// This runs on the UI thread after the caller returns, so exceptions are only logged
				// by safeRunOnUiThread.
				preparedConsentInfo.setConsentStatus(userHasAgreedToPersonalizedAds ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
				preparedConsentInfo.setTagForUnderAgeOfConsent(userIsKnownToBeUnderAgeOfConsent);
				// Both managers are reinitialized so that later ad requests use the new status.
				BannerManager.reinitializeAfterAdConsentChange();
				InterstitialManager.reinitializeAfterAdConsentChange();
				String publisherInfo = "";
				for(String publisherId : preparedConsentInfoPublishers)
					publisherInfo += (publisherInfo.length() > 0 ? ", " : "") + publisherId;
				Log.d(LogTag, "*** Successfully set new ad consent for ad providers of publisher(s) " + publisherInfo + ": "
					+ "personlized ads = " + userHasAgreedToPersonalizedAds
					+ ", underage = " + userIsKnownToBeUnderAgeOfConsent);
			}
		});
	}
	
	/**
	 * Checks in order: a known consent status for a publisher covered by the last prepare decides
	 * (under-age always means non-personalized); otherwise an EEA or unknown location means
	 * non-personalized; otherwise personalized. It reads preparedConsentInfo directly, so prepare
	 * must have answered first.
	 */
	public static boolean mayDisplayPersonalizedAds(String forAdmobPublisherOrAdUnitId, String whoIsAsking)
	{
		String publisherId = parsePublisher(forAdmobPublisherOrAdUnitId);
		
		boolean mayDisplayPersonalizedAds = false;
		String reason = "";
		
		// A stored consent only counts for publishers reported by the last prepare; ad-unit ids
		// are reduced to their publisher id first.
		if ((preparedConsentInfo.getConsentStatus() != ConsentStatus.UNKNOWN) && Arrays.asList(preparedConsentInfoPublishers).contains(publisherId))
		{
			if (preparedConsentInfo.isTaggedForUnderAgeOfConsent())
			{
				mayDisplayPersonalizedAds = false; // treated like an explicit rejection of personalized ads
				reason = "User consent available but user under age of consent (generally not using personalized data).";
			}
			else if (preparedConsentInfo.getConsentStatus() == ConsentStatus.PERSONALIZED)
			{
				mayDisplayPersonalizedAds = true;
				reason = "User consent available: user opted for personalized ads."; // not under age, allowed and agreed
			}
			else
			{
				mayDisplayPersonalizedAds = false;
				reason = "User consent available: user opted against personalized ads!"; // not under age, allowed and opted against
			}
		}
		else if (preparedConsentInfo.isRequestLocationInEeaOrUnknown())
		{
			mayDisplayPersonalizedAds = false; // user not asked about personalized ads yet, assume the worst
			reason = "User consent required for user's location but none given yet.";
		}
		else
		{
			mayDisplayPersonalizedAds = true;
			reason = "No user consent required for user's location.";
		}
		
		Log.i(whoIsAsking, "*** Checked consent for publisher " + publisherId + ": Ads will be " + (mayDisplayPersonalizedAds ? "personalized" : "non-personalized") + " because: " + reason);
		return mayDisplayPersonalizedAds;
	} // mayDisplayPersonalizedAds

	/**
	 * Splits on commas, trims each part and skips empty ones, then reduces each to its publisher
	 * id; a HashSet removes duplicates, so the returned order is not the input order. Input such
	 * as " , " throws, like null or "".
	 */
	private static String[] parsePublishers(String admobPublisherOrAdUnitIds)
	{
		if ((admobPublisherOrAdUnitIds == null) || (admobPublisherOrAdUnitIds.length() == 0))
			throw new IllegalArgumentException("Admob publisher id missing.");
		
		HashSet<String> admobPublisherIds = new HashSet<String>();
		for(String admobPublisherOrAdUnitId : admobPublisherOrAdUnitIds.split(","))
		{
			admobPublisherOrAdUnitId = admobPublisherOrAdUnitId.trim();
			if (admobPublisherOrAdUnitId.length() == 0)
				continue;
			
			String admobPublisherId = parsePublisher(admobPublisherOrAdUnitId);
			if (!admobPublisherIds.contains(admobPublisherId))
				admobPublisherIds.add(admobPublisherId);
		}
		
		if (admobPublisherIds.size() == 0)
			throw new IllegalArgumentException("Admob publisher id missing.");
		return admobPublisherIds.toArray(new String[admobPublisherIds.size()]);
	}
	
	/**
	 * Lowercases the input and locates "pub-". At index 0 it is a bare publisher id and must be
	 * exactly 20 characters ("pub-" plus 16 digits). Otherwise it is an ad-unit id:
	 * "ca-app-pub-0123456789012345/0123456789" has "pub-" at 7 and the slash at 27, so
	 * substring(7, 27) gives "pub-0123456789012345". A missing slash or a wrong length throws.
	 */
	private static String parsePublisher(String admobPublisherOrAdUnitId)
	{
		String admobPublisherId = admobPublisherOrAdUnitId.toLowerCase();
		// The message echoes the caller's original casing, not the lowercased copy.
		String BadFormatErrMsg = "Unrecognized admob publisher format (expected publisher id like 'pub-0123456789012345' or ad-unit id like 'ca-app-pub-0123456789012345/0123456789', got '" + admobPublisherOrAdUnitId + "').";
		
		int index = admobPublisherId.indexOf("pub-");
		if (index == -1)
			throw new IllegalArgumentException(BadFormatErrMsg);
		else if (index == 0)
		{
			if (admobPublisherId.length() != 20)
				throw new IllegalArgumentException(BadFormatErrMsg);
		}
		else
		{
			// ad unit id: the publisher id ends at the slash
			int slashIndex = admobPublisherId.indexOf('/', index);
			if (slashIndex == -1)
				throw new IllegalArgumentException(BadFormatErrMsg);
			
			admobPublisherId = admobPublisherId.substring(index, slashIndex);
			if (admobPublisherId.length() != 20)
				throw new IllegalArgumentException(BadFormatErrMsg);
		}
		
		return admobPublisherId;
	}
	
	/**
	 * Runs on the UI thread from the SDK callbacks. The order matters: the cached state and, after
	 * a failed update, the corrected location are written before the ad managers reinitialize and
	 * before the values reported to the listener are read.
	 */
	private static void cacheAndAnnounce(ConsentInformation consentInformation, IAdConsentListener listener, boolean updateFailed, DebugLocation debugLocation)
	{
		preparedConsentInfo = consentInformation;

		// included publisher ids
		try
		{
			// The SDK's private consent data is the only place the publisher ids are read from; an
			// empty result on failure makes mayDisplayPersonalizedAds fall back to the location
			// check for every publisher.
			Method loadConsentData = consentInformation.getClass().getDeclaredMethod("loadConsentData");
			loadConsentData.setAccessible(true);
			Object consentData = loadConsentData.invoke(consentInformation);
			Method getPublisherIds = consentData.getClass().getDeclaredMethod("getPublisherIds");
			getPublisherIds.setAccessible(true);
			HashSet<String> publisherIds = (HashSet<String>)getPublisherIds.invoke(consentData);
			preparedConsentInfoPublishers = publisherIds.toArray(new String[publisherIds.size()]); // undocumented API, hard-coded API dependency
		}
		catch(Exception ex)
		{
			Log.e(LogTag, "*** Unexpected error reading publisher ids from saved consent data - " + ex.getMessage());
			preparedConsentInfoPublishers = new String[0];
		}
		
		// A failed query with no saved status stores an EEA-or-unknown location unless
		// SIMULATE_NON_EUROPEAN_ECONOMIC_AREA was requested, so DISABLED ends up requiring
		// consent.
		if (updateFailed && (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN))
			try // failed query without saved state: set the location from the debug setting, defaulting to EEA
			{
				Log.d(LogTag, "*** Correcting location after unsuccessful query without saved state.");
				Method loadConsentData = consentInformation.getClass().getDeclaredMethod("loadConsentData");
				loadConsentData.setAccessible(true);
				Object consentData = loadConsentData.invoke(consentInformation);
				Method setRequestLocationInEeaOrUnknown = consentData.getClass().getDeclaredMethod("setRequestLocationInEeaOrUnknown", boolean.class);
				setRequestLocationInEeaOrUnknown.setAccessible(true);
				setRequestLocationInEeaOrUnknown.invoke(consentData, debugLocation != DebugLocation.SIMULATE_NON_EUROPEAN_ECONOMIC_AREA);
				Method saveConsentData = consentInformation.getClass().getDeclaredMethod("saveConsentData", consentData.getClass());
				saveConsentData.setAccessible(true);
				saveConsentData.invoke(consentInformation, consentData);
			}
			catch(Exception ex)
			{
				Log.e(LogTag, "*** Unexpected error resetting location after unsuccessful query - " + ex.getMessage());
			}
		
		BannerManager.reinitializeAfterAdConsentChange();
		InterstitialManager.reinitializeAfterAdConsentChange();
		
		ConsentStatus savedStatus = consentInformation.getConsentStatus();
		boolean hasConsented = (savedStatus != ConsentStatus.UNKNOWN);
		boolean hasAcceptedPersonalizedAds = (savedStatus == ConsentStatus.PERSONALIZED);
		boolean isUnderAgeOfConsent = consentInformation.isTaggedForUnderAgeOfConsent();
		// After a failed update with no consent, consent is reported as required even if the
		// stored location flag says otherwise.
		boolean userLocationRequiresConsent = consentInformation.isRequestLocationInEeaOrUnknown() || (updateFailed && !hasConsented);
		String adProvidersInfo = "";
		// One line per provider in the form id|name|privacyUrl; pipes in the name become slashes
		// so the field split stays unambiguous.
		for(AdProvider p : consentInformation.getAdProviders())
			adProvidersInfo += p.getId() + '|' + p.getName().replace('|', '/') + '|' + p.getPrivacyPolicyUrlString() + '\n';
		adProvidersInfo = adProvidersInfo.trim(); // remove last newline
		String publisherInfo = "";
		for(String publisherId : preparedConsentInfoPublishers)
			publisherInfo += (publisherInfo.length() > 0 ? ", " : "") + publisherId;
		Log.d(LogTag, "*** Ad consent information is available: "
			+ (hasConsented ? "consent given" : "no consent given yet") + ", "
			+ (hasAcceptedPersonalizedAds ? "for personalized ads" : "for NON-personalized ads only") + ", "
			+ (isUnderAgeOfConsent ? "under-age (no legally binding consent)" : "not known to be under-age (assuming consent legally binding)") + ", "
			+ (userLocationRequiresConsent ? "location requires consent" : "location does not require consent")
			+ ", all ad providers for publisher(s) " + publisherInfo + " at user's location (if consent is required) are: " + adProvidersInfo);
		
		// Listener exceptions are caught so client code cannot break the SDK callback.
		if (listener != null)
			try { listener.onAdConsentInfo(hasConsented, hasAcceptedPersonalizedAds, isUnderAgeOfConsent, userLocationRequiresConsent, adProvidersInfo); }
			catch(Exception ex) { Log.e(LogTag, "*** Caught error in client listener (e.g. Unity app code) processing onAdConsentInfo: " + ex.toString()); }
	} // cacheAndAnnounce

	private static void safeRunOnUiThread(Activity activity, String taskName, final Runnable task)
	{
		// Runs the task on the UI thread and logs any error it throws.
		
		if (activity == null)
			throw new IllegalArgumentException("Context activity missing.");
		
		// runOnUiThread runs the task at once when already on the UI thread, otherwise it posts
		// it, so callers may return before the task runs.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Catching Throwable keeps any error, including Errors, from escaping into the UI
				// thread's loop.
				try { task.run(); }
				catch(Throwable ex)
				{
					Log.e(LogTag, "*** Fatal error in " + taskName, ex);
				}
			}
		});
	}
}
