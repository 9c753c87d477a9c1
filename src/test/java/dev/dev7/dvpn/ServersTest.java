/*
 * Robolectric tests of the server list opened from Home. openServers clicks the list entry and
 * waits for the fragment, then for the RecyclerView to lay out three rows, one for each server the
 * API server returns. The tests check row names, the selected row's background, pings and title
 * search. They also check that picking a row saves its id, returns to Home with the new name and,
 * when connected, leaves the tunnel disconnected.
 */
package dev.dev7.dvpn;

import static dev.dev7.dvpn.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.fragments.ServersFragment;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs.V2RAY_STATES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The servers list, its ping and search, and choosing a server. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

    static RecyclerView openServers(MainActivity activity) {
        TestApp.shown(activity, HomeFragment.FRAGMENT_NAME).findViewById(R.id.fh_ll_servers_list).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, ServersFragment.FRAGMENT_NAME) != null);
        RecyclerView list = TestApp.shown(activity, ServersFragment.FRAGMENT_NAME).findViewById(R.id.server_recycler_view);
        // Waits on laid-out children rather than adapter size, so the rows are bound before the
        // tests read their views.
        TestApp.waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    @Test
    public void listShowsServersSelectedRowPingAndBackReturns() {
        MainActivity activity = TestApp.start();
        RecyclerView list = openServers(activity);
        assertEquals("Germany", text(list.getChildAt(0), R.id.is_server_name));
        assertEquals("New York", text(list.getChildAt(2), R.id.is_server_desc));
        // Row 0 is Germany, the server Home shows on a fresh start. Comparing constant states
        // checks which drawable resource is used without depending on object identity.
        assertEquals(activity.getDrawable(R.drawable.bg_btn_cold).getConstantState(), list.getChildAt(0).getBackground().getConstantState());
        assertNotEquals(list.getChildAt(0).getBackground().getConstantState(), list.getChildAt(1).getBackground().getConstantState());
        // New York's config uses the API server's own port, which has a listener, so its ping ends
        // as digits followed by ms.
        TestApp.waitFor(() -> text(list.getChildAt(2), R.id.is_server_ping).matches("\\d+ ms"));

        TestApp.shown(activity, ServersFragment.FRAGMENT_NAME).findViewById(R.id.servers_iv_back).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
    }

    @Test
    public void searchFiltersTitlesFromTwoCharacters() {
        MainActivity activity = TestApp.start();
        RecyclerView list = openServers(activity);
        EditText search = TestApp.shown(activity, ServersFragment.FRAGMENT_NAME).findViewById(R.id.servers_et_search);
        // NE matches Netherlands, so the search ignores case. New York contains ne as well, but it
        // is only a subtitle and its row is dropped, so titles alone are searched.
        search.setText("NE");
        TestApp.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Netherlands", text(list.getChildAt(0), R.id.is_server_name));
        // One character brings back all three rows, so filtering starts at two characters.
        search.setText("n");
        TestApp.waitFor(() -> list.getChildCount() == 3);
        search.setText("xy");
        TestApp.waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void choosingServerSavesItUpdatesHomeAndStopsTunnel() {
        MainActivity activity = TestApp.start();
        // The tunnel is connected first, so choosing a server happens while it is up.
        View home = ConnectTest.connect(activity);
        RecyclerView list = openServers(activity);
        assertTrue(TestApp.logged("Ads", "shown interstitial unit-main_open_servers_list"));
        // Row 1 is Netherlands, whose config port has no listener, so its ping shows N/A.
        assertEquals("N/A", text(list.getChildAt(1), R.id.is_server_ping));
        list.getChildAt(1).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        // Netherlands has id 2 in the API data.
        assertEquals("2", PreferencesUtils.getSavedServerId());
        assertEquals("Netherlands", text(home, R.id.fh_tv_server_name));
        // Choosing a server while connected ends the tunnel, so the status goes back to Tap To
        // Connect and the controller reports disconnected.
        TestApp.waitFor(() -> text(home, R.id.fc_tv_connection_status).equals("Tap To Connect"));
        assertEquals(V2RAY_STATES.V2RAY_DISCONNECTED, V2rayController.getConnectionState());
    }

    @Test
    public void choosingServerWithoutFlagShowsItsName() throws Exception {
        MainActivity activity = TestApp.start();
        // Index 2 is United States; its flag URL is removed before the list is opened.
        AppConfigs.FREE_SERVERS_LIST.getJSONObject(2).remove("vpn_server_flag");
        openServers(activity).getChildAt(2).performClick();
        TestApp.waitFor(() -> TestApp.shown(activity, HomeFragment.FRAGMENT_NAME) != null);
        // Without a flag URL, Home still gets the server's title.
        assertEquals("United States", text(TestApp.shown(activity, HomeFragment.FRAGMENT_NAME), R.id.fh_tv_server_name));
    }
}
