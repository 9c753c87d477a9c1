// Stand-in for the ad service (Google Mobile Ads, not served by any registry): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
