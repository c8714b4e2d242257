/*
 * Checks util helpers against real resources: the installed print services, PageFormat building in
 * millimetres, FF's string encryption, FF's HTTP posting against a local server that upper-cases
 * the body, FF.replaceAll, and FF's file saving. The /dev/full and /proc/self/fd checks need
 * Linux.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class UtilTest {

	@Test
	void findPrintServiceTakesTheNamedElseTheDefault() {
		PrintService[] services = PrinterJob.lookupPrintServices();
		for (PrintService s : services) {
			// Every installed service is found by its own name, as the same object.
			assertSame(s, Tools.findPrintService(services, s.getName()));
		}
		// An unknown name falls back to the default print service.
		assertEquals(PrintServiceLookup.lookupDefaultPrintService(), Tools.findPrintService(services, "no such printer"));
	}

	@Test
	void createPageFormatTakesMillimetres() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat page = Tools.createPageFormat(pj, new JSONObject("{width:100,height:150,left:10,top:5,right:20}"));
		assertEquals(PageFormat.PORTRAIT, page.getOrientation());
		// 100 and 150 mm are 283.46 and 425.20 pt, margins of 10 and 5 mm are 28.35 and 14.17 pt,
		// and the imageable 70 × 145 mm gives 198.43 × 411.02 pt.
		assertEquals(283.46, page.getWidth(), 0.01);
		assertEquals(425.20, page.getHeight(), 0.01);
		assertEquals(28.35, page.getImageableX(), 0.01);
		assertEquals(14.17, page.getImageableY(), 0.01);
		assertEquals(198.43, page.getImageableWidth(), 0.01);
		assertEquals(411.02, page.getImageableHeight(), 0.01);

		PageFormat landscape = Tools.createPageFormat(pj, new JSONObject("{width:100,height:150,landscape:true}"));
		assertEquals(PageFormat.LANDSCAPE, landscape.getOrientation());
		assertEquals(425.20, landscape.getWidth(), 0.01);

		PageFormat noSize = Tools.createPageFormat(pj, new JSONObject("{width:100}"));
		// With only width given, the default paper is kept, and the absent margins make the
		// imageable area start at 0.
		assertEquals(pj.defaultPage().getWidth(), noSize.getWidth());
		assertEquals(pj.defaultPage().getHeight(), noSize.getHeight());
		assertEquals(0, noSize.getImageableX());
	}

	@Test
	void ffEncryptsDecryptsAndPosts() throws Exception {
		String code = FF.encryptString("0123456789abcdef");
		assertNotEquals("0123456789abcdef", code);
		assertEquals("0123456789abcdef", FF.decryptString(code));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] answer = new String(ex.getRequestBody().readAllBytes(), "UTF-8").toUpperCase().getBytes("UTF-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// Captured to check that posting leaves the HTTPS connection defaults as they were.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
		assertEquals("HELLO", FF.postStringToURL(url, "hello", "UTF-8", false));
		// With the last argument true, the answer comes back Base64-encoded.
		assertEquals(Base64.getEncoder().encodeToString("HELLO".getBytes()), FF.postStringToURL(url, "hello", "UTF-8", true));
		http.stop(0);
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	void ffReplacesOnceAndSavesFiles() throws Exception {
		// Replaced text is not scanned again, so "ab" becomes "aab"; the timeout fails the test
		// instead of letting it hang if replacing loops.
		assertEquals("aab", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> FF.replaceAll("ab", "a", "aa")));

		String bare = "bare" + System.nanoTime() + ".txt";
		// For a bare file name with no folder, nothing is created.
		FF.makeSurePathOfFileExists(bare);
		assertFalse(new File(bare).exists());

		// Writing to /dev/full fails for lack of space; the check after it expects no file
		// descriptor still open on /dev/full.
		FF.SaveToFile("/dev/full", "x".repeat(100000));
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> "/dev/full".equals(link(fd))));
		}
	}

	/**
	 * Target of one /proc/self/fd entry, or null when it cannot be read, such as an entry closed
	 * during the listing.
	 */
	static String link(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (Exception e) {
			return null;
		}
	}
}
