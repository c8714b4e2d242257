/*
 * Exercises the agent's WebSocket server end to end: each test connects a Client to the shared
 * agent, sends JSON actions written with org.json's unquoted keys, and reads answers from the
 * client's queue. The tests cover listing printers, the machine code, reading local files,
 * relaying binary frames between clients, previewing and printing jobs whose pages arrive as
 * onePage messages, and the server's console main in a child process. The printing tests expect a
 * print service named PDF that writes files into the folder given by the pdfDir system property,
 * and pdfinfo on the path.
 */
package websocket;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JComponent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import main.MainFormTest;
import print.PrintPreview;
import util.FF;
import util.HardInfo;

public class ServerTest {

	/** A web page's end of the socket: keeps what it is sent */
	public static class Client extends WebSocketClient {
		/**
		 * Text frames arrive as String and binary ones as ByteBuffer, in arrival order.
		 */
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public Client(int port) throws Exception {
			super(new URI("ws://127.0.0.1:" + port));
			// Waits until something accepts plain TCP connections on the port before the WebSocket
			// handshake, then fails unless the connection opens.
			MainFormTest.until(() -> {
				try (Socket listening = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			assertTrue(connectBlocking());
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			got.add(message);
		}

		public void onMessage(ByteBuffer bytes) {
			got.add(bytes);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception ex) {
		}

		Object next() throws Exception {
			// Waits up to 60 s; null means nothing arrived.
			return got.poll(60, TimeUnit.SECONDS);
		}

		JSONObject ask(String message) throws Exception {
			send(message);
			// Takes the next message as the answer, so a message still queued would be mistaken
			// for it.
			return new JSONObject((String) next());
		}
	}

	static Client client() throws Exception {
		MainFormTest.agent();
		return new Client(MainFormTest.PORT);
	}

	static String job(String action, String id, String sheetName) {
		// Two pages of 100×150 mm on the PDF printer; moreInfo {order:7} is expected back
		// unchanged in the printed message.
		return "{action:" + action + ",id:" + id + ",pageCount:2,pageConfig:{width:100,height:150},"
				+ "printOption:{deviceName:PDF,sheetName:'" + sheetName + "'},moreInfo:{order:7}}";
	}

	static String page(String id, int pageIndex) {
		// Each page draws one line along y 10, from x 10 to 200.
		return "{action:onePage,id:" + id + ",pageIndex:" + pageIndex + ",pageCommand:[[moveTo,10,10],[lineTo,200,10]]}";
	}

	static Stream<Frame> previewWindows() {
		return Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f.getTitle().equals("打印预览"));
	}

	@Test
	void listsPrinters() throws Exception {
		JSONObject ret = client().ask("{action:getPrintServiceNameList}");
		assertEquals("getPrintServiceNameList", ret.getString("action"));
		assertTrue(ret.getJSONArray("data").toList().contains("PDF"));
	}

	@Test
	void givesMachineCode() throws Exception {
		JSONObject ret = client().ask("{action:getClientCode}");
		assertEquals("getClientCode", ret.getString("action"));
		assertEquals(FF.MD5(HardInfo.getMACAddress()), FF.decryptString(ret.getString("data")));
	}

	@Test
	void readsLocalFileAndAnswersNothingForMissingOne() throws Exception {
		File file = File.createTempFile("agent", ".bin");
		byte[] bytes = { 0, 1, 2, (byte) 255, 'a' };
		Files.write(file.toPath(), bytes);
		Client c = client();
		// The missing file gets no answer, so the next message is the one for the real file; bytes
		// 0 and 255 check that binary content survives Base64.
		c.send("{action:getFileBase64Content,fileName:'" + file + ".missing'}");
		JSONObject ret = c.ask("{action:getFileBase64Content,fileName:'" + file + "'}");
		assertEquals("returnFileBase64Content", ret.getString("action"));
		assertArrayEquals(bytes, Base64.getDecoder().decode(ret.getString("data")));
	}

	@Test
	void relaysBinaryFrames() throws Exception {
		Client from = client(), to = client();
		to.ask("{action:getClientCode}"); // once the agent answers, it has `to` among the clients it relays to
		from.send(new byte[] { 1, 2, 3 });
		assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), to.next());
	}

	@Test
	void previewShowsPagesAsTheyArriveAndPrints() throws Exception {
		Client c = client();
		c.send(job("preview", "p1", ""));
		// The preview window opens before any page arrives.
		MainFormTest.until(() -> previewWindows().count() > 0);
		PrintPreview pp = Server.printPreviewTaskList.get("p1");
		c.send(page("p1", 0));
		MainFormTest.until(() -> pp.View.getPageCommandSource(0) != null);
		// With one of two pages stored, nothing is sent yet.
		assertNull(c.got.poll(1, TimeUnit.SECONDS));
		c.send(page("p1", 1));
		// printover comes once both pages are in, and the stored text is the page's JSON
		// re-serialised with quoted names.
		assertEquals("printover", new JSONObject((String) c.next()).getString("action"));
		assertEquals("[[\"moveTo\",10,10],[\"lineTo\",200,10]]", pp.View.getPageCommandSource(1));
		JComponent shown = pp.printPreviewPane.getPageComponent(1);
		// Paints the laid-out component for page 1 offscreen: it is black on the line at y 10 and
		// white at y 20.
		BufferedImage img = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		shown.paint(img.getGraphics());
		assertEquals(0xff000000, img.getRGB(100, 10));
		assertEquals(0xffffffff, img.getRGB(100, 20));

		MainFormTest.click(MainFormTest.button(previewWindows().findFirst().get(), "打印"));
		// The printed message echoes the id and moreInfo.
		assertTrue(new JSONObject("{action:printed,id:p1,moreInfo:{order:7}}").similar(new JSONObject((String) c.next())));
	}

	@Test
	void printMakesPdfOfThePagesWithNoWindow() throws Exception {
		File dir = new File(System.getProperty("pdfDir"));
		// Files already in the folder are remembered so that only the new PDF is checked.
		Set<String> before = new HashSet<String>(Arrays.asList(dir.list() == null ? new String[0] : dir.list()));
		long windows = previewWindows().count();
		Client c = client();
		c.send(job("print", "p2", "invoice-1"));
		c.send(page("p2", 0));
		c.send(page("p2", 1));
		Set<String> actions = new HashSet<String>();
		actions.add(new JSONObject((String) c.next()).getString("action"));
		actions.add(new JSONObject((String) c.next()).getString("action"));
		// printover and printed may arrive in either order, so they are compared as a set, and no
		// preview window opens for print.
		assertEquals(Set.of("printover", "printed"), actions);
		assertEquals(windows, previewWindows().count());

		String[] info = new String[1];
		// The PDF may be finished later, so the folder is polled until a new file named after the
		// sheet gives pdfinfo output.
		MainFormTest.until(() -> {
			for (String name : dir.list() == null ? new String[0] : dir.list()) {
				if (!before.contains(name) && name.startsWith("invoice-1")) {
					info[0] = pdfinfo(new File(dir, name));
				}
			}
			return info[0] != null && info[0].contains("Pages:");
		});
		assertTrue(info[0].matches("(?s).*Pages:\\s+2\n.*"), info[0]);
		Matcher size = Pattern.compile("Page size:\\s+([\\d.]+) x ([\\d.]+)").matcher(info[0]);
		assertTrue(size.find());
		// 283.5 × 425.2 pt is 100 × 150 mm.
		assertEquals(283.5, Double.parseDouble(size.group(1)), 1);
		assertEquals(425.2, Double.parseDouble(size.group(2)), 1);
	}

	static String pdfinfo(File pdf) {
		try {
			Process p = new ProcessBuilder("pdfinfo", pdf.getPath()).redirectErrorStream(true).start();
			return new String(p.getInputStream().readAllBytes());
		} catch (Exception e) {
			// Returns null when pdfinfo cannot be run, and the poll then keeps trying.
			return null;
		}
	}

	@Test
	void consoleServerRelaysTypedLinesUntilExit() throws Exception {
		int port = MainFormTest.freePort();
		// The server runs as a process of its own, through websocket.Server's main with the port
		// as its argument.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path"), "websocket.Server", "" + port).start();
		Client c = new Client(port);
		Writer typed = new OutputStreamWriter(server.getOutputStream());
		// Each typed line is sent to connected clients as text; "exit" ends the process and closes
		// the connection.
		typed.write("hello\n");
		typed.flush();
		assertEquals("hello", c.next());
		typed.write("exit\n");
		typed.flush();
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		MainFormTest.until(() -> c.isClosed());
	}
}
