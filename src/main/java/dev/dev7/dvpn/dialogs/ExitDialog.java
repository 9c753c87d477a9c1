/*
 * Shows a bottom-sheet dialog asking whether to leave the app. Exit dismisses the sheet and
 * finishes the activity, while Cancel, back or an outside tap only closes the sheet. Both the ad
 * label and the ad area of the shared layout are hidden.
 */
package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import dev.dev7.dvpn.R;

public class ExitDialog {

    /**
     * Assigned before show(), so both button listeners can dismiss it.
     */
    private BottomSheetDialog alertDialog;

    public ExitDialog(Activity activity) {
        initExitDialog(activity);
    }

    private void initExitDialog(Activity activity) {
        alertDialog = new BottomSheetDialog(activity);

        View dialogItem = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView description = dialogItem.findViewById(R.id.dyn_tv_description);
        Button yesBtn = dialogItem.findViewById(R.id.dyn_btn_yes);
        Button noBtn = dialogItem.findViewById(R.id.dyn_btn_no);
        View ads_text = dialogItem.findViewById(R.id.dyn_des);
        ads_text.setVisibility(View.GONE);

        View ads_holder = dialogItem.findViewById(R.id.dyn_native_ads_holder);
        ads_holder.setVisibility(View.GONE);

        description.setText("Are you want exit application?");
        noBtn.setText("Cancel");
        yesBtn.setText("Exit");


        noBtn.setOnClickListener(view -> alertDialog.dismiss());


        yesBtn.setOnClickListener(view -> {
            // Dismissing first closes the sheet while its window still exists, before finish()
            // tears the activity down.
            alertDialog.dismiss();
            activity.finish();
        });

        alertDialog.setContentView(dialogItem);
        alertDialog.setCancelable(true);
        alertDialog.create();
        alertDialog.show();
    }

}
