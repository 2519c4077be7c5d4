/*
 * Reads the device's interface addresses through java.net.NetworkInterface and formats them as
 * strings. Each method catches every exception and falls back to an empty string.
 */
package com.draveno.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network addresses, for the reports the app sends. Never throws: AppConfig's static
 * fields are set from it.
 */
public class NetUtil {

    /**
     * The hardware address of the named interface as "aa:bb:..", or an empty string when the
     * interface or its address is missing.
     */
    public static String macAddress(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            // A missing interface and a missing hardware address both end in the same empty-string
            // return.
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                // A colon goes before every byte but the first, so 6 bytes give 17 characters.
                if (text.length() > 0) {
                    text.append(':');
                }
                // %02x prints a byte as two unsigned hex digits: -1 gives "ff" and 10 gives "0a".
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The first non-loopback address of the family (IPv4 when ipv4 is set, else IPv6), or an empty
     * string when there is none.
     */
    public static String ipAddress(boolean ipv4) {
        try {
            // Interfaces and addresses are scanned in the order the system reports them, and the
            // first match wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Comparing the instanceof result with ipv4 picks the family: ipv4 set accepts
                    // only IPv4 addresses, and ipv4 cleared accepts only non-IPv4 addresses.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // No interfaces to read: no address.
        }
        // Reached when no address matches or when listing the interfaces throws.
        return "";
    }
}
