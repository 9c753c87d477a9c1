// Stand-in for the ad service (Google Mobile Ads, not served by any registry): the events of a native ad load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
