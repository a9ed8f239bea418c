// Stand-in for Google's Consent SDK. The consent state lives in the app's SharedPreferences. No
// consent server is reachable: only a test device with a debug geography gets an answer, made here.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class ConsentInformation {
    private static List<AdProvider> adProviders = new ArrayList<AdProvider>();

    private final Context context;
    private final SharedPreferences preferences;
    private final HashSet<String> testDevices = new HashSet<String>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a new instance, so test devices and the debug geography set on one are not
     * seen by the next; the Consent SDK's getInstance hands back one shared instance.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Gives the answers of later requests these ad providers; for tests only. */
    public static void setAdProviders(List<AdProvider> providers) {
        adProviders = new ArrayList<AdProvider>(providers);
    }

    public boolean isTestDevice() { return testDevices.contains(getHashedDeviceId()); }
    public void addTestDevice(String hashedDeviceId) { testDevices.add(hashedDeviceId); }
    public void setDebugGeography(DebugGeography debugGeography) { this.debugGeography = debugGeography; }
    public DebugGeography getDebugGeography() { return debugGeography; }
    public List<AdProvider> getAdProviders() { return new ArrayList<AdProvider>(adProviders); }

    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isTestDevice() || debugGeography == DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
                    listener.onFailedToUpdateConsentInfo("No consent server is reachable.");
                    return;
                }
                ConsentData data = loadConsentData();
                data.requestLocationInEeaOrUnknown = debugGeography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
                data.publisherIds = new HashSet<String>(Arrays.asList(publisherIds));
                saveConsentData(data);
                listener.onConsentInfoUpdated(data.consentStatus);
            }
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        ConsentData data = loadConsentData();
        data.consentStatus = consentStatus;
        saveConsentData(data);
    }

    public ConsentStatus getConsentStatus() { return loadConsentData().consentStatus; }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        ConsentData data = loadConsentData();
        data.underAgeOfConsent = underAgeOfConsent;
        saveConsentData(data);
    }

    public boolean isTaggedForUnderAgeOfConsent() { return loadConsentData().underAgeOfConsent; }
    public boolean isRequestLocationInEeaOrUnknown() { return loadConsentData().requestLocationInEeaOrUnknown; }

    private String getHashedDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((androidId == null ? "emulator" : androidId).getBytes());
            return String.format(Locale.US, "%032X", new BigInteger(1, digest));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private ConsentData loadConsentData() {
        ConsentData data = new ConsentData();
        data.publisherIds = new HashSet<String>(preferences.getStringSet("publisher_ids", data.publisherIds));
        data.consentStatus = ConsentStatus.valueOf(preferences.getString("consent_status", data.consentStatus.name()));
        data.underAgeOfConsent = preferences.getBoolean("under_age_of_consent", false);
        data.requestLocationInEeaOrUnknown = preferences.getBoolean("location_in_eea_or_unknown", false);
        return data;
    }

    private void saveConsentData(ConsentData data) {
        preferences.edit()
            .putStringSet("publisher_ids", data.publisherIds)
            .putString("consent_status", data.consentStatus.name())
            .putBoolean("under_age_of_consent", data.underAgeOfConsent)
            .putBoolean("location_in_eea_or_unknown", data.requestLocationInEeaOrUnknown)
            .apply();
    }
}
