/*
 * Runs off the UI thread: resolves the address, times isReachable with a 3-second limit, then
 * posts the text. The cancelled flag is checked before the work and again on the UI thread, so a
 * cancel made during the measurement still stops the write.
 */
package dev.dev7.dvpn.ping;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.net.InetAddress;

/**
 * Measures the round trip to ip and writes it into the row's TextView on the UI thread. After
 * cancel it writes nothing.
 */
public class PingRunnable implements Runnable {

    private final String ip;
    private final TextView pingView;
    private final Activity activity;
    /**
     * The field is volatile because cancel and run are called on different threads.
     */
    private volatile boolean cancelled = false;

    public PingRunnable(String ip, TextView pingView, Activity activity, Context context) {
        this.ip = ip;
        this.pingView = pingView;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (cancelled)
            return;
        String result;
        try {
            InetAddress address = InetAddress.getByName(ip);
            long start = System.nanoTime();
            // Dividing nanoseconds by 1,000,000 gives whole milliseconds, so 45,800,000 ns shows
            // as "45 ms". An unreachable host and a lookup failure both show "Timeout".
            result = address.isReachable(3000) ? (System.nanoTime() - start) / 1_000_000 + " ms" : "Timeout";
        } catch (Exception e) {
            result = "Timeout";
        }
        // The result is copied into an effectively final local so the lambda can capture it.
        String ping = result;
        activity.runOnUiThread(() -> {
            if (!cancelled)
                pingView.setText(ping);
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
