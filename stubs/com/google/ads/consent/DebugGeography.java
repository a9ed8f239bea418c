// Stand-in for Google's Consent SDK: the location that a test device simulates.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
