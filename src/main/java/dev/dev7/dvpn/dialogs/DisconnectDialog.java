/*
 * Shows a bottom-sheet dialog asking to confirm a disconnect. When a native ad has been preloaded
 * into the static disconnectNativeAds slot, the sheet shows that ad; otherwise the ad area is
 * hidden. Disconnect destroys and clears the ad, then runs the given runnable and dismisses the
 * sheet. Cancel only dismisses it.
 */
package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.ads.admob.AdmobNativeAds;

public class DisconnectDialog {

    /**
     * A static slot filled from outside this class. A confirmed disconnect uses it up, so the next
     * dialog shows no ad until the slot is filled again. Cancel leaves the ad in place for reuse.
     */
    public static NativeAd disconnectNativeAds = null;
    private BottomSheetDialog alertDialog;
    private FrameLayout nativeAdView = null;

    public DisconnectDialog(Activity activity, Runnable runnable) {
        initDisconnectDialog(activity, runnable);
    }

    private void initDisconnectDialog(Activity activity, Runnable runnable) {
        alertDialog = new BottomSheetDialog(activity);

        View dialogItem = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView description = dialogItem.findViewById(R.id.dyn_tv_description);
        Button yesBtn = dialogItem.findViewById(R.id.dyn_btn_yes);
        Button noBtn = dialogItem.findViewById(R.id.dyn_btn_no);
        View ads_text = dialogItem.findViewById(R.id.dyn_des);
        // The label above the ad area is shown here, while ExitDialog hides it.
        ads_text.setVisibility(View.VISIBLE);

        nativeAdView = dialogItem.findViewById(R.id.dyn_native_ads_holder);
        if (disconnectNativeAds != null) {
            AdmobNativeAds.populateUnifiedNativeAdView(activity, disconnectNativeAds, nativeAdView);
        } else {
            // Clears any earlier content and collapses the ad area so that no empty gap is left.
            nativeAdView.removeAllViews();
            nativeAdView.setVisibility(View.GONE);
        }

        description.setText("Are you sure to disconnect?");
        noBtn.setText("Cancel");
        yesBtn.setText("Disconnect");


        noBtn.setOnClickListener(view -> alertDialog.dismiss());

        yesBtn.setOnClickListener(view -> {
            // The ad's views are removed before destroy() so that nothing on screen still refers
            // to the destroyed ad.
            if (disconnectNativeAds != null) {
                if (nativeAdView != null) {
                    nativeAdView.removeAllViews();
                }
                disconnectNativeAds.destroy();
                disconnectNativeAds = null;
            }
            // The ad is released first, then the disconnect runs, then the sheet closes.
            runnable.run();
            alertDialog.dismiss();
        });

        alertDialog.setContentView(dialogItem);
        alertDialog.setCancelable(true);
        alertDialog.create();
        alertDialog.show();
    }
}
