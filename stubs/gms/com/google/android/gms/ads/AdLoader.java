// Stand-in for the ad service (Google Mobile Ads, not served by any registry): loads a native ad; a non-empty unit id loads, an empty one fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The AdRequest argument is ignored in this stub, while the real SDK builds the ad request it
     * sends from it; the Context passed to the Builder is ignored too.
     */
    public void loadAd(AdRequest adRequest) {
        String adUnitId = builder.adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId.isEmpty())
                builder.adListener.onAdFailedToLoad(new LoadAdError());
            else
                builder.onNativeAdLoadedListener.onNativeAdLoaded(new NativeAd() {
                    @Override
                    public String getHeadline() {
                        return "Ad " + adUnitId;
                    }

                    @Override
                    public void destroy() {
                    }
                });
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            this.onNativeAdLoadedListener = onNativeAdLoadedListener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
