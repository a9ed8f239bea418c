/*
 * Checks InterstitialManager's load-then-show cycle. It also checks that a free followed by a
 * prepare from another thread still leaves a working interstitial once the main looper has run.
 */
package com.renronex.googleplayservices;

import static com.renronex.googleplayservices.AdConsentManagerTest.AD_UNIT;
import static com.renronex.googleplayservices.Recorder.idle;
import static com.renronex.googleplayservices.Recorder.prepareConsent;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {
    @After
    public void free() {
        InterstitialManager.free();
        idle();
    }

    @Test
    public void preloadsAndShowsEachAdOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prepareConsent(activity, AD_UNIT, 1);
        Recorder ads = new Recorder();
        InterstitialManager.prepare(AD_UNIT, ads, activity);
        // The first call right after prepare yields only loaded false; it is false because
        // location 1 is inside the EEA with no consent given.
        InterstitialManager.openInterstitial();
        idle();
        assertEquals(List.of("loaded false"), ads.heard);

        // Two more calls bring a single opened and closed pair, so the ad is shown once, not
        // twice.
        InterstitialManager.openInterstitial();
        InterstitialManager.openInterstitial();
        idle();
        assertEquals(List.of("loaded false", "opened", "closed"), ads.heard);

        // The game thread frees and prepares again before the UI thread has run the free.
        Thread game = new Thread(() -> {
            InterstitialManager.free();
            InterstitialManager.prepare(AD_UNIT, ads, activity);
        });
        game.start();
        game.join();
        idle();
        // After the threaded free and prepare, a single call yields loaded, opened and closed.
        InterstitialManager.openInterstitial();
        idle();
        assertEquals(List.of("loaded false", "opened", "closed", "loaded false", "opened", "closed"), ads.heard);
    }
}
