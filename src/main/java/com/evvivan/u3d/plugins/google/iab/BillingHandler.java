package com.evvivan.u3d.plugins.google.iab;

/**
 * Implemented by the game and handed to a BillingController: hears the results of an inventory
 * query, inventory first.
 */
public interface BillingHandler {
    void onInventoryResult(boolean success, int errorCode);
    void onSubscriptionResult(boolean success, int errorCode);
    /**
     * Not called after a failed in-app query.
     */
    void onQueryFinished();
}
