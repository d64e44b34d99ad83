/*
 * Checks UpdateManager.check against a local HTTP server that serves a fixed download page, and
 * against a port where nothing listens. check writes version.properties in the working directory,
 * runs the update check with System.out captured and returns the printed text for the assertions.
 * tearDown removes that file and stops the server after each test, so no test sees another's file
 * or server. The server records every requested path, which lets a test prove the page was fetched
 * once.
 */
package rxf.helper8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UpdateManagerTest {
	private static final File PROPERTIES = new File("version.properties");
	/**
	 * Two release links; only the higher one is followed by a time element, and the tests expect
	 * that one, V6.31, to be reported with its publish date.
	 */
	private static final String PAGE = "<a href=\"http://127.0.0.1/rxf-v6-31\" rel=\"bookmark\">RXF_V6.31</a>\n"
			+ "<span>posted on <time datetime=\"2021-05-01\">May 1</time></span>\n"
			+ "<a href=\"http://127.0.0.1/rxf-v6-20\" rel=\"bookmark\">RXF_V6.20</a>\n";

	private HttpServer server;
	/**
	 * Synchronized because the handler adds to it on the server's thread while the test reads it
	 * afterwards.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	@After
	public void tearDown() {
		PROPERTIES.delete();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the download page on 127.0.0.1 and gives its url. */
	private String serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back at the end of this method
		// for the url.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = PAGE.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads";
	}

	/** Writes version.properties, runs the check and gives what it printed. */
	private static String check(boolean enabled, String url, String version, String date) throws Exception {
		// One key=value pair per line; the release-candidate test passes an empty date.
		Files.write(PROPERTIES.toPath(), ("enable.check=" + enabled + "\nurl=" + url + "\nproduct=RXF\nversion="
				+ version + "\ndate=" + date + "\n").getBytes());
		// System.out is restored in finally, so a check that throws does not leave later output
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			UpdateManager.check();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** E1: the download page lists a newer version, which is reported. */
	@Test
	public void reportsNewerVersionFromDownloadPage() throws Exception {
		String url = serve();
		String printed = check(true, url, "V6.30", "2000-01-01");
		assertTrue(printed, printed.contains("Found V6.31 on DLP: http://127.0.0.1/rxf-v6-31"));
		assertTrue(printed, printed.contains("It was published on 2021-05-01."));
		assertTrue(printed, printed.contains("Newer version available via website:\n" + url));
		// The page was reachable, so the age warning is not printed although the release date is
		// old.
		assertFalse(printed, printed.contains("older than"));
		assertEquals(Collections.singletonList("/downloads"), requests);
	}

	/** A release candidate counts one minor lower within its major, but a next major's one is newer. */
	@Test
	public void releaseCandidatesCountOneMinorLowerWithinMajor() throws Exception {
		String url = serve();
		// V6.31_RC1 counts as 6.30, so the page's V6.31 is newer; V6.31 itself is not, and
		// V7.00_RC1 stays above V6.31 although it counts one minor lower.
		assertTrue(check(true, url, "V6.31_RC1", "").contains("Newer version available"));
		assertFalse(check(true, url, "V6.31", "").contains("Newer version available"));
		assertFalse(check(true, url, "V7.00_RC1", "").contains("Newer version available"));
	}

	/** An unreachable page falls back to the age warning; with the check off a recent release is quiet. */
	@Test
	public void unreachablePageFallsBackToAgeWarning() throws Exception {
		// Binding to port 0 and closing the socket again yields a port with no listener, so the
		// request is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + closed.getLocalPort() + "/downloads";
		closed.close();
		String printed = check(true, url, "V6.30", "2000-01-01");
		assertTrue(printed, printed.contains("Cannot automatically check webpage for updates."));
		assertTrue(printed, printed.contains("The current release is older than 6 months, it is recommeded to check our "
				+ "website for an updated version:\n" + url));

		// With enable.check=false and today's release date, nothing at all is printed.
		assertEquals("", check(false, url, "V6.30", LocalDate.now().toString()));
	}
}
