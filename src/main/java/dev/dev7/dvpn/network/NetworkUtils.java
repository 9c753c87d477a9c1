/*
 * Two static helpers: a connectivity check and a toast for errors.
 */
package dev.dev7.dvpn.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public final class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The user sees the message; the error itself goes only to the log.
     */
    public static void showToastError(Activity activity, String message, String error) {
        Log.e("NetworkUtils", error);
        // This must run on a thread with a looper, such as the UI thread where HTTPRequestListener
        // methods run.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
