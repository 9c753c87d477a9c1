/*
 * Loads a rewarded ad for a placement and, unlike the interstitial loader, shows it on the given
 * activity as soon as it loads. The listener hears the load result first, then onRewardEarned if
 * the user earns it, then the show-done call with the earned flag. rewardEarned belongs to the
 * instance and is never reset, so each load needs a new object.
 */
package dev.dev7.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdmobRewardedAds {

    /**
     * The reward callback sets this and the dismissal reads it; it stays false if the ad is closed
     * before the reward.
     */
    private boolean rewardEarned = false;

    /**
     * Loads the placement's rewarded ad and shows it as soon as it loads. The dismissal reports
     * whether the reward was earned; a failed show reports false.
     */
    public AdmobRewardedAds(Context context, Activity activity, String placement, boolean adsDisabled, RewardedAdListener listener) {
        String unitId = AdmobInterstitialAds.getUnitId(placement, adsDisabled);
        if (unitId.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onRewardedAdLoaded(false, null));
            return;
        }
        RewardedAd.load(context, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // The load is reported before the callbacks are attached and the ad is shown.
                listener.onRewardedAdLoaded(true, rewardedAd);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onRewardedAdShowDone(rewardEarned);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A show failure ends the flow with false, so the listener still gets a
                        // show-done call when the ad never appears.
                        listener.onRewardedAdShowDone(false);
                    }
                });
                rewardedAd.show(activity, rewardItem -> {
                    // This is set before onRewardEarned, so the later dismissal reports true.
                    rewardEarned = true;
                    listener.onRewardEarned();
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onRewardedAdLoaded(false, null);
            }
        });
    }

    public interface RewardedAdListener {
        void onRewardedAdLoaded(boolean isLoaded, RewardedAd rewardedAd);

        void onRewardedAdShowDone(boolean isShowDone);

        void onRewardEarned();
    }
}
