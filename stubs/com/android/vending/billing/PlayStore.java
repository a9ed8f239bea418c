// Stand-in for the Play Store's billing service. It answers unpaid: every query OK with nothing
// owned, subscriptions supported. Only a test's own call gives it another answer.
package com.android.vending.billing;

import android.os.Bundle;

public final class PlayStore extends IInAppBillingService.Stub {
    private int responseCode = 0;
    private boolean subscriptionsSupported = true;

    /** For tests: the code that every query answers. */
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }

    /** For tests: whether subscriptions are supported. */
    public void setSubscriptionsSupported(boolean subscriptionsSupported) { this.subscriptionsSupported = subscriptionsSupported; }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "subs".equals(type) && !subscriptionsSupported ? 3 : responseCode;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
