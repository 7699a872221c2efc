package lanvivan.sn2.com.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lanvivan.comweb.com.utility.SJcLogger;

/**
 * Reads the settings file, a plain properties file whose path the system property "comweb.env"
 * gives. The file is read on each call, so a changed setting applies to the next request.
 */
public class SJcEnvUty {

	public static final String ENV_FILE = "comweb.env";

	public static String getProperty(String key, String defaultValue) {
		Properties props = new Properties();
		String path = System.getProperty(ENV_FILE);
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				props.load(in);
			} catch (IOException ex) {
				// an unreadable file leaves every default in force
				new SJcLogger().warn("ComWeb", "SJcEnvUty", "getProperty", "Settings not read: " + ex);
			}
		}
		return props.getProperty(key, defaultValue);
	}

	/**
	 * The default also applies when the setting is not a number.
	 */
	public static int getProperty2int(String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
}
