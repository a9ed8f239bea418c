package com.renronex.googleplayservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvivan.u3d.plugins.google.iab.BillingHandler;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's listeners and handler: keeps one line for each callback heard, in order. */
public class Recorder implements IAdListener, IAdConsentListener, BillingHandler {
    /**
     * Public so that tests can compare it with the expected lines.
     */
    public final List<String> heard = new ArrayList<String>();
    private final String echoAs;

    public Recorder() { this(null); }

    /** A recorder that also prints each line, after the given name. */
    public Recorder(String echoAs) { this.echoAs = echoAs; }

    private void hear(String line) {
        heard.add(line);
        // A recorder with a null name records without printing.
        if (echoAs != null) System.out.println("[" + echoAs + "] " + line);
    }

    @Override public void onAdLoaded(boolean isPersonalizedAd) { hear("loaded " + isPersonalizedAd); }
    @Override public void onAdFailedToLoad(int errorCode) { hear("failed " + errorCode); }
    @Override public void onAdOpened() { hear("opened"); }
    @Override public void onAdClosed() { hear("closed"); }
    @Override public void onAdLeftApplication() { hear("left"); }

    @Override
    public void onAdConsentInfo(boolean hasConsented, boolean hasAcceptedPersonalizedAds, boolean isUnderAgeOfConsent, boolean userLocationRequiresConsent, String adProvidersInfo) {
        // Tests compare these exact wordings, so a change here means changing their expected
        // lines.
        hear("consent given " + hasConsented + ", personalized " + hasAcceptedPersonalizedAds + ", under age " + isUnderAgeOfConsent
            + ", location requires consent " + userLocationRequiresConsent + ", providers [" + adProvidersInfo + "]");
    }

    @Override public void onInventoryResult(boolean success, int errorCode) { hear("inventory " + success + " " + errorCode); }
    @Override public void onSubscriptionResult(boolean success, int errorCode) { hear("subscriptions " + success + " " + errorCode); }
    @Override public void onQueryFinished() { hear("query finished"); }

    /** Runs what waits on the main looper, as the game's frames would. */
    public static void idle() {
        // The plug-in posts its work to the main looper. Nothing it posts runs, and no callback is
        // heard, until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prepares consent as a game does before it loads ads, and waits for the answer. */
    public static Recorder prepareConsent(Activity activity, String ids, int debugLocation) {
        // Each call gets a fresh recorder, so its callback lines stand apart from earlier ones.
        Recorder recorder = new Recorder();
        AdConsentManager.prepare(ids, recorder, activity, debugLocation);
        idle();
        return recorder;
    }
}
