/*
 * Loads one native ad per instance for a placement, using AdmobInterstitialAds.getUnitId, and
 * keeps the ad so destroy can release it. A skip or a failure reports (false, null); a skip is
 * posted to the main looper so it arrives after the constructor returns.
 * populateUnifiedNativeAdView is a separate static step that the caller runs with a loaded ad to
 * put it on screen.
 */
package dev.dev7.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import dev.dev7.dvpn.R;

public class AdmobNativeAds {

    /**
     * This is set only when an ad arrives and stays null after a skip or failure, which destroy
     * checks.
     */
    private NativeAd nativeAd;

    /**
     * Loads the placement's native ad at once.
     */
    public AdmobNativeAds(Activity activity, Context context, String placement, boolean adsDisabled, NativeAdListener listener) {
        String unitId = AdmobInterstitialAds.getUnitId(placement, adsDisabled);
        if (unitId.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(false, null));
            return;
        }
        new AdLoader.Builder(context, unitId)
                .forNativeAd(ad -> {
                    // The ad is stored before the listener runs, so a destroy called from the
                    // listener releases it.
                    nativeAd = ad;
                    listener.onNativeAdLoaded(true, ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        listener.onNativeAdLoaded(false, null);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public void destroy() {
        if (nativeAd != null)
            nativeAd.destroy();
    }

    /**
     * Shows the ad's headline in the native_ad layout, placed as the frame's only child.
     */
    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, FrameLayout frameLayout) {
        // attachToRoot is false, so the view joins the frame only after the frame is cleared
        // below.
        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.native_ad, frameLayout, false);
        TextView headline = adView.findViewById(R.id.native_ad_headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);
        // The ad is bound after its headline view is registered on the ad view.
        adView.setNativeAd(nativeAd);
        // Removing old children keeps a single ad in the frame when this runs again for the same
        // holder.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
        frameLayout.setVisibility(View.VISIBLE);
    }

    public interface NativeAdListener {
        void onNativeAdLoaded(boolean isLoaded, NativeAd nativeAd);
    }
}
