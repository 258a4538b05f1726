package com.miritix.luckydube;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * The device's connectivity, read from its network interfaces, so that callers need no Context.
 */
final class NetworkState {

    // Interface names that the mobile-data drivers use; downloads wait for another network.
    private static final String[] MOBILE_PREFIXES = { "rmnet", "ccmni", "pdp", "wwan", "v4-rmnet" };

    private NetworkState() {
    }

    /** True when a network interface other than loopback is up and has an address. */
    static boolean isConnected() {
        return findNetwork(false);
    }

    /** Online means connected; there is no check of a remote host. */
    static boolean isOnline() {
        // Gives the same answer as isConnected.
        return isConnected();
    }

    /** True when a network other than mobile data is up, so downloads cost nothing. */
    static boolean isDownloadAllowed() {
        return findNetwork(true);
    }

    private static boolean findNetwork(boolean unmeteredOnly) {
        try {
            // Returns null when the device has no interfaces at all.
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            if (networks == null)
                return false;
            for (NetworkInterface network : Collections.list(networks)) {
                // Any address counts, so an interface with only a link-local address is taken as
                // connected.
                if (network.isUp() && !network.isLoopback() && network.getInetAddresses().hasMoreElements()) {
                    // Mobile data is told apart by the interface name alone.
                    if (!unmeteredOnly || !isMobile(network.getName()))
                        return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces could be listed: not connected.
        }
        return false;
    }

    private static boolean isMobile(String name) {
        // Lowercased with a fixed locale, so the match does not change with the device's language.
        String lower = name.toLowerCase(Locale.US);
        for (String prefix : MOBILE_PREFIXES) {
            // Prefixes match whole families, e.g. "rmnet_data0"; "v4-rmnet0" has to be listed on
            // its own because it does not start with "rmnet".
            if (lower.startsWith(prefix))
                return true;
        }
        return false;
    }
}
