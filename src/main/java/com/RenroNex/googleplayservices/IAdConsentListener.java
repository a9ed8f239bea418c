package com.renronex.googleplayservices;

/** 
 * Our ad consent listener interface.
 */
public interface IAdConsentListener {
	/**
	 * Reports the consent state. adProvidersInfo holds one 'id|name|privacy policy url' line per ad provider.
	 */
	void onAdConsentInfo(boolean hasConsented, boolean hasAcceptedPersonalizedAds, boolean isUnderAgeOfConsent, boolean userLocationRequiresConsent, String adProvidersInfo);
}
