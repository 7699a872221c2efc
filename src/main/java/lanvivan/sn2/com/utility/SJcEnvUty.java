package lanvivan.sn2.com.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lanvivan.comweb.com.utility.SJcLogger;

/**
 * Reads the settings file, a plain properties file whose path the system property "comweb.env"
 * gives. The file is read again when it changes, so a changed setting applies to the next request.
 */
public class SJcEnvUty {

	public static final String ENV_FILE = "comweb.env";

	private static Properties props = new Properties();
	private static String loadedPath;
	private static long loadedTime;

	public static String getProperty(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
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

	private static synchronized Properties load() {
		String path = System.getProperty(ENV_FILE);
		if (path == null) {
			return new Properties();
		}
		long time = new File(path).lastModified();
		if (!path.equals(loadedPath) || time != loadedTime) {
			Properties loaded = new Properties();
			try (InputStream in = new FileInputStream(path)) {
				loaded.load(in);
			} catch (IOException ex) {
				// an unreadable file leaves every default in force
				new SJcLogger().warn("ComWeb", "SJcEnvUty", "getProperty", "Settings not read: " + ex);
			}
			props = loaded;
			loadedPath = path;
			loadedTime = time;
		}
		return props;
	}
}
