package dev.dev7.dvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import apiserver.ApiServer;
import dev.dev7.dvpn.dialogs.DisconnectDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.lib.v2ray.V2rayController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** Starts the stand-in API server once, points the app at it, and launches MainActivity as a user would. */
final class TestApp {
    static ApiServer server;

    static {
        try {
            server = ApiServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("dvpn.api_url", server.url());
    }

    /**
     * Launches MainActivity and waits for Home, with VPN consent given; the tunnel and the preloaded
     * ad of an earlier test are gone.
     */
    static MainActivity start() {
        ShadowVpnService.setPrepareResult(null);
        V2rayController.StopV2ray(RuntimeEnvironment.getApplication());
        DisconnectDialog.disconnectNativeAds = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        return activity;
    }

    /** The view of the fragment under tag while it is on screen, else null. */
    static View shown(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment.getView() : null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Runs the UI thread, its clock following real time, until the condition holds (ten seconds at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
