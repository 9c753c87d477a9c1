/*
 * Shows a centred status text while the app data request runs, then fills static holders from the
 * JSON answer: AppConfigs, BlockedAppsUtils, UpdateDialog.UPDATE_LINK and
 * ServersUtils.SELECTED_SERVER. After that it adds HomeFragment to the content container. A failed
 * request or a parse error turns the text into a tap-to-retry button. Screens change through the
 * ChangeFragmentListener methods, which hide the current fragment and add the new one. The back
 * button pops a pushed screen, or opens ExitDialog when nothing is stacked.
 */
package dev.dev7.dvpn;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import dev.dev7.dvpn.api.ApiMethods;
import dev.dev7.dvpn.dialogs.ExitDialog;
import dev.dev7.dvpn.dialogs.UpdateDialog;
import dev.dev7.dvpn.fragments.HomeFragment;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.network.HTTPRequestListener;
import dev.dev7.dvpn.network.NetworkUtils;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.BlockedAppsUtils;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.dvpn.utils.ServersUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the app data, then shows HomeFragment; every other screen is added on top of it.
 */
public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

    /**
     * This is the only view until HomeFragment is added; it holds the loading or retry text and is
     * hidden once the data parses.
     */
    private TextView tvLoadingStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvLoadingStatus = new TextView(this);
        tvLoadingStatus.setGravity(Gravity.CENTER);
        setContentView(tvLoadingStatus);

        // PreferencesUtils.init must run before loadAppData, because the success path calls
        // getSavedServerId, which reads the preferences set here.
        PreferencesUtils.init(this);
        ApiMethods.initialize(this);
        loadAppData();

        // Back on Home asks before leaving; on any other screen it returns.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // HomeFragment is added without a back-stack entry, so a count of zero means
                // nothing pushed by changeFragment is left to pop.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    backFragment();
                else
                    new ExitDialog(MainActivity.this);
            }
        });
    }

    private void loadAppData() {
        tvLoadingStatus.setText("Loading...");
        // Clearing the retry handler stops taps during a load from starting a second request.
        tvLoadingStatus.setOnClickListener(null);
        ApiMethods.getAppData(this, new HTTPRequestListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A missing key or malformed JSON below throws into the catch, so HomeFragment
                    // is added only after every field has parsed.
                    AppConfigs.APP_DATA = new JSONObject(response);
                    AppConfigs.FREE_SERVERS_LIST = AppConfigs.APP_DATA.getJSONArray("free_servers");
                    JSONArray blockedApps = AppConfigs.APP_DATA.getJSONArray("blocked_apps");
                    // The list is cleared before refilling, so a retry or a second success does
                    // not duplicate entries.
                    BlockedAppsUtils.REMOTE_BLOCKED_APPS.clear();
                    for (int i = 0; i < blockedApps.length(); i++)
                        BlockedAppsUtils.REMOTE_BLOCKED_APPS.add(blockedApps.getString(i));
                    UpdateDialog.UPDATE_LINK = AppConfigs.APP_DATA.getString("update_link");

                    // The saved server if it is still offered, else the first one.
                    ServersUtils.SELECTED_SERVER = AppConfigs.FREE_SERVERS_LIST.getJSONObject(0);
                    // With ids 1, 2, 3 and saved id "2", the loop ends on index 1; with no saved
                    // id (null), equals is false each time and index 0 stays. With duplicate ids
                    // the last match wins, and an empty list has already thrown at
                    // getJSONObject(0).
                    for (int i = 0; i < AppConfigs.FREE_SERVERS_LIST.length(); i++) {
                        if (AppConfigs.FREE_SERVERS_LIST.getJSONObject(i).getString("vpn_server_id").equals(PreferencesUtils.getSavedServerId()))
                            ServersUtils.SELECTED_SERVER = AppConfigs.FREE_SERVERS_LIST.getJSONObject(i);
                    }
                } catch (Exception e) {
                    // The listener's own onFailed runs, so a parse error shows the same toast and
                    // retry text as a failed request.
                    onFailed(e.toString());
                    return;
                }
                // Hiding the status view leaves HomeFragment, added to the same content container,
                // as the visible screen.
                tvLoadingStatus.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new HomeFragment(), HomeFragment.FRAGMENT_NAME).commit();
            }

            @Override
            public void onFailed(String error) {
                NetworkUtils.showToastError(MainActivity.this, "Can`t load the servers. Tap to try again.", error);
                tvLoadingStatus.setText("Tap to try again");
                // Each tap calls loadAppData again, which removes this handler until the next
                // failure.
                tvLoadingStatus.setOnClickListener(view -> loadAppData());
            }
        });
    }

    @Override
    public void changeFragment(Fragment currentFragment, Fragment newFragment, String tag, boolean skipBackStack) {
        // The current screen is hidden, not removed, so its views and state survive; popping
        // reverses the hide and the add together.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .hide(currentFragment).add(android.R.id.content, newFragment, tag);
        // With skipBackStack this transaction cannot be undone by backFragment or by the back
        // button.
        if (!skipBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public void backFragment() {
        // The pop is asynchronous and does nothing on an empty stack.
        getSupportFragmentManager().popBackStack();
    }
}
