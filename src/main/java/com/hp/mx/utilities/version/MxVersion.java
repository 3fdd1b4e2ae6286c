/*
 * Holds fixed build identity strings plus a settings table that is filled once, when the class
 * loads, from MxVersion.props in the expanded CONFIG directory. The command-line entry point
 * prints a version line, using loaded settings where they exist and the constants otherwise.
 */
package com.hp.mx.utilities.version;

import com.hp.mx.utilities.MxPathProperty;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class MxVersion {
	public static final String WHAT = "@(#)Hewlett-Packard Development Company, L.P. HP Systems Insight Manager C.05.00.01.00.06 ( 2006-01-05 16:31 )";
	public static final String REVISION = "C.05.00.01.00.06";
	public static final String DISPLAY = "Systems Insight Manager 5.0 with Update 1 - HP-UX";
	public static final String PRODUCT = "HP Systems Insight Manager";
	public static final String DISTRIBUTION = "Hewlett-Packard Development Company, L.P.";
	public static final String TIMESTAMP = "2006-01-05 16:31";
	public static final String OWNER = "buildacct";

	/**
	 * The defaults table is the JVM system properties, so a key absent from the file is then
	 * looked up there.
	 */
	static Properties mxVersionSettings = new Properties(System.getProperties());

	static {
		// A missing or unreadable file leaves only the system-property defaults.
		MxVersion.load();
	}

	public static Properties getSettings() {
		return mxVersionSettings;
	}

	public static String getProperty(String key, String defaultValue) {
		// Defaults are searched too, so null means neither the file nor the system properties has
		// the key.
		String value = mxVersionSettings.getProperty(key);
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}

	private static void load() {
		try {
			File path = MxPathProperty.getExpandedPath("CONFIG");
			File propfile = new File(path, "MxVersion.props");
			try (FileInputStream in = new FileInputStream(propfile)) {
				mxVersionSettings.load(in);
			}
		} catch (Exception e) {
			// ignore missing or corrupted configuration file
		}
	}

	public static void main(String args[]) {
		String externalName = MxVersion.getProperty("SimExternalName",
				MxVersion.PRODUCT);
		String revision = MxVersion.getProperty("SimInternalRevision",
				MxVersion.REVISION);
		String timestamp = MxVersion.getProperty("SimBuildDate",
				MxVersion.TIMESTAMP);
		// "-r" prints only the revision, and "-d" appends the owner as "( stamp:owner )".
		if (args.length > 0 && args[0].equals("-r")) {
			System.out.println(revision);
		} else if (args.length > 0 && args[0].equals("-d")) {
			System.out.println(externalName + " " + revision + " ( "
					+ timestamp + ":" + MxVersion.OWNER + " )");
		} else {
			System.out.println(externalName + " " + revision + " ( "
					+ timestamp + " )");
		}
	}
}
