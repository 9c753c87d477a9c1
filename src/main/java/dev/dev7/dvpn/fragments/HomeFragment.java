/*
 * Runs the home screen of a V2Ray-based VPN client: it drives the connect and disconnect cycle,
 * shows the selected server and live traffic, and opens the other screens. A tap on a connect
 * control goes through prepareConnection, which checks the network and asks for VPN consent, and
 * then startConnection, which passes the decoded server config and the blocked app list to
 * V2rayController. Progress comes back as "CONNECTION_INFO" broadcasts; the receiver updates the
 * traffic views and maps each reported state onto setFragmentState, and a CONNECTED state starts
 * testConnection, which may switch servers and retry before loadAfterConnectAds shows the
 * connected look. The static fields VPN_CONNECTION_STATE and LAST_VPN_CONNECTION_STATE are shared
 * by every path, and instance flags stop the test, the ads and the one-time feedback from running
 * twice for one connection.
 */
package dev.dev7.dvpn.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.ads.admob.AdmobInterstitialAds;
import dev.dev7.dvpn.ads.admob.AdmobNativeAds;
import dev.dev7.dvpn.dialogs.DisconnectDialog;
import dev.dev7.dvpn.dialogs.GoogleReviewDialog;
import dev.dev7.dvpn.dialogs.UpdateDialog;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.network.HttpRequestWrapper;
import dev.dev7.dvpn.network.NetworkUtils;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.BlockedAppsUtils;
import dev.dev7.dvpn.utils.CryptoUtils;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.Map;

/**
 * The host activity must implement ChangeFragmentListener, because initVariables casts
 * requireActivity() to it and would throw a ClassCastException otherwise.
 */
public class HomeFragment extends Fragment {

    public static final String FRAGMENT_NAME = "HomeFragment";

    /**
     * Root view inflated in onCreateView; every findViewById call goes through it, so it must be
     * set before initVariables or setFragmentState run.
     */
    private View HomeFragmentView;
    private ImageView ivConnection;
    private TextView textConnection;
    private TextView textConnecting;
    private TextView textConnected;
    private TextView textOffline;
    private ImageView btConnectLine;
    private ImageView backConnect;
    private ImageView ivServerImage;
    private View ivServerImageCard;
    private ImageView ConnectingProgress;
    private TextView tvConnectionState;
    private TextView tvDownload;
    private TextView tvUpload;
    private ImageView btnConnect;
    private ImageView ivProcessLeft;
    private ImageView ivProcessRight;
    private TextView tvServerName;
    private TextView tvConnectionStatus;
    private ImageView ivServerFlag;
    private TextView tvConnectionDuration;
    public static DrawerLayout drawer;
    /**
     * One animation instance is shared by every state: setAnimation attaches it to rotate_view and
     * clearAnimation detaches it, so each state change reuses the same spinner rather than
     * building a new one.
     */
    private RotateAnimation rotateAnimation;
    private ImageView rotate_view;
    /**
     * Kept as a field so a later view creation can unregister the old receiver before registering
     * a new one, and so onDestroy can unregister it.
     */
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * The three state codes are plain ints, compared with == in the click handlers and switched on
     * in setFragmentState.
     */
    public static final int VPN_DISCONNECTED = 100;
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;
    /**
     * The state that was last drawn. One-time effects (the "secure" toast, the vibration, the flag
     * reset, the spinner start) fire only when the new state differs from it. It is static, so it
     * outlives a re-created fragment.
     */
    public static int LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * The current state. setFragmentState writes it on the caller's thread before the redraw is
     * posted, so click handlers see the new state at once.
     */
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    private ChangeFragmentListener changeFragmentListener;

    /**
     * Set when the user cancels a connection that is still in progress. The receiver, the delay
     * test callback and the after-connect ad callbacks all check it, so a late CONNECTED report
     * cannot bring back the connected look. A new connect tap clears it.
     */
    private boolean isStopConnectionRequested = false;

    private AdmobNativeAds homeNativeAd;
    /**
     * Created by loadAfterConnectAds and destroyed by stopConnection.
     */
    private AdmobNativeAds disconnectNativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        // Runs before the window changes below; it binds views, syncs the UI to the running
        // connection and registers the broadcast receiver.
        initVariables();

        //implement the custom Main theme once user navigate to home page.
        Window window = requireActivity().getWindow();
        // The window must draw system bar backgrounds and must not keep a translucent status bar,
        // or setStatusBarColor has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.blackberry_red_light));

        return HomeFragmentView;
    }

    /**
     * The order matters. The views are bound first, because setFragmentState runs at once when
     * called on the UI thread and touches them. The UI is then synced to the controller's current
     * state before the listeners and the receiver are wired.
     */
    private void initVariables(){
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        ivConnection = HomeFragmentView.findViewById(R.id.fh_iv_connection);
        textConnection = HomeFragmentView.findViewById(R.id.color_text_connecting);
        textConnecting=HomeFragmentView.findViewById(R.id.color_text_connecting_dat);
        textOffline = HomeFragmentView.findViewById(R.id.color_text_offline);
        textConnected = HomeFragmentView.findViewById(R.id.color_text_connected);
        btConnectLine = HomeFragmentView.findViewById(R.id.btn_connect_line);
        backConnect = HomeFragmentView.findViewById(R.id.btn_connect);
        ivServerImageCard = HomeFragmentView.findViewById(R.id.fc_iv_server_icon_card);
        ivServerImage = HomeFragmentView.findViewById(R.id.fc_iv_server_icon);
        ConnectingProgress = HomeFragmentView.findViewById(R.id.bg_btn_connecting_progress);
        tvConnectionState = HomeFragmentView.findViewById(R.id.fc_tv_connection_status);
        rotate_view = HomeFragmentView.findViewById(R.id.dp_iv_process);
        tvDownload = HomeFragmentView.findViewById(R.id.fc_tv_download);
        tvUpload = HomeFragmentView.findViewById(R.id.fc_tv_upload);
        btnConnect = HomeFragmentView.findViewById(R.id.btn_connect_nav_bar);
        tvConnectionDuration = HomeFragmentView.findViewById(R.id.fh_tv_connection_duration);
        tvServerName =HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        tvConnectionStatus=HomeFragmentView.findViewById(R.id.tv_connection_toggle);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);
        ivProcessLeft = HomeFragmentView.findViewById(R.id.iv_process_left);
        ivProcessRight = HomeFragmentView.findViewById(R.id.iv_process_right);

        // Turns from 0 to -358 degrees, which is counter-clockwise, around the view's own centre
        // (both pivots at 0.5 of its size). Each pass takes 900 ms, repeats without end, and the
        // linear interpolator keeps the speed constant.
        rotateAnimation = new RotateAnimation(0, -358, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(900);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Matches the controller's state by its string form. Any value other than these three
        // leaves the layout as it was inflated.
        switch (V2rayController.getConnectionState().toString()) {
            case "V2RAY_CONNECTED":
                // Marking the test and the ad as done means that when a CONNECTED broadcast
                // arrives for a connection made earlier, it goes through testConnection and
                // loadAfterConnectAds straight to the connected look, with no new test and no new
                // interstitial.
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                // Setting the last state before the redraw stops the toast and the vibration from
                // firing for a connection that already existed.
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
        }

        // Connected leads to the ad, then disconnect confirmation. Connecting leads to a cancel
        // confirmation. Disconnected clears any pending stop and connects.
        ivConnection.setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED)
                loadBeforeDisconnectAds();
            else if (VPN_CONNECTION_STATE == VPN_CONNECTING)
                new DisconnectDialog(requireActivity(), () -> {
                    // The flag is set before stopping, so any CONNECTED broadcast, delay result or
                    // ad callback that arrives afterwards for this attempt is dropped or torn
                    // down.
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            else {
                // Cleared so that the broadcasts of the new attempt are honoured.
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        // Same three-way logic as ivConnection's handler; change both together.
        btnConnect.setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED)
                loadBeforeDisconnectAds();
            else if (VPN_CONNECTION_STATE == VPN_CONNECTING)
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            else {
                isStopConnectionRequested = false;
                prepareConnection();
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener(view -> {
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Sends plain text made of the app name and UpdateDialog.UPDATE_LINK to whatever
                // app the user picks.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            } catch (Exception e) {
                // Any failure, including no app to handle the intent, is shown through
                // NetworkUtils.showToastError and not thrown.
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener(view -> {
            try {
                // Uses the market scheme. When no store app can handle it, the exception is caught
                // and shown as a toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The URL comes from the remote app config. A missing key or a missing browser
                // ends in the same catch and toast.
                browserIntent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(browserIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        // The last argument to changeFragment is false for every navigation in this class.
        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new AboutUsFragment(), "AboutUsFragment", false));
        HomeFragmentView.findViewById(R.id.fh_ll_speed_up).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SpeedUpFragment(), "SpeedUpFragment", false));
        HomeFragmentView.findViewById(R.id.cnl_ll_setting).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SettingsFragment(), "SettingsFragment", false));
        // While connected, the server list opens only after a "main_open_servers_list"
        // interstitial has closed or failed to load. In any other state it opens at once.
        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(view -> {
            if(VPN_CONNECTION_STATE==VPN_CONNECTED) {
                rotate_view.setAnimation(rotateAnimation);
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd) {
                        rotate_view.setAnimation(rotateAnimation);
                        if (isLoaded)
                            interstitialAd.show(requireActivity());
                        else
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        rotate_view.setAnimation(rotateAnimation);
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });
            }else{
                changeFragmentListener.changeFragment( HomeFragment.this, new ServersFragment(), "ServersFragment", false);
            }
        });

        // Fills in the name and flag of ServersUtils.SELECTED_SERVER, so the card is correct
        // before the first resume.
        updateServerInfo();

        // Registered statically on ServersFragment, so the latest view creation owns it. After a
        // server change the card is refreshed; if a connection exists or is in progress, it is
        // stopped and the disconnected look is drawn after 200 ms without waiting for the
        // broadcast.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    // new Handler() binds to the calling thread's Looper. If the constructor or
                    // the post throws, the error is ignored and the UI waits for the DISCONNECTED
                    // broadcast.
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception ignored) {
                }
            }
        });

        // Starts the spinner whatever the state is; the CONNECTED and DISCONNECTED branches of
        // setFragmentState clear it again.
        rotate_view.setAnimation(rotateAnimation);

    // Built on every view creation with the current context and activity.
    new GoogleReviewDialog(requireContext(),requireActivity());
        //track the connection status changes; a receiver from an earlier view is replaced.
        if (mainBroadcastReceiver != null)
            requireActivity().unregisterReceiver(mainBroadcastReceiver);
        // Reads the strings DURATION, UPLOAD_SPEED and DOWNLOAD_SPEED and the serializable STATE
        // from each broadcast. A broadcast with no extras or no STATE throws inside the try, and
        // the rest of that update is dropped.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The three texts are shown as they arrive, before the state is looked at, so
                    // they update on every broadcast in every state.
                    tvConnectionDuration.setText(intent.getExtras().getString("DURATION"));
                    tvUpload.setText(intent.getExtras().getString("UPLOAD_SPEED"));
                    tvDownload.setText(intent.getExtras().getString("DOWNLOAD_SPEED"));
                    //setting the proper UI based on the transfer data.
                    //download
                    if ("0.0 B/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_process_right_0);
                    }if ("0.40 B/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_50);
                    }if ("0.40 KB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_100);
                    }if ("0.60 KB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_150);
                    }if ("0.80 KB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_200);
                    }if ("1 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_250);
                    }if ("1.20 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_300);
                    }if ("1.50 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_350);
                    }if ("1.60 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_400);
                    }if ("1.80 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_450);
                    } if ("2 MB/s".equals(intent.getExtras().getString("DOWNLOAD_SPEED"))) {
                        ivProcessLeft.setImageResource(R.drawable.bg_btn_connect_procress_lifte_500);
                    }
                    //upload
                    if ("0.0 B/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_process_left_0);
                    } if ("0.20 B/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_30);
                    }  if ("0.30 KB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_50);
                    } if ("0.50 KB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_70);
                    } if ("0.60 KB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_100);
                    } if ("0.80 KB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_130);
                    } if ("1 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_160);
                    } if ("1.20 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_200);
                    } if ("1.40 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_230);
                    } if ("1.50 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_250);
                    } if ("1.80 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_280);
                    } if ("2 MB/s".equals(intent.getExtras().getString("UPLOAD_SPEED"))) {
                        ivProcessRight.setImageResource(R.drawable.bg_btn_connect_procress_rithe_300);
                    }
                    //check the connection status.
                    switch (intent.getExtras().getSerializable("STATE").toString()) {
                        case "V2RAY_CONNECTING":
                            // While a cancel is pending, CONNECTING reports are ignored so the
                            // screen does not switch back to the connecting look.
                            if (isStopConnectionRequested)
                                return;
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            break;
                        case "V2RAY_CONNECTED":
                            // A CONNECTED report that arrives after the user cancelled is torn
                            // down instead of being shown.
                            if (isStopConnectionRequested)
                                stopConnection();
                            else
                                new Thread(() -> testConnection()).start();
                            break;
                        case "V2RAY_DISCONNECTED":
                            setFragmentState(VPN_DISCONNECTED, "Not Connected");
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        };
        // RECEIVER_NOT_EXPORTED delivers only broadcasts sent from inside this app. The receiver
        // is registered on the activity, so it keeps running until it is unregistered, not only
        // while the view exists.
        ContextCompat.registerReceiver(requireActivity(), mainBroadcastReceiver, new IntentFilter("CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the started state. When consent is granted the connection is not
     * started; the user must tap again.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
        } else {
            Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Permission Error");
        }
    });

    /**
     * Draws the connecting look first, then stops any existing session, so a retry after
     * changeServerAndReconnect starts from a clean state.
     */
    private void prepareConnection() {
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        stopConnection();

        if (NetworkUtils.isNetworkConnected(requireContext())) {
            // VpnService.prepare returns an intent when the user still has to grant VPN consent,
            // and null when consent is already held, in which case the connection starts at once.
            Intent vpnIntent = VpnService.prepare(requireContext());
            if (vpnIntent != null)
                activityResultLauncher.launch(vpnIntent);
            else
                startConnection();
        } else {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
        }
    }

    /**
     * Builds the per-app exclusion list and the server config, then hands both to the V2Ray
     * controller. The outcome arrives later as broadcasts, not as a return value.
     */
    private void startConnection() {
        try {
            SharedPreferences prefs =requireContext(). getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> blockedApps = new ArrayList<>();
            try {
                Map<String, ?> blockedAppsMap = prefs.getAll();
                // The local preferences must hold entries under the keys "0" to "n-1", where n is
                // the number of entries. For example, three saved apps under "0", "1" and "2" are
                // read in index order.
                for (int i = 0; i < blockedAppsMap.size(); i++) {
                    blockedApps.add(String.valueOf(blockedAppsMap.get(String.valueOf(i))));
                }
                // Remote entries come after the local ones. Any failure while building the list is
                // only logged, and the connection goes ahead with what was collected so far.
                blockedApps.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }

            // The server config is stored Base64-encoded in the selected server's JSON. A missing
            // key throws, and the catch below reports it and returns to disconnected.
            String serverConfig = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));

            //starting v2ray connection.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), serverConfig, blockedApps);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Not Connected");
        }
    }

    private void stopConnection() {
        //stopping v2ray connection.
        V2rayController.StopV2ray(requireContext().getApplicationContext());
        // The preloaded disconnect native ad, and the copy handed to DisconnectDialog, are
        // released on every stop. The dialog's copy is released only when this fragment created an
        // ad.
        if(disconnectNativeAd!=null) {
            disconnectNativeAd.destroy();
            if(DisconnectDialog.disconnectNativeAds!=null)
                DisconnectDialog.disconnectNativeAds.destroy();
        }
    }

    /**
     * Refreshes the server card each time the screen returns, so a selection made on another
     * screen is shown.
     */
    @Override
    public void onResume() {
        updateServerInfo();
        super.onResume();
    }

    /**
     * True while a delay query is pending. testConnection returns at once while it is set.
     */
    private boolean isConnectionUnderTest = false;
    /**
     * True once a delay test has ended for the current connection, so later CONNECTED broadcasts
     * go straight to the ad step. setFragmentState clears it on the change to DISCONNECTED.
     */
    private boolean isConnectionTestFinished = false;

    /*testing current selected connected server connection delay.
     * if connection delay 'or server' is an dead the it will will change the server and
     * reconnect...*/
    private void testConnection() {
        try {
            // With auto-selection off, no test is run and the ad step runs on the UI thread.
            if(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                if (isConnectionUnderTest)
                    return;

                if(!isConnectionTestFinished) {

                    isConnectionUnderTest = true;
                    // The connecting look stays on screen while the delay is measured, so the user
                    // does not see "Connected!" before the result.
                    setFragmentState(VPN_CONNECTING, "Testing Connection...");
                    V2rayController.getConnectedV2rayServerDelay(requireContext(), delay -> {

                        // A cancel made during the test marks the test as finished without
                        // switching servers or showing ads.
                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            return;
                        }

                        // A result that contains "-1" counts as a failed server. For example, "-1"
                        // stops the session and moves to another server, while "180" goes on to
                        // the ad step. A null result also goes on to the ad step.
                        if (delay != null && delay.contains("-1")) {
                            stopConnection();
                            changeServerAndReconnect();
                        } else
                            loadAfterConnectAds();

                        // Both flags are updated after either outcome, so the next CONNECTED
                        // broadcast does not start a second test.
                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;
                    });

                }else
                    loadAfterConnectAds();

            }else
                requireActivity().runOnUiThread(this::loadAfterConnectAds);

        } catch (Exception e) {
            // Any exception while starting the test is reported on the UI thread, and the session
            // is stopped.
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                stopConnection();
            });
        }
    }


    /**
     * Moves ServersUtils to another server, refreshes the card at once and again after 200 ms,
     * then reconnects after 1200 ms through prepareConnection. The Handlers use the calling
     * thread's Looper; if creating them throws, the session is stopped and an error toast is
     * shown.
     */
    private void changeServerAndReconnect() {
        try {
            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception ignored) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The logo placeholder is set first, so the old flag does not stay on screen while the new one
     * loads. A missing selection or key ends in the catch and leaves the card as it was last set.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            ivServerFlag.setImageResource(R.drawable.ic_logo_effected);
            ivServerImage.setImageResource(R.drawable.ic_logo_effected);
            // The same flag URL is loaded into both the small flag view and the larger server
            // image.
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerImage);
        } catch (Exception ignored) {
        }
    }

    /**
     * True from the start of the after-connect ad flow until the interstitial has closed or failed
     * to load. It stops a second flow from starting meanwhile.
     */
    private boolean isAfterConnectAdsOnRun = false;
    /**
     * True once the after-connect flow has ended for the current connection, so later calls draw
     * the connected look directly. It is cleared on the change to DISCONNECTED.
     */
    private boolean isAfterConnectAdsLoaded = false;

    /**
     * The state field is written on the caller's thread, and the redraw goes through
     * runOnUiThread, which runs at once on the UI thread and is posted from any other thread. When
     * the fragment is detached, requireActivity throws and the catch turns the call into a no-op.
     */
    private void setFragmentState(int vpnState, String message) {
        VPN_CONNECTION_STATE = vpnState;
        try {
            requireActivity().runOnUiThread(() -> {

                switch (vpnState) {
                    // Arrow cases do not fall through, so each state redraws only its own set of
                    // views.
                    case VPN_CONNECTED -> {

                        // Stops the spinner and grays out the offline and connecting labels, so
                        // only the connected label is highlighted.
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                            rotate_view.clearAnimation();
                        }
                        textOffline.setTextColor(getResources().getColor(R.color.gray));
                        textConnecting.setTextColor(getResources().getColor(R.color.gray));
                        textConnection.setTextColor(getResources().getColor(R.color.gray));
                        textConnection.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        textConnecting.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                        textConnecting.setShadowLayer(5,1,1,getResources().getColor(R.color.gray));
                        textConnection.setShadowLayer(5,1,1,getResources().getColor(R.color.gray));
                        textConnected.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                        textConnected.setShadowLayer(5,2,2,Color.MAGENTA);
                        textConnected.setTextColor(getResources().getColor(R.color.white));
                        ivConnection.setImageResource(R.drawable.bg_btn_connected);
                        btConnectLine.setImageResource(R.drawable.bg_btn_connected_line);
                        backConnect.setImageResource(R.drawable.bg_btn_connectedd);
                        btnConnect.setImageResource(R.drawable.ic_btn_icon_connected);
                        ConnectingProgress.setVisibility(View.VISIBLE);
                        tvConnectionState.setText("Connected!");
                        ivServerImageCard.setVisibility(View.VISIBLE);
                        tvConnectionState.setTextColor(getResources().getColor(R.color.light_blue));
                        ConnectingProgress.setImageResource(R.drawable.bg_btn_connected_progress_bar);
                        tvConnectionStatus.setVisibility(View.GONE);
                        rotate_view.setVisibility(View.GONE);
                        ivProcessLeft.setVisibility(View.VISIBLE);
                        ivProcessRight.setVisibility(View.VISIBLE);
                        HomeFragmentView.findViewById(R.id.tv_upload_text).setVisibility(View.VISIBLE);
                        HomeFragmentView.findViewById(R.id.tv_download_text).setVisibility(View.VISIBLE);
                        tvConnectionDuration.setVisibility(View.VISIBLE);
                        tvUpload.setVisibility(View.VISIBLE);
                        tvDownload.setVisibility(View.VISIBLE);

                        // The toast and the vibration fire only on the change into CONNECTED, not
                        // on every broadcast that reports connected.
                        if(LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE=VPN_CONNECTED;
                            Toast.makeText(requireContext() ,"Connection is Secure!", Toast.LENGTH_LONG).show();
                            vibrate();
                        }
                    }
                    // The spinner is attached on the change into CONNECTING and again further
                    // down. The traffic views are hidden until the connected state is drawn.
                    case VPN_CONNECTING -> {
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                            rotate_view.setAnimation(rotateAnimation);
                        }
                        HomeFragmentView.findViewById(R.id.fh_sv_binary).setBackgroundColor(Color.TRANSPARENT);
                        textOffline.setTextColor(getResources().getColor(R.color.gray));
                        textConnected.setTextColor(getResources().getColor(R.color.gray));
                        textConnecting.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                        textConnecting.setShadowLayer(5,2,2,Color.RED);
                        textConnecting.setTextColor(getResources().getColor(R.color.white));
                        textConnection.setTextColor(getResources().getColor(R.color.white));
                        textConnection.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        textConnection.setShadowLayer(5,2,2,Color.RED);
                        ivConnection.setImageResource(R.drawable.bg_btn_connectingg );
                        btConnectLine.setImageResource(R.drawable.bg_btn_connecting_lin);
                        backConnect.setImageResource(R.drawable.bg_btn_connecting);
                        ConnectingProgress.setImageResource(R.drawable.bg_btn_connecting_progress_bar);
                        btnConnect.setImageResource(R.drawable.ic_btn_icon_connecting);
                        tvConnectionState.setText("Connecting");
                        tvConnectionState.setTextColor(getResources().getColor(R.color.east_bay_gray));
                        tvConnectionStatus.setVisibility(View.VISIBLE);
                        ConnectingProgress.setVisibility(View.VISIBLE);
                        rotate_view.setVisibility(View.VISIBLE);
                        rotate_view.setAnimation(rotateAnimation);
                        ivServerImageCard.setVisibility(View.GONE);
                        ivProcessLeft.setVisibility(View.GONE);
                        ivProcessRight.setVisibility(View.GONE);
                        tvConnectionStatus.setText("Please wait");
                        tvConnectionStatus.setTextColor(getResources().getColor(R.color.blackberry));
                        tvConnectionDuration.setVisibility(View.GONE);
                        tvUpload.setVisibility(View.GONE);
                        tvDownload.setVisibility(View.GONE);
                        HomeFragmentView.findViewById(R.id.tv_upload_text).setVisibility(View.GONE);
                        HomeFragmentView.findViewById(R.id.tv_download_text).setVisibility(View.GONE);
                    }
                    case VPN_DISCONNECTED -> {

                        // A change into DISCONNECTED resets both per-connection flags, so the next
                        // connection runs the delay test and the after-connect ad again.
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            isAfterConnectAdsLoaded = false;
                            isConnectionTestFinished = false;
                        }

                        if (rotateAnimation != null)
                            rotate_view.clearAnimation();
                        HomeFragmentView.findViewById(R.id.fh_sv_binary).setBackgroundColor(Color.TRANSPARENT);
                        textConnecting.setTextColor(getResources().getColor(R.color.gray));
                        textConnection.setTextColor(getResources().getColor(R.color.gray));
                        textConnected.setTextColor(getResources().getColor(R.color.gray));
                        textConnection.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        textConnecting.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                        textConnected.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
                        textConnecting.setShadowLayer(5,1,1,getResources().getColor(R.color.gray));
                        textConnected.setShadowLayer(5,1,1,getResources().getColor(R.color.gray));
                        textConnection.setShadowLayer(5,1,1,getResources().getColor(R.color.gray));
                        textOffline.setTextColor(getResources().getColor(R.color.white));
                        ivConnection.setImageResource(R.drawable.bg_btn_connect);
                        btConnectLine.setImageResource(R.drawable.bg_btn_connect_line);
                        backConnect.setImageResource(R.drawable.bg_btn_connectt);
                        btnConnect.setImageResource(R.drawable.ic_btn_icon_connect);
                        tvConnectionState.setText("Tap To Connect");
                        tvConnectionState.setTextColor(getResources().getColor(R.color.east_bay_gray));
                        tvConnectionStatus.setVisibility(View.VISIBLE);
                        tvConnectionStatus.setTextColor(getResources().getColor(R.color.east_bay_gray));
                        tvConnectionStatus.setText("Tap To Connect");
                        ConnectingProgress.setVisibility(View.GONE);
                        ivServerImageCard.setVisibility(View.GONE);
                        rotate_view.setVisibility(View.GONE);
                        ivProcessLeft.setVisibility(View.GONE);
                        ivProcessRight.setVisibility(View.GONE);
                        tvConnectionDuration.setVisibility(View.GONE);
                        tvUpload.setVisibility(View.GONE);
                        tvDownload.setVisibility(View.GONE);
                        HomeFragmentView.findViewById(R.id.tv_upload_text).setVisibility(View.GONE);
                        HomeFragmentView.findViewById(R.id.tv_download_text).setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * The connected UI appears only after the interstitial closes or fails to load, and not at all
     * if the user cancelled meanwhile. Until then the screen stays in its connecting look.
     * isAfterConnectAdsOnRun blocks a second ad flow while one is pending.
     */
    private void loadAfterConnectAds() {
        // Once the ad flow has ended for this connection, later CONNECTED broadcasts redraw the
        // connected look directly.
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
            return;
        }

        if (!isAfterConnectAdsOnRun) {
            Log.e("loadAfterConnectAds", "step 1");
            isAfterConnectAdsOnRun = true;

            //disconnect ads in the background.
            rotate_view.setAnimation(rotateAnimation);
            // A native ad for the disconnect dialog is loaded in the background. When it loads, it
            // is stored in DisconnectDialog's static field so the dialog can show it.
            disconnectNativeAd=new AdmobNativeAds(requireActivity(),requireContext(), "disconnect_dialog_native_ads", false, (isLoaded, nativeAd) -> {
                if (isLoaded) {
                    DisconnectDialog.disconnectNativeAds = nativeAd;
                }
            });

            //loading interstitial ads and waiting for result.
            new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoaded(boolean adsLoaded, InterstitialAd interstitialAd) {
                    rotate_view.setAnimation(rotateAnimation);
                    // A shown ad defers the state change to onInterstitialAdShowDone.
                    if (adsLoaded)
                        interstitialAd.show(requireActivity());
                    else {
                        isAfterConnectAdsOnRun = false;
                        if (isStopConnectionRequested)
                            return;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                }

                @Override
                public void onInterstitialAdShowDone() {
                    rotate_view.setAnimation(rotateAnimation);
                    isAfterConnectAdsOnRun = false;
                    if (isStopConnectionRequested)
                        return;
                    isAfterConnectAdsLoaded = true;
                    setFragmentState(VPN_CONNECTED, "Connection Secure");
                }
            });
        }
    }

    /**
     * Before disconnecting, an interstitial is shown when one loads, and then a confirmation
     * dialog. Only the dialog's confirm action calls stopConnection. This path does not set
     * isStopConnectionRequested; the disconnected look comes from the DISCONNECTED broadcast.
     */
    private void loadBeforeDisconnectAds() {
        rotate_view.setAnimation(rotateAnimation);

        //loading interstitial ads and waiting for result.
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean adsLoaded, InterstitialAd interstitialAd) {
                rotate_view.setAnimation(rotateAnimation);
                if (adsLoaded)
                    interstitialAd.show(requireActivity());
                else
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
            }

            @Override
            public void onInterstitialAdShowDone() {
                rotate_view.setAnimation(rotateAnimation);
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });
    }

    /**
     * Unregisters the receiver from the activity, so broadcasts stop reaching views that no longer
     * exist.
     */
    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        if(homeNativeAd!=null) {
            if (disconnectNativeAd != null) {
                disconnectNativeAd.destroy();
                if (DisconnectDialog.disconnectNativeAds != null)
                    DisconnectDialog.disconnectNativeAds.destroy();
            }
        }
        super.onDestroy();
    }

    /**
     * Uses VibrationEffect with the default amplitude on API 26 and above, and the plain duration
     * overload on older versions.
     */
    private void vibrate() {
        Vibrator v = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 200 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(200);
        }
    }
}
