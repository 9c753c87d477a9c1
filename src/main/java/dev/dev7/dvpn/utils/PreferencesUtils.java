/*
 * Wraps the "app_preferences" file in static methods. init keeps the file and loads the
 * auto-select flag into ServersUtils, with true as the default. Setters use apply, so reads see
 * new values at once and the disk write follows later.
 */
package dev.dev7.dvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * init must run before the other methods; MainActivity calls it first.
 */
public final class PreferencesUtils {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = preferences.getBoolean("auto_select_server", true);
    }

    public static void saveServer(JSONObject server) {
        preferences.edit().putString("selected_server_id", server.optString("vpn_server_id")).apply();
    }

    public static String getSavedServerId() {
        // Returns null when no server was ever saved; MainActivity then keeps the first server.
        return preferences.getString("selected_server_id", null);
    }

    public static void setAutoSelectServer(boolean autoSelect) {
        ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = autoSelect;
        preferences.edit().putBoolean("auto_select_server", autoSelect).apply();
    }

    /**
     * True the first time only; the review prompt is asked once.
     */
    public static boolean shouldAskReview() {
        boolean ask = preferences.getBoolean("ask_review", true);
        // The flag is cleared on every call, before the answer is returned, so only the first call
        // ever yields true.
        preferences.edit().putBoolean("ask_review", false).apply();
        return ask;
    }
}
