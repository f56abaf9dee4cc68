// Stand-in for the Facebook Audience Network InterstitialAd (stubs/): no ad server here, so nothing ever loads.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {}
    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }
    /**
     * Does nothing in this stub, so no listener callback ever fires, unlike the SDK, which
     * requests an ad and reports the result.
     */
    public void loadAd() {}
    public boolean isAdLoaded() { return false; }
    public boolean show() { return false; }
}
