// Stand-in for the Google Mobile Ads SDK's AdMob adapter: only the class that keys the extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
