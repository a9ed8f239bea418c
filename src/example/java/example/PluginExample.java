/*
 * Drives the plug-in end to end from a single Robolectric test method, in the order a game would
 * use it: app setup with immersive mode, then consent, a banner, an interstitial, a billing
 * inventory query, and finally freeing. Inputs come from system properties with defaults. Each
 * Recorder passed as a listener prints the callbacks it hears under its own name. Every step is
 * followed by idle(), so whatever waits on the main looper runs before the step's effect is
 * printed. Consent is prepared and set before any ad is prepared, and a refused consent step ends
 * the run early.
 */
package example;

import static com.renronex.googleplayservices.Recorder.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;
import com.evvivan.u3d.plugins.google.iab.BillingController;
import com.renronex.googleplayservices.AdConsentManager;
import com.renronex.googleplayservices.AppManager;
import com.renronex.googleplayservices.BannerManager;
import com.renronex.googleplayservices.InterstitialManager;
import com.renronex.googleplayservices.Recorder;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part under Robolectric: opens the game's activity, calls each part of the
 * plug-in as the game's scripts would and prints every callback it hears. Start it with
 * mvn -B test -Dtest=PluginExample (inputs: see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Prefixes each line with [game] so these lines stand apart from the Recorders' lines, which
     * carry each recorder's own name.
     */
    private static void say(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void run() throws Exception {
        // Each input is a system property, for example -Dbanner.gravity=48; when it is absent the
        // default after the comma is used.
        String consentIds = System.getProperty("consent.ids", "pub-3940256099942544");
        String bannerAdUnit = System.getProperty("banner.adUnit", "ca-app-pub-3940256099942544/6300978111");
        String interstitialAdUnit = System.getProperty("interstitial.adUnit", "ca-app-pub-3940256099942544/1033173712");
        // Integer.getInteger also returns the default when the property is not a number. As
        // AdConsentManagerTest shows, 1 answers as inside the EEA, 2 as outside, and 0 gets no
        // answer so the saved state is used; 3 throws ArrayIndexOutOfBoundsException.
        int debugLocation = Integer.getInteger("debug.location", 1);
        // -1 is the gravity BannerManagerTest uses for a separate strip below the game view; the
        // bottom margin printed later shows whether the game view was shrunk.
        int bannerGravity = Integer.getInteger("banner.gravity", -1);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text,
        // such as "yes", reads as false.
        boolean personalized = Boolean.parseBoolean(System.getProperty("consent.personalized", "true"));
        boolean underAge = Boolean.parseBoolean(System.getProperty("consent.underAge", "false"));

        // setup() takes the activity through create, start and resume, so its content view already
        // holds the game view when the plug-in is prepared.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Robolectric answers a bindService call with this in-process PlayStore, so
        // BillingController's connection receives the stub's binder; without this line the query
        // ends in billing unavailable, as noStoreReportsBillingUnavailable shows.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), new PlayStore());
        // Child 0 of the content frame is the game view; its flags and layout margin are read
        // after later steps to show what the plug-in did to it.
        View gameView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        AppManager.prepare(activity);
        // AppManagerTest expects immersive sticky, fullscreen and hide navigation on the game view
        // once idle() has run.
        AppManager.setImmersiveMode(true);
        idle();
        say("game view's system UI flags: 0x" + Integer.toHexString(gameView.getSystemUiVisibility()));

        say("preparing consent for " + consentIds + ", debug location " + debugLocation);
        // prepare and setUserConsent throw on bad input, such as a malformed publisher id or an
        // unknown debug location; the run then stops before any ad is prepared.
        try {
            AdConsentManager.prepare(consentIds, new Recorder("consent"), activity, debugLocation);
            idle();
            AdConsentManager.setUserConsent(consentIds, personalized, underAge, activity);
            idle();
        } catch (Exception ex) {
            say("refused: " + ex.getMessage());
            return;
        }
        say("user consent set: personalized " + personalized + ", under age " + underAge);
        // In the EEA this is true only after consent to personalized ads without the under-age
        // tag, as AdConsentManagerTest shows.
        say("may display personalized ads for " + bannerAdUnit + ": " + AdConsentManager.mayDisplayPersonalizedAds(bannerAdUnit, "Game"));

        BannerManager.prepare(bannerAdUnit, null, bannerGravity, Color.BLACK, new Recorder("banner"), activity);
        BannerManager.showBanner();
        idle();
        say("banner showing: " + BannerManager.isBannerShowing() + ", game view's bottom margin: "
            + ((ViewGroup.MarginLayoutParams) gameView.getLayoutParams()).bottomMargin + "px");

        // idle() after each call lets the interstitial's callbacks print before billing starts.
        InterstitialManager.prepare(interstitialAdUnit, new Recorder("interstitial"), activity);
        idle();
        InterstitialManager.openInterstitial();
        idle();

        // The bind inside queryInventory reaches the PlayStore registered above; idle() lets the
        // connection deliver, and the Recorder named billing prints the inventory, subscription
        // and finished lines.
        new BillingController(activity, new Recorder("billing")).queryInventory();
        idle();

        // As BannerManagerTest's comment shows, free leaves work for the UI thread, so idle() has
        // to run before the run reports freed.
        BannerManager.free();
        InterstitialManager.free();
        AppManager.free();
        idle();
        say("freed");
    }
}
