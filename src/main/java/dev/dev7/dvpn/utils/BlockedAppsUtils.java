package dev.dev7.dvpn.utils;

import java.util.ArrayList;

public final class BlockedAppsUtils {
    /**
     * Package names from the app_data answer, kept out of the tunnel after the user's own choice.
     */
    public static final ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();
}
