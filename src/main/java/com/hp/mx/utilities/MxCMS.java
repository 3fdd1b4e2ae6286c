/*
 * Answers questions about this server from os.name and its database URL.
 */
package com.hp.mx.utilities;

import com.hp.mx.database.DatabaseManager;

/**
 * Facts about this server: its operating system and its database.
 */
public class MxCMS {
	private static final String OS = System.getProperty("os.name");

	public static boolean isWindows() {
		return OS.startsWith("Windows");
	}

	public static boolean isHPUX() {
		return OS.equals("HP-UX");
	}

	public static boolean isLinux() {
		return OS.equals("Linux");
	}

	/**
	 * Reloads database.props on each call; the default PostgreSQL URL gives false.
	 */
	public static boolean isMsSQL() {
		return DatabaseManager.getDefaultDatabase().getUrl().startsWith("jdbc:sqlserver:");
	}
}
