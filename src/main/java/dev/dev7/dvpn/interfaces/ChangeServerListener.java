/*
 * Declares one callback, onChangedServer, taking no arguments and returning nothing.
 */
package dev.dev7.dvpn.interfaces;

public interface ChangeServerListener {
    void onChangedServer();
}
