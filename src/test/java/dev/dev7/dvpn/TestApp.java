package dev.dev7.dvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import apiserver.ApiServer;
import dev.dev7.dvpn.dialogs.DisconnectDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Launches MainActivity and waits for Home; the tunnel and the preloaded ad of an earlier test are gone. */
    static MainActivity start() {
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

    /** Runs the UI thread until the condition holds, for at most ten seconds of real time. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
