/*
 * Checks that AdListenerProxy passes each ad event on to the game's IAdListener, and that an
 * exception thrown by the game's listener does not come out of the proxy's calls.
 */
package com.renronex.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdListenerProxyTest {
    private static void sendEveryEvent(AdListenerProxy proxy) {
        proxy.onAdLoaded();
        // The SDK's no-fill code, 3, and an arbitrary 42 are both expected to pass through
        // unchanged.
        proxy.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        proxy.onAdFailedToLoad(42);
        proxy.onAdOpened();
        proxy.onAdLeftApplication();
        proxy.onAdClosed();
    }

    @Test
    public void handsEveryEventToTheGame() {
        Recorder game = new Recorder();
        // The expected lines match a proxy built with true reporting InterstitialManager's flag
        // and one built with false reporting BannerManager's, so the two proxies give loaded true
        // and loaded false.
        InterstitialManager.isShowingPersonalizedAds = true;
        BannerManager.isShowingPersonalizedAds = false;
        sendEveryEvent(new AdListenerProxy(game, "test", true));
        sendEveryEvent(new AdListenerProxy(game, "test", false));
        assertEquals(List.of("loaded true", "failed 3", "failed 42", "opened", "left", "closed",
            "loaded false", "failed 3", "failed 42", "opened", "left", "closed"), game.heard);
    }

    @Test
    public void keepsTheGamesErrorsFromTheSdk() {
        // Every call on this listener throws; the test passes only if sendEveryEvent returns
        // normally.
        IAdListener throwing = (IAdListener) Proxy.newProxyInstance(IAdListener.class.getClassLoader(), new Class<?>[] { IAdListener.class },
            (proxy, method, args) -> { throw new IllegalStateException("game failed"); });
        sendEveryEvent(new AdListenerProxy(throwing, "test", false));
        // A null listener is refused when the proxy is built.
        assertThrows(IllegalArgumentException.class, () -> new AdListenerProxy(null, "test", false));
    }
}
