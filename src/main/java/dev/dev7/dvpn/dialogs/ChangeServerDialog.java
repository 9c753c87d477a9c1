/*
 * Builds and shows a dialog as soon as it is constructed, asking whether to connect to the newly
 * chosen server. Connect runs the given runnable and then dismisses the dialog. No, back or a tap
 * outside only dismisses it.
 */
package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.dev7.dvpn.R;

public class ChangeServerDialog {

    /**
     * Assigned in initChangeServerDialog before show(), so the button listeners always find it
     * set.
     */
    private AlertDialog alertDialog;

    public ChangeServerDialog(Activity activity, Runnable runnable) {
        initChangeServerDialog(activity, runnable);
    }

    private void initChangeServerDialog(Activity activity, Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogItem = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        LinearLayout dialogSection = dialogItem.findViewById(R.id.dialog_tost);
        // Places the dialog's content at the bottom centre instead of the layout's own gravity.
        dialogSection.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        TextView description = dialogItem.findViewById(R.id.dyn_tv_description);
        Button yesBtn = dialogItem.findViewById(R.id.dyn_btn_yes);
        Button noBtn = dialogItem.findViewById(R.id.dyn_btn_no);

        View ads_holder = dialogItem.findViewById(R.id.dyn_native_ads_holder);
        // The shared yes/no layout has a native-ad slot, which this dialog hides.
        ads_holder.setVisibility(View.GONE);

        description.setText("Select Server Has been Changed, Do you want to connect to new server?");
        noBtn.setText("No");
        yesBtn.setText("Connect");

        noBtn.setOnClickListener(view -> alertDialog.dismiss());

        yesBtn.setOnClickListener(view -> {
            // The runnable runs before dismiss. A Connect tap therefore starts the connection even
            // if dismissing fails later.
            runnable.run();
            alertDialog.dismiss();
        });

        builder.setView(dialogItem);
        // A cancel by back or an outside tap closes the dialog without running the runnable.
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }
}
