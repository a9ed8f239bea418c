/*
 * Checks AdConsentManager against the stub Consent SDK, with Recorder.prepareConsent preparing
 * consent and idling until the answer arrives. The debug location picks the stub's answer: 2
 * answers outside the EEA, 1 inside it, and 0 gets no answer, so the state saved in
 * SharedPreferences is used. Each test reads the single consent callback and, through
 * mayPersonalize, whether personalized ads are allowed.
 */
package com.renronex.googleplayservices;

import static com.renronex.googleplayservices.Recorder.idle;
import static com.renronex.googleplayservices.Recorder.prepareConsent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdConsentManagerTest {
    static final String PUBLISHER = "pub-0123456789012345";
    static final String AD_UNIT = "ca-app-pub-0123456789012345/0123456789";
    /**
     * The callback line when nothing has been saved yet; each test appends the location flag and
     * the providers text it expects.
     */
    private static final String NO_CONSENT_YET = "consent given false, personalized false, under age false, location requires consent ";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * AD_UNIT carries the same pub- number as PUBLISHER, and the tests that prepared PUBLISHER
     * expect its setting to apply to AD_UNIT.
     */
    private static boolean mayPersonalize() {
        return AdConsentManager.mayDisplayPersonalizedAds(AD_UNIT, "test");
    }

    @Test
    public void outsideEeaNeedsNoConsent() {
        // Outside the EEA no consent is needed, so personalized ads are allowed before any choice
        // is made.
        Recorder consent = prepareConsent(activity, AD_UNIT, 2);
        assertEquals(List.of(NO_CONSENT_YET + "false, providers []"), consent.heard);
        assertTrue(mayPersonalize());
    }

    @Test
    public void insideEeaFollowsTheUsersChoice() throws Exception {
        Recorder consent = prepareConsent(activity, PUBLISHER, 1);
        assertEquals(List.of(NO_CONSENT_YET + "true, providers []"), consent.heard);
        // Inside the EEA nothing is allowed until the user chooses. Personalized consent without
        // the under-age tag allows it, and the same choice tagged under age, given here through
        // the ad unit id, takes it away again.
        assertFalse(mayPersonalize());

        AdConsentManager.setUserConsent(PUBLISHER, true, false, activity);
        assertTrue(mayPersonalize());
        AdConsentManager.setUserConsent(AD_UNIT, true, true, activity);
        assertFalse(mayPersonalize());
    }

    @Test
    public void offlineFallsBackToTheSavedState() throws Exception {
        // Location 0 gets no answer, so the callback is built from SharedPreferences; with nothing
        // saved, the location counts as requiring consent.
        Recorder consent = prepareConsent(activity, PUBLISHER, 0);
        assertEquals(List.of(NO_CONSENT_YET + "true, providers []"), consent.heard);
        assertFalse(mayPersonalize());

        // An answered request at location 2 saves outside-EEA and then the user's choice, so the
        // later offline prepare reports consent given, personalized and location false.
        prepareConsent(activity, PUBLISHER, 2);
        AdConsentManager.setUserConsent(PUBLISHER, true, false, activity);
        consent = prepareConsent(activity, PUBLISHER, 0);
        assertEquals(List.of("consent given true, personalized true, under age false, location requires consent false, providers []"), consent.heard);
        assertTrue(mayPersonalize());
    }

    @Test
    public void providersTextHasOneLineEach() {
        // Providers are set on the stub before preparing and cleared in finally so that later
        // tests see none. The expected text has one id|name|url line per provider, with a | inside
        // a name turned into /.
        ConsentInformation.setAdProviders(List.of(new AdProvider("1", "Ads|Net", "https://ads.example/privacy"), new AdProvider("2", "Other", "https://other.example/privacy")));
        try {
            Recorder consent = prepareConsent(activity, PUBLISHER, 1);
            assertEquals(List.of(NO_CONSENT_YET + "true, providers [1|Ads/Net|https://ads.example/privacy\n2|Other|https://other.example/privacy]"), consent.heard);
        } finally {
            ConsentInformation.setAdProviders(List.of());
        }
    }

    @Test
    public void badInputIsRefused() {
        Recorder consent = new Recorder();
        // A short id is refused with a message beginning Unrecognized admob publisher format. An
        // ids string of only a comma and blanks is refused too, and location 3 fails with
        // ArrayIndexOutOfBoundsException.
        IllegalArgumentException malformed = assertThrows(IllegalArgumentException.class, () -> AdConsentManager.prepare("pub-123", consent, activity, 0));
        assertTrue(malformed.getMessage().startsWith("Unrecognized admob publisher format"));
        assertThrows(IllegalArgumentException.class, () -> AdConsentManager.prepare(" , ", consent, activity, 0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> AdConsentManager.prepare(PUBLISHER, consent, activity, 3));

        prepareConsent(activity, PUBLISHER, 2);
        // Consent for a publisher that was not prepared throws. The last check shows that none of
        // the refused prepare calls reached their listener.
        assertThrows(Exception.class, () -> AdConsentManager.setUserConsent("pub-9999999999999999", true, false, activity));
        idle();
        assertEquals(List.of(), consent.heard);
    }
}
