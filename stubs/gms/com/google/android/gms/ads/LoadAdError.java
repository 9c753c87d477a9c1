// Stand-in for the ad service (Google Mobile Ads, not served by any registry): the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
