package com.brivoro.KpopSongRedVelvet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: some interface other than loopback is up.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * Only interface state is read and nothing is sent. An interface that is up counts even with
     * no route out.
     */
    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: not connected
        }
        return false;
    }
}
