/*
 * Decides whether the device has a network by walking the Java network interfaces, not by asking
 * Android's connectivity service.
 */
package com.welnovia.djkopidangdutviralremix;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

class NetworkChecker {

    // True when an interface other than loopback is up
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, which leads to
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up means the link is active, not that it reaches the internet. A connected Wi-Fi
                // interface with no route out still gives true.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing interfaces counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
