package com.evvivan.u3d.plugins.google.iab;

/**
 * Hears the results of one inventory query: the owned in-app items, and the subscriptions (null
 * when the billing service does not support them).
 */
interface InventoryQueryListener {
    /**
     * subResult is also null when a billing call threw.
     */
    void onInventoryQueried(IabResult mainResult, IabResult subResult);
}
