package lanvivan.comweb.servlet.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lanvivan.sn2.com.utility.SJcEnvUty;

/**
 * Relays by redirect: once checkProxy has accepted a request, the browser is sent to the URL that
 * getRedirectURL gives for the DKC, instead of the request being proxied.
 */
public abstract class SJsvlRelayLanvivan extends SJsvlRelayCom {

	private static final long serialVersionUID = 1L;

	public abstract String getRedirectURL(HttpServletRequest request, String dkcId);

	@Override
	protected void relay(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendRedirect(getRedirectURL(req, (String) req.getAttribute("COMWEB_DKCID")));
	}

	/**
	 * The HTTPS port of this station, from the setting HTTPS_PORT (default 443).
	 */
	public int getHttpsPortNo() {
		return SJcEnvUty.getProperty2int("HTTPS_PORT", 443);
	}

	/**
	 * A redirect relay proxies nothing, so it has no source URL.
	 */
	@Override
	public String getSourceURL(String dkcId) {
		return null;
	}

	/**
	 * A redirect relay proxies nothing, so it has no proxy URL.
	 */
	@Override
	public String getProxyURL(String port, String attachmentPath) {
		return null;
	}
}
