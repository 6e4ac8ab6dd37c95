/*
 * Tests Robot.main end to end against a loopback HTTP server that the class starts once and stops
 * after all tests. The server serves test-resource pages and the jQuery script from its webjar.
 * Each test calls main through run, with a fresh temporary EXECDIR whose robot.log already holds a
 * stale line. The tests then compare the log's lines and the screenshots in a temporary target
 * folder, which capture seeds with a stale file. The assertions expect both stale items to be gone
 * afterwards.
 */
package de.jalvivan.q.testbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class RobotTest {

	@Rule
	public TemporaryFolder		tmp	= new TemporaryFolder();

	private static HttpServer	server;

	/**
	 * Serves the form's pages from the test resources and jQuery from its webjar on loopback.
	 */
	@BeforeClass
	public static void serve() throws IOException {
		// Port 0 lets the system pick a free port, which capture reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any other path resolves from the class-path root because it starts with a slash; an
			// unknown path yields null.
			URL page = RobotTest.class.getResource(path.equals("/jquery.js") ? "/META-INF/resources/webjars/jquery/3.7.1/jquery.min.js" : path);
			byte[] body = page != null ? IOUtils.toByteArray(page) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// A missing resource gets a 404 with the empty body, so the browser sees no page
			// rather than a hang.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange ends the response; without it the client keeps waiting for more
			// body.
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Runs main with a new EXECDIR that holds a stale robot.log; returns the log's lines after.
	 */
	private List<String> run(String... params) throws IOException {
		File dir = tmp.newFolder();
		File log = new File(dir, "robot.log");
		FileUtils.write(log, "stale\n", StandardCharsets.UTF_8);
		// The directory goes first and the parameters follow, so run("capture", "u") becomes [dir,
		// "capture", "u"].
		String[] args = new String[params.length + 1];
		args[0] = dir.getPath();
		System.arraycopy(params, 0, args, 1, params.length);
		Robot.main(args);
		// If main removed the log and wrote nothing, the result is an empty list.
		return log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : Arrays.asList();
	}

	/**
	 * Captures from the page into the target folder, which holds a stale file before.
	 */
	private List<String> capture(String page, File target) throws IOException {
		FileUtils.touch(new File(target, "stale.png"));
		return run("capture", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page, target.getPath(), "10", "800");
	}

	@Test
	public void badInvocationsAreLoggedInAFreshLog() throws IOException {
		assertEquals(Arrays.asList("Unknown command: Capture"), run("Capture"));
		assertEquals(Arrays.asList("Bad arguments. Use Robot capture URL TARGETFOLDER DELAY WIDTH"), run("capture", "u"));
	}

	@Test
	public void captureSavesOneScreenshotPerScreen() throws IOException {
		File target = tmp.newFolder();
		assertEquals(Arrays.asList(), capture("q1.html", target));
		String[] shots = target.list();
		Arrays.sort(shots);
		// The third screen has no name of its own, so its counter "3" takes the name's place.
		assertArrayEquals(new String[] { "screen_0001_Q1.png", "screen_0002_Q2.png", "screen_0003_3.png" }, shots);
		for (File shot : target.listFiles()) {
			assertEquals(800, ImageIO.read(shot).getWidth());
		}
	}

	@Test(timeout = 60000)
	public void captureStopsOnAScreenThatDoesNotPass() throws IOException {
		File target = tmp.newFolder();
		assertEquals(Arrays.asList("Robot[capturing]: Capturing stopped. Couldn't pass screen 'S'."), capture("self.html", target));
		assertArrayEquals(new String[] { "screen_0001_S.png" }, target.list());
		// Without a qname input the same page comes back under the next counter.
		assertEquals(Arrays.asList("Robot[capturing]: Capturing stopped. Couldn't pass screen '2'."), capture("loop.html", target));
		assertArrayEquals(new String[] { "screen_0001_1.png" }, target.list());
	}

	@Test
	public void captureLogsAMissingDriverOrAPageWithoutJQueryAndKeepsEarlierScreens() throws IOException {
		File target = tmp.newFolder();
		assertEquals("Robot[capturing]: Unknown error. You have INTERNET_EXPLORER_X64 installed?", capture("nojq.html", target).get(0));
		assertArrayEquals(new String[] { "screen_0001_J.png" }, target.list());
		// Points the Chrome driver at a file that does not exist, so starting the browser fails.
		System.setProperty("webdriver.chrome.driver", new File(target, "chromedriver").getPath());
		try {
			assertEquals("Robot[capturing]: Unknown error. You have INTERNET_EXPLORER_X64 installed?", capture("q1.html", target).get(0));
		} finally {
			// Cleared in finally, so later tests never inherit the bad driver path.
			System.clearProperty("webdriver.chrome.driver");
		}
	}
}
