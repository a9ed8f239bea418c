/*
 * Checks BannerManager, whose methods are all called statically, on Robolectric activities. It
 * covers a banner laid over the content with a gravity, a separate strip that shrinks a
 * UnityPlayer game view, reloading, rebuilding for a new ad unit, freeing, and a consent change
 * reaching the showing banner. Each test prepares consent first. The @After free and idle() leave
 * no banner behind for the next test, and the Recorder lines show the personalized flag each load
 * carried.
 */
package com.renronex.googleplayservices;

import static com.renronex.googleplayservices.AdConsentManagerTest.AD_UNIT;
import static com.renronex.googleplayservices.AdConsentManagerTest.PUBLISHER;
import static com.renronex.googleplayservices.Recorder.idle;
import static com.renronex.googleplayservices.Recorder.prepareConsent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerManagerTest {
    private static final int TOP_CENTER = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

    /**
     * The banner outlives a test method, so it is freed after each one and the free's queued work
     * is run.
     */
    @After
    public void free() {
        BannerManager.free();
        idle();
    }

    /**
     * The content frame's children are the banner and the game view; the tests cast their layout
     * params to FrameLayout.LayoutParams.
     */
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * With a null size and TOP_CENTER gravity the banner lies over the content, which
     * overlayBannerLoadsWithTheConsentFlag checks.
     */
    private static void showOverlay(String adUnit, Recorder ads, Activity activity) {
        BannerManager.prepare(adUnit, null, TOP_CENTER, Color.BLACK, ads, activity);
        BannerManager.showBanner();
        idle();
    }

    @Test
    public void overlayBannerLoadsWithTheConsentFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Location 2 answers outside the EEA, so the load is reported as personalized: loaded
        // true.
        prepareConsent(activity, AD_UNIT, 2);
        Recorder ads = new Recorder();
        showOverlay(AD_UNIT, ads, activity);

        assertEquals(List.of("loaded true"), ads.heard);
        assertTrue(BannerManager.isBannerShowing());
        View banner = content(activity).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(TOP_CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // Hiding detaches the view from its parent, so getParent becomes null and the banner no
        // longer counts as showing.
        BannerManager.hideBanner();
        assertFalse(BannerManager.isBannerShowing());
        assertNull(banner.getParent());
    }

    @Test
    public void separateStripShrinksTheGameView() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        prepareConsent(activity, AD_UNIT, 2);
        AdSize size = new AdSize(320, 50);
        // Gravity -1 with an explicit size asks for a separate strip. The game view, a UnityPlayer
        // because the activity is a UnityPlayerActivity, becomes child 1.
        BannerManager.prepare(AD_UNIT, size, -1, Color.BLACK, new Recorder(), activity);
        BannerManager.showBanner();

        // The 320 by 50 dp size is converted with this activity's density, for example 50 dp at
        // density 1 is 50 px. The strip's height and the game view's bottom margin must both equal
        // that value.
        int height = size.getHeightInPixels(activity);
        View banner = content(activity).getChildAt(0);
        View game = content(activity).getChildAt(1);
        assertTrue(banner instanceof AdView && game instanceof UnityPlayer);
        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(height, bannerParams.height);
        assertEquals(Gravity.BOTTOM, bannerParams.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(height, ((FrameLayout.LayoutParams) game.getLayoutParams()).bottomMargin);

        // Hiding the strip removes the banner and gives the game view its full height back: one
        // child is left and the margin is 0.
        BannerManager.hideBanner();
        assertEquals(1, content(activity).getChildCount());
        assertEquals(0, ((FrameLayout.LayoutParams) game.getLayoutParams()).bottomMargin);
    }

    @Test
    public void upkeepReloadsRebuildsAndFrees() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prepareConsent(activity, AD_UNIT, 2);
        Recorder ads = new Recorder();
        showOverlay(AD_UNIT, ads, activity);
        // Pause, resume and an explicit loadAd together add exactly one loaded line.
        BannerManager.pauseAds();
        BannerManager.resumeAds();
        BannerManager.loadAd();
        idle();
        assertEquals(List.of("loaded true", "loaded true"), ads.heard);

        AdView first = (AdView) content(activity).getChildAt(0);
        String otherAdUnit = "ca-app-pub-0123456789012345/9876543210";
        // Preparing again with another ad unit replaces the view: the old AdView is detached, and
        // a new one with the new unit loads, which makes three lines.
        showOverlay(otherAdUnit, ads, activity);
        assertNull(first.getParent());
        AdView second = (AdView) content(activity).getChildAt(0);
        assertNotSame(first, second);
        assertEquals(otherAdUnit, second.getAdUnitId());
        assertEquals(3, ads.heard.size());

        // After free, isBannerShowing is false and showBanner adds nothing to the content.
        BannerManager.free();
        assertFalse(BannerManager.isBannerShowing());
        BannerManager.showBanner();
        assertEquals(0, content(activity).getChildCount());

        // The game thread frees and prepares again before the UI thread has run the free.
        Thread game = new Thread(() -> {
            BannerManager.prepare(AD_UNIT, null, TOP_CENTER, Color.BLACK, ads, activity);
            BannerManager.free();
            BannerManager.prepare(AD_UNIT, null, TOP_CENTER, Color.BLACK, ads, activity);
        });
        game.start();
        game.join();
        // The second prepare must survive the free whose UI work only runs here in idle();
        // showBanner then shows a banner.
        idle();
        BannerManager.showBanner();
        assertTrue(BannerManager.isBannerShowing());
    }

    @Test
    public void consentChangeReachesTheShowingBanner() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prepared inside the EEA with no choice yet, the first load is non-personalized. Setting
        // personalized consent makes the showing banner load again as personalized, so the lines
        // are loaded false and then loaded true.
        prepareConsent(activity, PUBLISHER, 1);
        Recorder ads = new Recorder();
        showOverlay(AD_UNIT, ads, activity);
        AdConsentManager.setUserConsent(PUBLISHER, true, false, activity);
        idle();
        assertEquals(List.of("loaded false", "loaded true"), ads.heard);
    }
}
