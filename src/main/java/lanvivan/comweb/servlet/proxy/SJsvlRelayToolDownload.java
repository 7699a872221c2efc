/*
 * Relays tool-download requests whose first path segment is a storage serial number rather than a
 * storage id. checkProxy resolves the serial to exactly one ready storage, looks up its port, and
 * stores the id and port as request attributes; no waiting page or cookie path is set.
 * getRedirectURL builds the HTTPS address of that storage's ToolDownloadLogin page under
 * /dev/storage/<id>, using the request's host name and the configured HTTPS port.
 */
package lanvivan.comweb.servlet.proxy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lanvivan.comweb.com.utility.SJcComWebUty;
import lanvivan.manage.server.data.ManagedDKCInfo;

public class SJsvlRelayToolDownload extends SJsvlRelayLanvivan {
	
	private static final long serialVersionUID = 1L;
	// log params
	private static final String LOG_FUNCTION = "ComWeb";
	private final String LOG_TITLE = this.getClass().getSimpleName();
	
	@Override
	public String getRedirectURL(HttpServletRequest request, String dkcId) {
		String LOG_SUBTITLE = "getRedirectURL";
		
		String servername = request.getServerName();
		String urlStr = "";
		
		String devPath = "/dev/storage/" + dkcId
				+ "/ToolDownloadLogin";
		
		int port = getHttpsPortNo();
		
		try {
			URI uri = new URI("https", null, servername, port, devPath, null, null);
			urlStr = uri.toString();
		} catch (URISyntaxException ex) {
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "URISyntaxException.", ex);
		}
		return urlStr;
	}

	@Override
	protected int checkProxy(HttpServletRequest req,HttpServletResponse resp)throws ServletException, IOException {
		String LOG_SUBTITLE = "checkProxy";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");
	
		String path = getPath(req);
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Path:"+path);
		
		if (path == null || path.length() == 0){
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "getPath Error.");
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		String sn = getSeparateUrl(path);
		if (sn == null){
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		// The value passed here is a serial number, and the result is the matching storage id.
		String dkcId = getEnableDKC(sn);
		if (dkcId == null){
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		String port = SJcComWebUty.getDkcJettyPort(dkcId);
		if (port == null){
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;			
		}
		
		req.setAttribute("COMWEB_DKCID",dkcId);
		req.setAttribute("COMWEB_PORT",port);

		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");
		return HttpServletResponse.SC_OK;
	}

	@Override
	public String getPath(HttpServletRequest req) {
		return req.getPathInfo();
	}

	/**
	 * Returns only the first segment with one leading slash removed: "/100/a/b" gives "100" and
	 * "/" gives "".
	 */
	public String getSeparateUrl(String path) {
		String serialNum = null;
		if (path.startsWith("/")) {
			if (path.length() > 1) {
				path = path.substring(1);
			} else {
				path = "";
			}

		}
		
		// check path : /<serial No>/xxx
		int index = path.indexOf("/");
		if (index == -1) {
			serialNum = path;
		} else {
			serialNum = path.substring(0, index);
		}

		return serialNum;
	}
	
	@Override
	public String getEnableDKC(String dkcSN) {
		String dkcID = null;
		
		String LOG_SUBTITLE = "getEnableDKC";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start. ID = "+dkcSN);

		ManagedDKCInfo[] dkcInfos = getDKCInfos();
		if (dkcInfos == null) {
			return null;
		}
		
		ArrayList<String> dkcIDs = new ArrayList<String>();
		
		for (ManagedDKCInfo dkcInfo : dkcInfos) {
			if(dkcSN.equals(dkcInfo.getSerialNum())){
				int status = dkcInfo.getStatus();
				if (isReady(status)) {
					logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "<DKCMan>"
							+ " ID = " + dkcInfo.getDkcId()
							+ " STATUS = " + status
							);
					dkcIDs.add(dkcInfo.getDkcId());
				}
			}
		}
		
		if(dkcIDs.size() == 1){
			dkcID= dkcIDs.get(0);
		} else {
			// no ready storage, or serial number duplicated
			dkcID = null;
		}
		
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");

		return dkcID;
	}
}
