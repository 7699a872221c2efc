/*
 * Relays requests of the form /<dkcId>/<rest> to a storage's local HTTP server. checkProxy splits
 * the path info, keeps the id only if a managed entry with that id is ready, and looks up the
 * storage's port. For some landing and launcher paths it then asks the backend for its service
 * status. If not every service is ready, it writes a self-refreshing HTML page or a JSON-style
 * body instead of proxying. On success it stores the id, port, remaining path and cookie path as
 * request attributes; filterServerResponseHeader later reads the cookie path to rewrite Set-Cookie
 * headers.
 */
package lanvivan.comweb.servlet.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jetty.client.api.Response;

import lanvivan.comweb.com.utility.SJcComWebUty;
import lanvivan.comweb.com.utility.SJcXMLUtility;
import lanvivan.comweb.generated.snstatus.Snbserver;
import lanvivan.comweb.generated.snstatus.Systems;
import lanvivan.manage.server.data.ManagedDKCInfo;
import lanvivan.sn2.com.utility.SJcEnvUty;

public class SJsvlRelayStorage extends SJsvlRelayCom {
	
	private static final long serialVersionUID = 1L;
	// log params
	private static final String LOG_FUNCTION = "ComWeb";
	private final String LOG_TITLE = this.getClass().getSimpleName();
	
	private static final String ENCODE = "UTF-8";
	
	/**
	 * Result of getSNStatus; only ALL_READY lets a waited-on request through to the proxy.
	 */
	private enum SN_STATUS {
		NOT_START,			// system not start
		NOT_READY,			// system start but system not Ready(Normal)
		ALL_READY			// system start and system all Ready(Normal)
	}

	@Override
	protected int checkProxy(HttpServletRequest req,HttpServletResponse resp)throws ServletException, IOException {
		String LOG_SUBTITLE = "checkProxy";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");
		
		String path = getPath(req);
		if (path == null || path.length() == 0){
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "getPath Error.");
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;
		}
		// The result is always two non-null strings: "/12/cgi-bin/x" gives "12" and "/cgi-bin/x",
		// and "/12" gives "12" and "".
		String[] urlArray = getSeparateUrl(path);
		String dkcId = urlArray[0];
		String attachPath = urlArray[1];
		
		// Replaces the raw id with null when no ready managed entry has exactly this id.
		dkcId = getEnableDKC(dkcId);
		if (dkcId == null){
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "DKC Disabled.");
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		String port = SJcComWebUty.getDkcJettyPort(dkcId);
		if (port == null){
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "DKC Jetty Port Read Error.");
			// 404:Not Found
			return HttpServletResponse.SC_NOT_FOUND;			
		}
		
		// On false the response body has already been written, so -1 is returned instead of an
		// HTTP status.
		boolean waitResult = responseWaitingReady(attachPath, port, resp);
		if (!waitResult){
			logger.warn(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "SN not Ready.");
			// -1: waiting page has already been written
			return -1;			
		}

		req.setAttribute("COMWEB_DKCID",dkcId);
		req.setAttribute("COMWEB_PORT",port);
		req.setAttribute("COMWEB_ATTACH",attachPath);
		// Read back by filterServerResponseHeader to rewrite the Path of backend cookies.
		req.setAttribute("COMWEB_COOKIE", "/dev/storage/" +dkcId);
	
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");
		return HttpServletResponse.SC_OK;
	}

	public String getPath(HttpServletRequest req) {
		// /<dkcId>/xxx
		return req.getPathInfo();
	}

	/**
	 * Returns the first entry whose id matches exactly and whose status isReady accepts. A
	 * matching entry that is not ready does not end the loop, so a later ready entry with the same
	 * id can still be returned. The argument must be non-null because equals is called on it.
	 */
	public String getEnableDKC(String dkcID) {
		String LOG_SUBTITLE = "getEnableDKC";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start. ID = "+dkcID);

		String enableDKC = null;
		ManagedDKCInfo[] dkcInfos = getDKCInfos();
		if (dkcInfos == null) {
			return null;
		}
		for (ManagedDKCInfo dkcInfo : dkcInfos) {
			String dmDkcID = dkcInfo.getDkcId();
			int status = dkcInfo.getStatus();
			if (dkcID.equals(dmDkcID)) {
				logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "<DKCMan>"
						+ " ID = " + dkcInfo.getDkcId()
						+ " STATUS = " + status
						);
				if (this.isReady(status)) {
					enableDKC = dkcInfo.getDkcId();
					break;
				}
			}
		}
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End.");

		return enableDKC;
	}
	
	@Override
	public String getSourceURL(String dkcId){
		return "/storage/" + dkcId;
	}

	@Override
	public String getProxyURL(String port, String attachmentPath){
		String subUrl = "";
		attachmentPath = attachmentPath.toUpperCase();
		if( attachmentPath.startsWith("/htdocs/san/help".toUpperCase()) ){
			subUrl = "/lanvivan";
		} else if( attachmentPath.startsWith("/htdocs".toUpperCase()) ){
			subUrl = "";
		} else if( attachmentPath.startsWith("/cgi-bin".toUpperCase()) ){
			subUrl = "";
		} else {
			subUrl = "/lanvivan";
		}
		return "http://localhost:" + port + subUrl;
	}
	
	/**
	 * Strips one leading slash and splits at the next slash. The second part keeps its own leading
	 * slash, so it can be appended directly to a base URL.
	 */
	public String[] getSeparateUrl(String path) {
		String[] urlArray = new String[2];
		urlArray[0] = "";
		urlArray[1] = "";
		if (path.startsWith("/")) {
			if (path.length() > 1) {
				path = path.substring(1);
			} else {
				path = "";
			}

		}
		
		// check path : /<dkcId>/xxx
		int index = path.indexOf("/");
		if (index == -1) {
			urlArray[0] = path;
		} else {
			urlArray[0] = path.substring(0, index);
			if (path.length() != index){
				urlArray[1] = path.substring(index);
			}
		}

		return urlArray;
	}
	
	/**
	 * Writes a waiting page when the storage navigator is not ready yet.
	 * @return false if a waiting page has been written
	 */
	private boolean responseWaitingReady(String attachPath, String port, HttpServletResponse resp) throws IOException{
		// Browser landing paths get an HTML page and the two AIR launcher paths get a JSON-style
		// body. Any other path skips the status query and returns true.
		boolean result = true;
		// check target page
		if (checkWaitTarget(attachPath)) {
			// get server status
			SNServerStatus snServiceStatus = getSNStatus(port);
			// getSNStatus never returns null, but its Snbserver is null when the status is
			// NOT_START.
			SN_STATUS status = snServiceStatus.getSnStatus();
			if (!status.equals(SN_STATUS.ALL_READY)) {

				int reloadTime = getSN_ReloadTime();

				// Closing this writer also closes the response output stream, which ends the
				// response.
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), ENCODE));
				pw.print("<html>");
				pw.print("<head>");
				pw.print("<title>");
				pw.print("</title>");
				// Asks the browser to reload after reloadTime seconds, so the page keeps polling
				// until the services are ready.
				pw.print("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"" + reloadTime + "\"; URL=\"\">");
				pw.print("<META HTTP-EQUIV=\"Content-Type\"CONTENT=\"text/html; charset=UTF-8\">");
				pw.print("</head>");

				pw.print("<body>");

				pw.print("<p style=\"font-family: Verdana;\">");
				switch (status) {
				case NOT_START:
					pw.print(getSN_StartUpMessage());
					break;
				case NOT_READY:
					pw.print(getSN_LoadingMessage());
					// The per-service table is only printed for NOT_READY, the one case where a
					// parsed Snbserver exists. The default branch cannot run because ALL_READY was
					// excluded above.
					printLoadingMessage(pw, snServiceStatus.getSnServerStatus());
					break;
				default:
					break;
				}
				pw.print("</p>");

				pw.print("</body>");

				pw.print("</html>");

				pw.flush();
				pw.close();
				
				result = false;
			}
		} else if(checkWaitTargetForAIR(attachPath)){
			// get server status
			SNServerStatus snServiceStatus = getSNStatus(port);
			SN_STATUS status = snServiceStatus.getSnStatus();
			if (!status.equals(SN_STATUS.ALL_READY)) {

				int reloadTime = getSN_ReloadTime();

				PrintWriter pw = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), ENCODE));
				pw.print("{");
				pw.print("\"CreateWaitingReadyScreen\":\"true\"");		// Set true if this message is displayed.
				pw.print(",");
				// ReloadTime is sent as a string holding the number of seconds, for example "3".
				pw.print("\"ReloadTime\":\"" + reloadTime + "\"");		// Set waiting time(Unit:sec)
				pw.print(",");
				pw.print("\"Message\":");
				pw.print("\"");
				switch (status) {
				case NOT_START:
					pw.print(getSN_StartUpMessage());
					break;
				case NOT_READY:
					pw.print(getSN_LoadingMessage());
					// Extends the quoted Message value with lines separated by "<br>", so the
					// closing quote is printed after it.
					printLoadingMessageForAIR(pw, snServiceStatus.getSnServerStatus());
					break;
				default:
					break;
				}
				pw.print("\"");
				pw.print("}");

				pw.flush();
				pw.close();
				
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns silently when the status has no systems or no list, leaving only the headline
	 * message. Each row shows the service name and the label from getStatusString.
	 */
	private void printLoadingMessage(PrintWriter pw, Snbserver snServerStatus) {
		final String STYLE_PADDING = "style=\"padding: 0 30px 0 0;\"";
		Systems snSystems = snServerStatus.getSystems();
		if (snSystems == null){
			return;
		}
		List<lanvivan.comweb.generated.snstatus.System> snSystemList = snSystems.getSystem();
		if (snSystemList == null){
			return;
		}
		pw.print("<br><br>");
		pw.print("<table>");
		pw.print("<tr>");
		// Uses escaped angle brackets so the headers display literally as <Service> and <Status>.
		pw.print("<td " + STYLE_PADDING + ">&lt;Service&gt;</td>");
		pw.print("<td>&lt;Status&gt;</td>");
		pw.print("</tr>");
		for (lanvivan.comweb.generated.snstatus.System snSystem : snSystemList) {
			boolean fatal = snSystem.isFatal();
			String phase = snSystem.getPhase();
			String service = snSystem.getName();
			String status = getStatusString(fatal, phase);

			pw.print("<tr>");
			pw.print("<td " + STYLE_PADDING + ">" + service + "</td>");
			pw.print("<td>" + status  + "</td>");
			pw.print("</tr>");
		}
		pw.print("</table>");
		pw.print("<br>");
		pw.print(getTroubleShooting());

	}
	
	
	private void printLoadingMessageForAIR(PrintWriter pw, Snbserver snServerStatus) {
		Systems snSystems = snServerStatus.getSystems();
		if (snSystems == null){
			return;
		}
		List<lanvivan.comweb.generated.snstatus.System> snSystemList = snSystems.getSystem();
		if (snSystemList == null){
			return;
		}
		pw.print("<br><br>");
		// This plain-text header line is "<Service>/<Status>", and each service follows on its own
		// "<br>"-separated line.
		pw.print("<Service>");
		pw.print("/");
		pw.print("<Status>");
		pw.print("<br>");
		for (lanvivan.comweb.generated.snstatus.System snSystem : snSystemList) {
			boolean fatal = snSystem.isFatal();
			String phase = snSystem.getPhase();
			String service = snSystem.getName();
			String status = getStatusString(fatal, phase);

			pw.print(service);
			pw.print("/");
			pw.print(status);
			pw.print("<br>");
		}
		
		pw.print("<br>");
		pw.print(getTroubleShooting());
	}

	/**
	 * Polls the backend's serverSts.do in XML form. A non-200 reply or any exception gives
	 * NOT_START with no Snbserver. A 200 reply is parsed and gives ALL_READY only if isAllReady
	 * accepts it. A null parse result makes isAllReady throw, which the catch turns into
	 * NOT_START.
	 */
	private SNServerStatus getSNStatus(String port) {
		String LOG_SUBTITLE = "getSNStatus";
		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "Start.");
		
		SN_STATUS status = SN_STATUS.ALL_READY;
		
		Snbserver snServerStatus = null;

		String urlStr = "http://localhost:" + port + "/lanvivan" + "/serverSts.do?Type=xml";
		GetMethod method = new GetMethod(urlStr);

		try {
			HttpClient httpclient = new HttpClient();
			int statusCode = httpclient.executeMethod(method);
			if (statusCode != HttpServletResponse.SC_OK) {
				status = SN_STATUS.NOT_START;
			} else {
				// get server status
				InputStream statusStream = method.getResponseBodyAsStream();
				snServerStatus = (Snbserver) SJcXMLUtility.xml2Java(statusStream, Snbserver.class);
				
				if(isAllReady(snServerStatus)){
					status = SN_STATUS.ALL_READY;
				} else {
					status = SN_STATUS.NOT_READY;
				}
			}
		} catch (Exception ex) {
			logger.error(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, ex.getMessage());
			status = SN_STATUS.NOT_START;
		} finally {
			// Releases the connection whether the call succeeded, failed or threw.
			method.releaseConnection();
		}

		logger.info(LOG_FUNCTION, LOG_TITLE, LOG_SUBTITLE, "End."
				+ " SN_STATUS = " + status.name()
				);
		
		return new SNServerStatus(snServerStatus, status);
	}

	/**
	 * The checks are case-sensitive, unlike getProxyURL. The path must equal "/", end with
	 * index.do or emergency.do, or start with /LauncherServlet; an empty path matches none of
	 * these.
	 */
	private boolean checkWaitTarget(String attachPath) {
		boolean result = false;

		if( attachPath.equals("/")){
			result = true;
		} else if( attachPath.endsWith("index.do")){
			result = true;
		} else if( attachPath.endsWith("emergency.do")){
			result = true;
		} else if( attachPath.startsWith("/LauncherServlet")){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Prefix matches for the launcher paths whose waiting response is the JSON-style body instead
	 * of HTML.
	 */
	private boolean checkWaitTargetForAIR(String attachPath) {
		boolean result = false;

		if( attachPath.startsWith("/SJjsnSN2ParamServlet")){
			result = true;
		} else if( attachPath.startsWith("/SJjsnLauncherServlet")){
			result = true;
		}
		return result;
	}
	
	/**
	 * The property defaults to 3 seconds, and a zero or negative setting also falls back to 3, so
	 * the refresh interval is always positive.
	 */
	private int getSN_ReloadTime(){
		int reloadTime = SJcEnvUty.getProperty2int("SN_RELOAD_TIME", 3);
		if (reloadTime <= 0) {
			reloadTime = 3 ;
		}
		return reloadTime;
	}
	
	private String getSN_StartUpMessage(){
		return SJcEnvUty.getProperty("SN_WAIT_START_MESSAGE", "Please wait... Storage Navigator is starting up.");
	}
	
	private String getSN_LoadingMessage(){
		return SJcEnvUty.getProperty("SN_WAIT_LOADING_MESSAGE", "Please wait... Storage Navigator is loading.");
	}
	
	private String getTroubleShooting(){
		return SJcEnvUty.getProperty("SN_WAIT_TROUBLE_SHOOTING", "Storage Navigator start-up may take up to 30 minutes.<br>If services do not become Ready (Normal) after 30 minutes, there may be a problem in the network connection between the SVP and the storage system. Please verify that:<br><br>- The environment allows accesses from the SVP to the IP address of the storage system specified at storage system registration.<br>- The user name or password of the storage system specified at storage system registration is correct, and <br>- GUM of the storage system specified at system registration is not rebooting.<br>");
	}

	/**
	 * False when the systems or the list is missing. An empty list yields true because the loop
	 * never runs. Every service must map to exactly "Ready (Normal)".
	 */
	private boolean isAllReady(Snbserver snServerStatus){
		Systems snSystems = snServerStatus.getSystems();
		if (snSystems == null){
			return false;
		}
		List<lanvivan.comweb.generated.snstatus.System> snSystemList = snSystems.getSystem();
		if (snSystemList == null){
			return false;
		}
		for (lanvivan.comweb.generated.snstatus.System snSystem : snSystemList) {
			boolean fatal = snSystem.isFatal();
			String phase = snSystem.getPhase();
			String status = getStatusString(fatal, phase);
			if(! status.equals("Ready (Normal)")){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A fatal flag overrides the phase and gives "Ready (Error)". A null or unknown phase gives
	 * "-". For example, fatal false with "ALREADY" gives "Ready (Normal)", the only label
	 * isAllReady accepts; "STOP" maps to "Starting", like "START".
	 */
	private String getStatusString(boolean fatal, String phase){
		String statusString = "-";
		if(fatal){
			statusString = "Ready (Error)";
		} else {
			if (phase != null) {
				switch (phase) {
				case "PRESTART":
					statusString = "Initializing";
					break;
				case "START":
					statusString = "Starting";
					break;
				case "ALREADY":
					statusString = "Ready (Normal)";
					break;
				case "STOPEND":
					statusString = "Initializing";
					break;
				case "STOP":
					statusString = "Starting";
					break;
				default:
					break;
				}
			}
		}
		return statusString;
	}

	/**
	 * Pairs the parsed backend status with its summary. The field initializers are always
	 * overwritten by the constructor, so snServerStatus may be null.
	 */
	private class SNServerStatus {
		Snbserver snServerStatus = new Snbserver();
		SN_STATUS snStatus = SN_STATUS.ALL_READY;

		public SNServerStatus(Snbserver snServerStatus, SN_STATUS snStatus) {
			super();
			this.snServerStatus = snServerStatus;
			this.snStatus = snStatus;
		}

		public Snbserver getSnServerStatus() {
			return snServerStatus;
		}

		public SN_STATUS getSnStatus() {
			return snStatus;
		}
	}
	
	/**
	 * Moves backend cookies from /lanvivan to this DKC's relay path, so the browser sends them
	 * back through the relay. For example, "Path=/lanvivan" becomes "Path=/dev/storage/12". The
	 * pattern contains no regex metacharacters.
	 */
	protected String filterServerResponseHeader(HttpServletRequest request,	Response serverResponse, String headerName, String headerValue) {
		// Other headers pass through unchanged. The cookie path comes from the attribute set in
		// checkProxy, for example "/dev/storage/12".
		if (headerName.equals("Set-Cookie")) {
	       String cookiePath = (String)request.getAttribute("COMWEB_COOKIE");
	       return headerValue.replaceAll("Path=/lanvivan", "Path=" + cookiePath);
	    }
		
		return headerValue;
	}

	
}
