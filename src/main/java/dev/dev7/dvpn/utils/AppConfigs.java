package dev.dev7.dvpn.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filled from the app_data answer when the app starts.
 */
public final class AppConfigs {
    public static JSONObject APP_DATA;
    public static JSONArray FREE_SERVERS_LIST;
}
