/*
 * Two static network helpers: a MAC address format check and a list of this host's site-local
 * interface addresses.
 */
package com.starmicronics.starioextension;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

class NetworkUtils {

    static boolean isMacAddress(String address) {
        // The anchored pattern takes six two-digit hex groups with an optional ':' or '-' after
        // each of the first five. So "00:11:22:33:44:55", "001122334455" and mixed separators all
        // pass.
        Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
        return pattern.matcher(address).find();
    }

    static InetAddress[] getSiteLocalAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration.hasMoreElements()) {
                for (InterfaceAddress interfaceAddress : networkInterfaceEnumeration.nextElement().getInterfaceAddresses()) {
                    if (interfaceAddress.getAddress().isSiteLocalAddress()) {
                        addresses.add(interfaceAddress.getAddress());
                    }
                }
            }

        }
        catch (SocketException e) {
        }

        return addresses.toArray(new InetAddress[addresses.size()]);
    }
}
