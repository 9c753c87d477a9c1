package dev.dev7.dvpn.network;

/**
 * Both methods are called on the UI thread.
 */
public interface HTTPRequestListener {
    void onSuccess(String response);

    void onFailed(String error);
}
