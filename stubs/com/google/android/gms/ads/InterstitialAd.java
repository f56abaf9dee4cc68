// Stand-in for the AdMob SDK's InterstitialAd (stubs/): no ad server here, so nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}
    public void setAdUnitId(String adUnitId) {}
    public void setAdListener(AdListener listener) { this.listener = listener; }
    /**
     * Empty in this stub, so no callback ever fires, unlike the SDK, which loads an ad and calls
     * onAdLoaded or onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {}
    public boolean isLoaded() { return false; }
    public void show() {}
}
