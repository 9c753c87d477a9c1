package dev.dev7.dvpn.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServersUtils {
    public static JSONObject SELECTED_SERVER;
    /**
     * When set, a connected server whose delay test fails is replaced by the next one. Kept in
     * prefs by PreferencesUtils.
     */
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = true;

    /**
     * Selects the server after the current one in FREE_SERVERS_LIST, wrapping to the first, and
     * saves it as a user's choice would be.
     */
    public static void ChangeSelectedServer() throws JSONException {
        int next = 0;
        for (int i = 0; i < AppConfigs.FREE_SERVERS_LIST.length(); i++) {
            if (AppConfigs.FREE_SERVERS_LIST.getJSONObject(i).getString("vpn_server_id").equals(SELECTED_SERVER.getString("vpn_server_id")))
                next = (i + 1) % AppConfigs.FREE_SERVERS_LIST.length();
        }
        SELECTED_SERVER = AppConfigs.FREE_SERVERS_LIST.getJSONObject(next);
        PreferencesUtils.saveServer(SELECTED_SERVER);
    }
}
