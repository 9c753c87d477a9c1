/*
 * Sends requests to the app API. initialize captures a device-info map once. Each request copies
 * that map, adds an "action" key and its own fields, and POSTs the result to MainURL through
 * HttpRequestWrapper. initialize must run first: with DeviceInfo still null, new
 * HashMap<>(DeviceInfo) throws NullPointerException.
 */
package dev.dev7.dvpn.api;

import android.app.Activity;

import dev.dev7.dvpn.network.HTTPRequestListener;
import dev.dev7.dvpn.network.HttpRequestWrapper;
import dev.dev7.dvpn.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public final class ApiMethods {

    /**
     * Shared by every request. It is only read after initialize, and each call copies it before
     * adding fields.
     */
    private static Map<String, String> DeviceInfo;
    // The system property dvpn.api_url points the app at another server, such as a local one.
    private static final String MainURL = System.getProperty("dvpn.api_url", "https://api.vpnservice.example/app/");

    public static void initialize(Activity activity) {
        DeviceInfo = new DeviceUtils(activity).getDeviceInfo();
    }

    public static void getAppData(Activity activity, HTTPRequestListener httpRequestListener) {
        // Copying keeps the per-call "action" entry out of the shared DeviceInfo map.
        Map<String, String> appData = new HashMap<>(DeviceInfo);
        appData.put("action", "app_data");
        HttpRequestWrapper.POSTRequest(activity, MainURL, appData, httpRequestListener);
    }

    /**
     * Each issue flag becomes a string through DeviceUtils.getValueOfBoolean, because the request
     * body is a String-to-String map.
     */
    public static void setUserContact(Activity activity, boolean speedIssue, boolean connectionIssue
            , boolean adsIssue, boolean serversIssue, boolean appIssue, String desc, String contact
            , HTTPRequestListener httpRequestListener) {

        Map<String, String> contactData = new HashMap<>(DeviceInfo);
        contactData.put("action", "contact");
        contactData.put("speed_issue", DeviceUtils.getValueOfBoolean(speedIssue));
        contactData.put("connection_issue", DeviceUtils.getValueOfBoolean(connectionIssue));
        contactData.put("ads_issue", DeviceUtils.getValueOfBoolean(adsIssue));
        contactData.put("servers_issue", DeviceUtils.getValueOfBoolean(serversIssue));
        contactData.put("application_issue", DeviceUtils.getValueOfBoolean(appIssue));
        contactData.put("description", desc);
        // The free-form contact value is sent under the "email" key.
        contactData.put("email", contact);
        HttpRequestWrapper.POSTRequest(activity, MainURL, contactData, httpRequestListener);
    }

}
