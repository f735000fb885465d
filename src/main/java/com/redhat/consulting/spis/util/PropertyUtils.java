package com.redhat.consulting.spis.util;

import java.util.Map;

public class PropertyUtils {

	/**
	 * Resolves key from a JVM system property first, then an environment variable, then the
	 * default argument; returns null if all are absent.
	 */
	public static String getEnvProperty(String key, String... defaulValue) {

		String defaulTo = null;
		// With exactly one default, that value is the fallback; with none or a null array, the
		// fallback stays null.
		if (defaulValue != null && defaulValue.length > 0) {
			if (defaulValue.length > 1) {
				defaulTo = defaulValue.toString();
			} else {
				defaulTo = defaulValue[0];
			}
		}

		// System properties take precedence over environment variables
		String value = System.getProperty(key);
		Map<String, String> envVars = System.getenv();

		value = (value != null) ? value : envVars.get(key);

		return (value != null) ? value : defaulTo;

	}

}
