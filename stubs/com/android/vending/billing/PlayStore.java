// Stand-in for the Play Store's billing service. It answers unpaid: every query OK with nothing
// owned, subscriptions supported. Only a test's own call takes the subscriptions away.
package com.android.vending.billing;

import android.os.Bundle;

public final class PlayStore extends IInAppBillingService.Stub {
    private boolean subscriptionsSupported = true;

    /** For tests: whether subscriptions are supported. */
    public void setSubscriptionsSupported(boolean subscriptionsSupported) { this.subscriptionsSupported = subscriptionsSupported; }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "subs".equals(type) && !subscriptionsSupported ? 3 : 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        // Only the code is returned here, unlike the real service, which also returns owned-item
        // lists.
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }
}
