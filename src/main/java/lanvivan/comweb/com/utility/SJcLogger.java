package lanvivan.comweb.com.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes ComWeb's log lines through java.util.logging. The function names the logger; the title
 * and subtitle (class and method) lead the message.
 */
public class SJcLogger {

	public void info(String function, String title, String subtitle, String message) {
		log(Level.INFO, function, title, subtitle, message, null);
	}

	public void warn(String function, String title, String subtitle, String message) {
		log(Level.WARNING, function, title, subtitle, message, null);
	}

	public void error(String function, String title, String subtitle, String message) {
		log(Level.SEVERE, function, title, subtitle, message, null);
	}

	public void error(String function, String title, String subtitle, String message, Throwable thrown) {
		log(Level.SEVERE, function, title, subtitle, message, thrown);
	}

	private void log(Level level, String function, String title, String subtitle, String message, Throwable thrown) {
		Logger.getLogger(function).log(level, "[" + title + "][" + subtitle + "] " + message, thrown);
	}
}
