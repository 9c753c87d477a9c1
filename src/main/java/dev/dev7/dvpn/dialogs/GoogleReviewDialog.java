/*
 * Shows a bottom sheet asking for a rating. It reuses the yes-or-no layout with its extra
 * description line and native-ad holder hidden. The constructor calls
 * PreferencesUtils.shouldAskReview, which clears the flag as it reads it, so the single chance is
 * used up whether the user rates, declines or dismisses. Rate us closes the sheet and opens a
 * market link; a failure to open it is logged and shown as a toast.
 */
package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.network.NetworkUtils;
import dev.dev7.dvpn.utils.PreferencesUtils;

/**
 * Asks once for a rating, as soon as it is constructed. Later constructions show nothing.
 */
public class GoogleReviewDialog {

    /**
     * The sheet is created in initGoogleReviewDialog, and both button handlers close it through
     * this field.
     */
    private BottomSheetDialog alertDialog;

    public GoogleReviewDialog(Context context, Activity activity) {
        if (PreferencesUtils.shouldAskReview())
            initGoogleReviewDialog(context, activity);
    }

    private void initGoogleReviewDialog(Context context, Activity activity) {
        alertDialog = new BottomSheetDialog(activity);

        // The parent is null because the sheet becomes the view's parent at setContentView.
        View dialogItem = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView description = dialogItem.findViewById(R.id.dyn_tv_description);
        Button yesBtn = dialogItem.findViewById(R.id.dyn_btn_yes);
        Button noBtn = dialogItem.findViewById(R.id.dyn_btn_no);
        dialogItem.findViewById(R.id.dyn_des).setVisibility(View.GONE);
        dialogItem.findViewById(R.id.dyn_native_ads_holder).setVisibility(View.GONE);

        description.setText("Do you enjoy " + context.getString(R.string.app_name) + "? Please rate us.");
        noBtn.setText("No");
        yesBtn.setText("Rate us");

        noBtn.setOnClickListener(view -> alertDialog.dismiss());

        // The same market link as the Rate us menu line.
        yesBtn.setOnClickListener(view -> {
            alertDialog.dismiss();
            try {
                // startActivity throws when no app handles the market scheme, and the catch turns
                // that into a toast.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
            } catch (Exception e) {
                NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
            }
        });

        alertDialog.setContentView(dialogItem);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }
}
