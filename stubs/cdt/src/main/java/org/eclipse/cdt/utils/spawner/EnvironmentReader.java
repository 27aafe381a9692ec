/*
 * Stand-in for CDT's environment reader: the environment of the running IDE.
 */
package org.eclipse.cdt.utils.spawner;

import java.util.Properties;

public class EnvironmentReader {

	/** A fresh copy of the environment variables, which the caller may change. */
	public static Properties getEnvVars() {
		Properties props = new Properties();
		props.putAll(System.getenv());
		return props;
	}
}
