// Stand-in for the ad service (Google Mobile Ads, not served by any registry): an error of the ad service.
package com.google.android.gms.ads;

public class AdError {
}
