/*
 * Robolectric tests that start the app through TestApp, tap the home screen's connection controls
 * and wait on status text, toasts, log lines and the V2ray state. connect and openDisconnectSheet
 * are shared steps that tap and wait for the resulting screen. The expected server names, blocked
 * packages and logged ad unit names follow the data TestApp supplies.
 */
package dev.dev7.dvpn;

import static dev.dev7.dvpn.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import dev.dev7.dvpn.dialogs.DisconnectDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Connect, cancel while connecting, disconnect and the dead-server switch. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * The wait is on the status label, so it returns only after the whole connect flow has shown
     * "Connected!".
     */
    static View connect(MainActivity activity) {
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        home.findViewById(R.id.fh_iv_connection).performClick();
        TestApp.waitFor(() -> text(home, R.id.fc_tv_connection_status).equals("Connected!"));
        return home;
    }

    @Test
    public void connectAsksConsentThenShowsAfterConnectAdConnectedLookAndDuration() {
        MainActivity activity = TestApp.start();
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        // A non-null prepare result makes the app ask for VPN consent, so the first tap starts
        // that intent instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        home.findViewById(R.id.fh_iv_connection).performClick();
        // Returning RESULT_OK to the started consent activity brings up the app's toast; this tap
        // alone does not connect.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Permission granted please click again on connection button", ShadowToast.getTextOfLatestToast());
        // Null means consent is already granted, so the next tap goes on to connect.
        ShadowVpnService.setPrepareResult(null);
        connect(activity);
        assertTrue(TestApp.logged("Ads", "shown interstitial unit-main_after_connect"));
        assertEquals(V2RAY_STATES.V2RAY_CONNECTED, V2rayController.getConnectionState());
        // The duration label is polled until it reads two seconds, which shows the timer runs
        // after connecting.
        TestApp.waitFor(() -> text(home, R.id.fh_tv_connection_duration).equals("00:00:02"));
    }

    @Test
    public void blockedAppsArePrefsEntriesThenRemoteList() {
        // commit, not apply, puts the entries on disk before the app starts; the keys "0" and "1"
        // follow the layout SettingsFragment writes.
        RuntimeEnvironment.getApplication().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE).edit()
                .putString("0", "com.example.mail").putString("1", "com.example.bank").commit();
        connect(TestApp.start());
        // The expected order lists the user's saved entries first and the remote list's package
        // last.
        assertTrue(TestApp.logged("V2ray", "start Germany blocked [com.example.mail, com.example.bank, com.example.blocked]"));
    }

    @Test
    public void cancelWhileConnectingStopsTunnel() {
        MainActivity activity = TestApp.start();
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        // The second tap on the nav-bar button, made while connecting, opens the confirmation
        // dialog answered below.
        home.findViewById(R.id.btn_connect_nav_bar).performClick();
        TestApp.waitFor(() -> V2rayController.getConnectionState() == V2RAY_STATES.V2RAY_CONNECTING);
        home.findViewById(R.id.btn_connect_nav_bar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        TestApp.waitFor(() -> text(home, R.id.fc_tv_connection_status).equals("Tap To Connect"));
        // Three seconds of looper time let delayed tunnel work finish, so the state check sees its
        // final value.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void cancelWhileAfterConnectAdLoadsStaysDisconnected() throws Exception {
        MainActivity activity = TestApp.start();
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        home.findViewById(R.id.fh_iv_connection).performClick();
        // One UI task at a time, so that the cancel comes after the ad flow starts and before its ad loads.
        for (int i = 0; i < 10000 && !TestApp.logged("loadAfterConnectAds", "step 1"); i++) {
            Thread.sleep(1);
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        home.findViewById(R.id.fh_iv_connection).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        // Letting time pass gives the pending ad load the chance to finish; the status must still
        // read disconnected afterwards.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("Tap To Connect", text(home, R.id.fc_tv_connection_status));
    }

    /** Taps the connect button while connected and returns the disconnect sheet that follows the interstitial. */
    static Dialog openDisconnectSheet(View home) {
        // The previous dialog is recorded, so the wait ends only when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.fh_iv_connection).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(TestApp.logged("Ads", "shown interstitial unit-main_before_disconnect"));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void disconnectSheetHoldsNativeAdCancelKeepsAndDisconnectStops() {
        MainActivity activity = TestApp.start();
        View home = connect(activity);
        Dialog sheet = openDisconnectSheet(home);
        // One child means the native ad view was placed in the holder.
        assertEquals(1, ((ViewGroup) sheet.findViewById(R.id.dyn_native_ads_holder)).getChildCount());
        // No closes the sheet and leaves the tunnel up.
        sheet.findViewById(R.id.dyn_btn_no).performClick();
        assertEquals(V2RAY_STATES.V2RAY_CONNECTED, V2rayController.getConnectionState());

        openDisconnectSheet(home).findViewById(R.id.dyn_btn_yes).performClick();
        TestApp.waitFor(() -> text(home, R.id.fc_tv_connection_status).equals("Tap To Connect"));
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        // A sheet built directly while disconnected is expected to keep its native-ad holder
        // hidden.
        new DisconnectDialog(activity, () -> { });
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dyn_native_ads_holder).getVisibility());
    }

    @Test
    public void deadServerIsReplacedByNextWhichConnects() throws Exception {
        MainActivity activity = TestApp.start();
        // Index 1 is forced as the selection; the asserts expect the connection to end on another
        // server, shown by name and saved as id "3".
        ServersUtils.SELECTED_SERVER = AppConfigs.FREE_SERVERS_LIST.getJSONObject(1);
        View home = connect(activity);
        assertEquals("United States", text(home, R.id.fh_tv_server_name));
        assertEquals("3", PreferencesUtils.getSavedServerId());
    }

    @Test
    public void noNetworkSaysSoAndStaysDisconnected() {
        MainActivity activity = TestApp.start();
        // A null active network makes NetworkUtils.isNetworkConnected return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View home = TestApp.shown(activity, HomeFragment.FRAGMENT_NAME);
        home.findViewById(R.id.fh_iv_connection).performClick();
        TestApp.waitFor(() -> "no internet access".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Tap To Connect", text(home, R.id.fc_tv_connection_status));
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }
}
