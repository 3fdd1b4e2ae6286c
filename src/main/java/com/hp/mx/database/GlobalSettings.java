package com.hp.mx.database;

import com.hp.mx.utilities.MxPathProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's global settings, read from globalsettings.props in the CONFIG folder at each call,
 * so a change to the file applies to the next lookup.
 */
public class GlobalSettings {

	public static String getProperty(String key, String defaultValue) {
		return load("globalsettings.props").getProperty(key, defaultValue);
	}

	public static int getPropertyAsInt(String key, int defaultValue) {
		String value = getProperty(key, null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * A settings file of the CONFIG folder; empty when the file is missing or unreadable.
	 */
	static Properties load(String fileName) {
		Properties props = new Properties();
		File file = new File(MxPathProperty.getExpandedPath("CONFIG"), fileName);
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			// no settings: every key takes its default
		}
		return props;
	}
}
