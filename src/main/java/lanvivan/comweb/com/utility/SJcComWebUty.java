package lanvivan.comweb.com.utility;

import lanvivan.sn2.com.utility.SJcEnvUty;

public class SJcComWebUty {

	/**
	 * The local port of the Storage Navigator of a DKC, from the setting DKC_<dkcId>_JETTY_PORT.
	 * Null when the DKC has none.
	 */
	public static String getDkcJettyPort(String dkcId) {
		return SJcEnvUty.getProperty("DKC_" + dkcId + "_JETTY_PORT", null);
	}
}
