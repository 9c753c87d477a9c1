/*
 * Loads a Google Mobile Ads interstitial for a named placement and reports through
 * InterstitialAdListener; the caller decides when to show it. The ad unit id comes from the "ads"
 * object of the startup app data. getUnitId is also used by the native and rewarded loaders in
 * this package.
 */
package dev.dev7.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dev.dev7.dvpn.utils.AppConfigs;

public class AdmobInterstitialAds {

    /**
     * Loads the placement's interstitial at once. The caller shows it; its dismissal calls
     * onInterstitialAdShowDone.
     */
    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean adsDisabled, InterstitialAdListener listener) {
        String unitId = getUnitId(placement, adsDisabled);
        if (unitId.isEmpty()) {
            // Posting to the main looper keeps even a skipped load asynchronous, so the callback
            // arrives after the constructor returns, as a real load result would.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInterstitialAdLoaded(false, null));
            return;
        }
        InterstitialAd.load(context, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The dismissal callback is attached before the listener gets the ad, so it is in
                // place whenever the caller shows it.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }
                });
                listener.onInterstitialAdLoaded(true, interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onInterstitialAdLoaded(false, null);
            }
        });
    }

    /**
     * The ad unit id of a placement, from AppConfigs.APP_DATA's "ads" object; "" (no ad) when ads
     * are disabled, APP_DATA is not loaded or the placement has no id.
     */
    public static String getUnitId(String placement, boolean adsDisabled) {
        try {
            // A null APP_DATA or a missing "ads" object throws into the catch, and optString gives
            // "" for a missing key. For example, ads {"p":"unit-x"} gives "unit-x" for placement
            // "p" and "" for any other placement.
            return adsDisabled ? "" : AppConfigs.APP_DATA.getJSONObject("ads").optString(placement);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * onInterstitialAdLoaded gets (false, null) on every skip or failure; onInterstitialAdShowDone
     * follows only a loaded ad's dismissal.
     */
    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }
}
