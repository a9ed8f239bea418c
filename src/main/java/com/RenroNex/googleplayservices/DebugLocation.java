package com.renronex.googleplayservices;

/** 
 * Geographic region to simulate when debugging ad consent.
 */
public enum DebugLocation {
	/**
	 * These are the integer codes returned by toInt(). They equal the ordinals, by which
	 * AdConsentManager.prepare looks the location up.
	 */
	DISABLED(0),
	SIMULATE_EUROPEAN_ECONOMIC_AREA(1),
	SIMULATE_NON_EUROPEAN_ECONOMIC_AREA(2);
	
    private final int value;
    private DebugLocation(int value) {
        this.value = value;
    }
    
    public Integer toInt() {
    	return value;
    }    
}
