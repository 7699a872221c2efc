package lanvivan.comweb.servlet.proxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.proxy.ProxyServlet;

import lanvivan.comweb.com.utility.SJcLogger;
import lanvivan.manage.server.data.ManagedDKCInfo;
import lanvivan.sn2.com.utility.SJcEnvUty;

/**
 * Base of the ComWeb relays. Each request first goes through checkProxy: 200 relays it, -1 means
 * the answer has already been written, and any other code is sent as an error.
 */
public abstract class SJsvlRelayCom extends ProxyServlet {

	private static final long serialVersionUID = 1L;

	protected static final SJcLogger logger = new SJcLogger();

	protected abstract int checkProxy(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public abstract String getPath(HttpServletRequest req);

	public abstract String getEnableDKC(String dkcId);

	public abstract String getSourceURL(String dkcId);

	public abstract String getProxyURL(String port, String attachmentPath);

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		int result = checkProxy(req, resp);
		if (result == HttpServletResponse.SC_OK) {
			relay(req, resp);
		} else if (result != -1) {
			resp.sendError(result);
		}
	}

	/**
	 * Proxies the request to the target that rewriteTarget gives.
	 */
	protected void relay(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		super.service(req, resp);
	}

	@Override
	protected String rewriteTarget(HttpServletRequest req) {
		String port = (String) req.getAttribute("COMWEB_PORT");
		String attachPath = (String) req.getAttribute("COMWEB_ATTACH");
		String query = req.getQueryString();
		return getProxyURL(port, attachPath) + attachPath + (query == null ? "" : "?" + query);
	}

	/**
	 * The DKCs that the manage server has registered. The settings stand in for its registry:
	 * DKC_IDS lists the ids, and DKC_<id>_SERIAL_NUM and DKC_<id>_STATUS describe each.
	 */
	protected ManagedDKCInfo[] getDKCInfos() {
		String ids = SJcEnvUty.getProperty("DKC_IDS", "").trim();
		if (ids.length() == 0) {
			return new ManagedDKCInfo[0];
		}
		String[] idArray = ids.split("\\s*,\\s*");
		ManagedDKCInfo[] dkcInfos = new ManagedDKCInfo[idArray.length];
		for (int i = 0; i < idArray.length; i++) {
			String id = idArray[i];
			dkcInfos[i] = new ManagedDKCInfo(id, SJcEnvUty.getProperty("DKC_" + id + "_SERIAL_NUM", null),
					SJcEnvUty.getProperty2int("DKC_" + id + "_STATUS", -1));
		}
		return dkcInfos;
	}

	protected boolean isReady(int status) {
		return status == ManagedDKCInfo.STATUS_READY;
	}
}
