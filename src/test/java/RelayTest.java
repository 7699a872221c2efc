/*
 * Runs the webapp in an embedded Jetty server under the context /dev, in front of
 * StorageNavigatorStandIn on port 18081, and checks ComWeb's answers over real HTTP. start must
 * run first: it points the settings lookup at a test properties file before the container starts.
 * Each test then calls get, which rewrites the shared status file before the request is sent, so
 * every request sees only the services its own call lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Hosts the webapp as the container does, with web.xml joining the servlets, in front of the
 * Storage Navigator stand-in.
 */
public class RelayTest {

	private static final Path STATUS = Paths.get("target/sn-status.txt");
	private static HttpServer storageNavigator;
	private static Server container;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("comweb.env", "src/test/resources/comweb-test.properties");
		storageNavigator = StorageNavigatorStandIn.start(18081, STATUS);
		// Port 0 lets Jetty choose a free port, which base reads back once the container has
		// started.
		container = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/dev");
		// Loads the webapp's servlets from the test class path, so this project's classes serve
		// the requests.
		webapp.setClassLoader(RelayTest.class.getClassLoader());
		container.setHandler(webapp);
		container.start();
		base = "http://localhost:" + ((ServerConnector) container.getConnectors()[0]).getLocalPort() + "/dev";
	}

	@AfterClass
	public static void stop() throws Exception {
		container.stop();
		// A delay of 0 closes the server without waiting for open exchanges.
		storageNavigator.stop(0);
	}

	/** Requests the path while the Storage Navigator reports the given services. */
	private static HttpURLConnection get(String path, String... services) throws IOException {
		Files.write(STATUS, Arrays.asList(services));
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a test can read the 302 and its Location header.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void relaysToTheStorageNavigatorAndMovesItsCookie() throws IOException {
		HttpURLConnection connection = get("/storage/12/index.do?a=1", "Management ALREADY");
		assertEquals("GET /lanvivan/index.do?a=1", body(connection));
		assertEquals("SNSESSION=1; Path=/dev/storage/12", connection.getHeaderField("Set-Cookie"));
	}

	@Test
	public void proxyPrefixFollowsThePath() throws IOException {
		// The test expects htdocs and cgi-bin paths to be relayed without the /lanvivan prefix,
		// and HTDOCS/San/Help to keep it.
		assertEquals("GET /htdocs/x.html", body(get("/storage/12/htdocs/x.html")));
		assertEquals("GET /lanvivan/HTDOCS/San/Help/a", body(get("/storage/12/HTDOCS/San/Help/a")));
		assertEquals("GET /cgi-bin/a", body(get("/storage/12/cgi-bin/a")));
	}

	@Test
	public void splitsTheDkcIdFromThePath() throws IOException {
		// With no trailing slash the whole rest of the path is the DKC id, and the target is
		// /lanvivan alone.
		assertEquals("GET /lanvivan", body(get("/storage/12")));
		assertEquals("GET /lanvivan/", body(get("/storage/12/", "Management ALREADY")));
	}

	@Test
	public void waitingPageListsEachServiceWhileLoading() throws IOException {
		// START shows as Starting, a fatal service gets "(Error)" after its status, and an unknown
		// phase shows as "-".
		String page = body(get("/storage/12/index.do", "Management START", "Device ALREADY fatal", "Other UNKNOWN"));
		assertTrue(page.contains("CONTENT=\"3\""));
		assertTrue(page.contains("Loading.<br><br><table>"));
		assertTrue(page.contains(">Management</td><td>Starting</td>"));
		assertTrue(page.contains(">Device</td><td>Ready (Error)</td>"));
		assertTrue(page.contains(">Other</td><td>-</td>"));
		assertTrue(page.contains("</table><br>Check the SVP."));
	}

	@Test
	public void startUpPageWhileTheStorageNavigatorIsUnreachable() throws IOException {
		// The test expects DKC 13's Storage Navigator to be unreachable, so a plain start-up page
		// comes back without the service table.
		String page = body(get("/storage/13/"));
		assertTrue(page.contains("Please wait... Storage Navigator is starting up."));
		assertFalse(page.contains("<table>"));
	}

	@Test
	public void airClientGetsTheWaitingReplyAsJson() throws IOException {
		// For this path the test expects the same waiting message as JSON, with each service
		// written as Name/Status.
		assertEquals("{\"CreateWaitingReadyScreen\":\"true\",\"ReloadTime\":\"3\",\"Message\":\"Loading."
				+ "<br><br><Service>/<Status><br>Management/Starting<br><br>Check the SVP.\"}",
				body(get("/storage/12/SJjsnLauncherServlet", "Management START")));
	}

	@Test
	public void toolDownloadRedirectsToTheDkcOfTheSerialNumber() throws IOException {
		HttpURLConnection connection = get("/ToolDownload/412345/x");
		assertEquals(302, connection.getResponseCode());
		// The test expects serial number 412345 to lead to DKC 12, with the redirect built on
		// HTTPS port 8443.
		assertEquals("https://localhost:8443/dev/storage/12/ToolDownloadLogin", connection.getHeaderField("Location"));
	}

	@Test
	public void notFound() throws IOException {
		// empty path, empty id, unknown, not ready, no port; shared serial, not ready, no port
		for (String path : new String[] { "/storage", "/storage/", "/storage/99/index.do", "/storage/14/index.do",
				"/storage/15/index.do", "/ToolDownload/421", "/ToolDownload/414", "/ToolDownload/415" }) {
			// The path is the assertion message, so a failure names the case.
			assertEquals(path, 404, get(path).getResponseCode());
		}
	}
}
