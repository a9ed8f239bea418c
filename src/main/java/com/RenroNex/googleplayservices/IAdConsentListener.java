package com.renronex.googleplayservices;

/** 
 * Our ad consent listener interface.
 */
public interface IAdConsentListener {
	/**
	 * Reports the consent state. errorDescription carries the error text, if any.
	 */
	void onAdConsentInfo(boolean canRequestAds, boolean canShowPersonalizedAds, boolean isPrivacyOptionsRequired, boolean isConsentRequired, String errorDescription);
}
