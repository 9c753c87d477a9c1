package dev.dev7.dvpn.dialogs;

public class UpdateDialog {
    /**
     * Where the app can be downloaded, from the app_data answer's "update_link".
     */
    public static String UPDATE_LINK = "";
}
