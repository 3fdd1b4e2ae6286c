package com.hp.mx.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's folders by key, from MxPathProperty.props beside this class. A system property of
 * the same name overrides a key; ${name} in a value is replaced by that key or system property.
 */
public class MxPathProperty {
	private static final Properties paths = new Properties();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	static {
		try (InputStream in = MxPathProperty.class.getResourceAsStream("MxPathProperty.props")) {
			paths.load(in);
		} catch (IOException | NullPointerException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static File getExpandedPath(String key) {
		return new File(expand(key));
	}

	private static String expand(String key) {
		String value = System.getProperty(key, paths.getProperty(key));
		if (value == null)
			throw new MxUndefinedPropertyException(key);
		Matcher m = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(expand(m.group(1))));
		m.appendTail(sb);
		return sb.toString();
	}
}
