/*
 * Stand-in for the AdventNet/Mickey framework's Starter (vendor-private, not available here).
 */
package com.adventnet.mfw;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class Starter {

	public static boolean isPortFree(int port) {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
