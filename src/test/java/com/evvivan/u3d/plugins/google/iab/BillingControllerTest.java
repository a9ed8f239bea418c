/*
 * Checks what a game's BillingHandler hears from BillingController, using a Recorder as the
 * handler and Robolectric to bind the stub PlayStore in process. queryStore registers a store,
 * starts a query and idles so that the connection callback runs. inventoryCallbackRules also feeds
 * pairs of results straight to InventoryCallback.
 */
package com.evvivan.u3d.plugins.google.iab;

import static com.renronex.googleplayservices.Recorder.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.android.vending.billing.PlayStore;
import com.renronex.googleplayservices.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh activity and an empty
     * Recorder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder game = new Recorder();

    private void queryStore(PlayStore store) {
        // Without this registration the query gets no PlayStore; see
        // noStoreReportsBillingUnavailable.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
        new BillingController(activity, game).queryInventory();
        // idle() lets the pending service connection deliver before the assertions read
        // game.heard.
        idle();
    }

    @Test
    public void storeReportsTheInventory() {
        queryStore(new PlayStore());
        // The default PlayStore answers OK with subscriptions supported, so both results succeed
        // and the query finishes.
        assertEquals(List.of("inventory true 0", "subscriptions true 0", "query finished"), game.heard);
    }

    @Test
    public void noStoreReportsBillingUnavailable() {
        // With no service registered, the query ends in billing unavailable, code 3, for both
        // lines and sends no query finished.
        new BillingController(activity, game).queryInventory();
        idle();
        assertEquals(List.of("inventory false 3", "subscriptions false 3"), game.heard);
    }

    @Test
    public void inventoryCallbackRules() {
        PlayStore noSubscriptions = new PlayStore();
        noSubscriptions.setSubscriptionsSupported(false);
        queryStore(noSubscriptions);
        InventoryCallback callback = new InventoryCallback(new BillingController(activity, game));
        callback.onInventoryQueried(null, new IabResult(0, "OK"));
        callback.onInventoryQueried(new IabResult(0, "OK"), new IabResult(6, "Error"));
        callback.onInventoryQueried(new IabResult(7, "Owned"), new IabResult(0, "OK"));
        // A store without subscriptions gives subscriptions false 3. A null in-app result paired
        // with subscriptions OK still gives inventory true 0. A failed subscription result arrives
        // as false 6. A failed in-app result, 7, makes subscriptions false 3 whatever their own
        // result, and no query finished follows.
        assertEquals(List.of("inventory true 0", "subscriptions false 3", "query finished",
            "inventory true 0", "subscriptions true 0", "query finished",
            "inventory true 0", "subscriptions false 6", "query finished",
            "inventory false 7", "subscriptions false 3"), game.heard);
    }
}
