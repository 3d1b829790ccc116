/*
 * Reports whether any interface that is up is not loopback. It checks interface state, not
 * reachability. A SocketException or a null interface list counts as not connected.
 */
package com.mimenia.maherz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {
	// Whether any network interface other than loopback is up.
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException ignored) { }
		return false;
	}
}
