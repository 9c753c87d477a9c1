// Stand-in for the VPN core (a device-level tunnel, not served by any registry): keeps the tunnel
// state, reports it through CONNECTION_INFO broadcasts and measures the server delay by a TCP
// connect. It moves no traffic.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Simulates the tunnel: a start whose config parses as JSON goes to connecting, then one second
 * later to connected, after which a one-second tick raises the broadcast duration while both
 * speeds stay fixed at "0.0 B/s"; the delay is one TCP connect to the first vnext server, or "-1"
 * when not connected or on any failure.
 */
public class V2rayController {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static V2RAY_STATES state = V2RAY_STATES.V2RAY_DISCONNECTED;
    private static Context appContext;
    private static JSONObject config;
    private static int seconds;

    public interface DelayListener {
        void onDelay(String delay);
    }

    public static V2RAY_STATES getConnectionState() {
        return state;
    }

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApplications) {
        appContext = context.getApplicationContext();
        handler.removeCallbacksAndMessages(null);
        seconds = 0;
        try {
            V2rayController.config = new JSONObject(config);
        } catch (Exception e) {
            Log.e("V2ray", "config refused: " + e);
            V2rayController.config = null;
            setState(V2RAY_STATES.V2RAY_DISCONNECTED);
            return;
        }
        Log.i("V2ray", "start " + remark + " blocked " + blockedApplications);
        setState(V2RAY_STATES.V2RAY_CONNECTING);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == V2RAY_STATES.V2RAY_CONNECTED)
                    seconds++;
                setState(V2RAY_STATES.V2RAY_CONNECTED);
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public static void StopV2ray(Context context) {
        appContext = context.getApplicationContext();
        handler.removeCallbacksAndMessages(null);
        config = null;
        seconds = 0;
        setState(V2RAY_STATES.V2RAY_DISCONNECTED);
    }

    public static void getConnectedV2rayServerDelay(Context context, DelayListener listener) {
        JSONObject current = state == V2RAY_STATES.V2RAY_CONNECTED ? config : null;
        new Thread(() -> {
            String delay = "-1";
            try (Socket socket = new Socket()) {
                JSONObject server = current.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                        .getJSONArray("vnext").getJSONObject(0);
                long start = System.currentTimeMillis();
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 3000);
                delay = String.valueOf(System.currentTimeMillis() - start);
            } catch (Exception ignored) {
            }
            String result = delay;
            handler.post(() -> listener.onDelay(result));
        }).start();
    }

    private static void setState(V2RAY_STATES newState) {
        state = newState;
        Intent intent = new Intent("CONNECTION_INFO");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("STATE", state);
        intent.putExtra("DURATION", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        intent.putExtra("UPLOAD_SPEED", "0.0 B/s");
        intent.putExtra("DOWNLOAD_SPEED", "0.0 B/s");
        appContext.sendBroadcast(intent);
    }
}
