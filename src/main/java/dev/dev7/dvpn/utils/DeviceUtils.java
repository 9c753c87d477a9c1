/*
 * Builds a new map of device facts on each call and turns booleans into the "1"/"0" strings that
 * form fields carry.
 */
package dev.dev7.dvpn.utils;

import android.app.Activity;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's facts that go with every API request.
 */
public class DeviceUtils {

    private final Activity activity;

    public DeviceUtils(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> getDeviceInfo() {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("package_name", activity.getPackageName());
        deviceInfo.put("device_brand", Build.BRAND);
        deviceInfo.put("device_model", Build.MODEL);
        // This is the SDK level as a number, such as "34", not the release name.
        deviceInfo.put("android_version", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("language", Locale.getDefault().getLanguage());
        return deviceInfo;
    }

    public static String getValueOfBoolean(boolean value) {
        // For example, true becomes "1" and false becomes "0".
        return value ? "1" : "0";
    }
}
