/*
 * Starts an embedded Tomcat that serves src/main/webapp as the root web app on a free port, then
 * calls index.jsp over HTTP with source and target query parameters and checks both the page text
 * and the zip written to disk. page builds each request, stores that response's Set-Cookie in the
 * shared static cookie, and reads the body or the error body. Tests read the zips back with
 * ZipUtilTest.entries. The folder test depends on page having just run, so that cookie holds that
 * request's session id, and on tempDir captured at startup.
 */
package com.cj.zip;

import static com.cj.zip.ZipUtilTest.entries;
import static com.cj.zip.ZipUtilTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The zip tag on index.jsp, served by an embedded Tomcat.
 */
public class ZipTagTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Tomcat tomcat;
	private static File tempDir;
	private static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
		// Port 0 lets the operating system pick a free port; page reads the real one back through
		// getLocalPort.
		tomcat.setPort(0);
		// Calling getConnector makes embedded Tomcat create its default connector, so the started
		// server has a port to listen on.
		tomcat.getConnector();
		Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		// The container's temp directory, where a zip with no target is expected to land under the
		// session id.
		tempDir = (File) context.getServletContext().getAttribute(ServletContext.TEMPDIR);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Requests index.jsp with the given parameters; returns the page, or the error report with its slashes unescaped.
	 */
	private static String page(String source, String target) throws IOException {
		String query = "source=" + URLEncoder.encode(source, "UTF-8");
		if (target != null) {
			query += "&target=" + URLEncoder.encode(target, "UTF-8");
		}
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:"
				+ tomcat.getConnector().getLocalPort() + "/index.jsp?" + query).openConnection();
		// Overwritten on each call and null when the response sets no cookie, so only the latest
		// request's session is kept.
		cookie = con.getHeaderField("Set-Cookie");
		// For status 400 and above, getInputStream throws, so the error report is read instead.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		// The "\\A" delimiter makes next() return the whole stream as one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("&#47;", "/");
	}

	@Test
	public void zipsFileToTargetAndRelativeSource() throws IOException {
		File source = write(new File(tmp.getRoot(), "upload.txt"), "hello");
		String target = new File(tmp.getRoot(), "out.zip").getAbsolutePath();
		assertTrue(page(source.getAbsolutePath(), target).contains("Zipped to: " + target));
		assertEquals(Collections.singletonMap("upload.txt", "hello"), entries(new File(target)));

		// index.jsp resolves against the web app root
		page("index.jsp", target);
		// Expects the zip to hold the JSP's exact source bytes, read here as UTF-8 from the
		// project tree.
		String jsp = new String(Files.readAllBytes(new File("src/main/webapp/index.jsp").toPath()), "UTF-8");
		assertEquals(Collections.singletonMap("index.jsp", jsp), entries(new File(target)));
	}

	@Test
	public void zipsFolderToSessionZipInTempDir() throws IOException {
		File folder = tmp.newFolder("docs");
		write(new File(folder, "a.txt"), "A");
		write(new File(folder, "sub/b.txt"), "B");
		String body = page(folder.getAbsolutePath(), null);
		// Keeps the text between "JSESSIONID=" and the first semicolon, e.g. "JSESSIONID=ABC123;
		// Path=/" gives "ABC123".
		String session = cookie.replaceAll("^JSESSIONID=([^;]*).*$", "$1");
		File zip = new File(tempDir, session + ".zip");
		assertTrue(body, body.contains("Zipped to: " + zip.getAbsolutePath()));
		Map<String, String> entries = entries(zip);
		// Folder entries are expected to start with a slash and the folder's own name.
		assertEquals("A", entries.get("/docs/a.txt"));
		assertEquals("B", entries.get("/docs/sub/b.txt"));
		assertEquals(2, entries.size());
	}

	@Test
	public void failuresReachThePage() throws IOException {
		String missing = new File(tmp.getRoot(), "nothing.txt").getAbsolutePath();
		assertTrue(page(missing, null).contains("Zip: could not read " + missing));
		File source = write(new File(tmp.getRoot(), "a.txt"), "A");
		// The parent directories are never created, so the target cannot be opened.
		String target = new File(tmp.getRoot(), "no/such/dir/out.zip").getAbsolutePath();
		assertTrue(page(source.getAbsolutePath(), target).contains("Zip: could not zip data"));
	}
}
