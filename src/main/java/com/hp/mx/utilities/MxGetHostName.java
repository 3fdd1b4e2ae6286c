package com.hp.mx.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class MxGetHostName {

	/**
	 * This server's host name, "localhost" when it cannot be found.
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
