/*
 * Tests the agent's main window two ways: inside this JVM through one shared agent started by
 * agent(), and in child processes started by start(), whose main reports what the window shows on
 * standard output for line() to read. until polls a condition for up to a minute. find, button and
 * click locate Swing controls by predicate or text and press them on the event thread. PORT,
 * freePort, until and agent are also used by the other test classes.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import util.FF;
import websocket.ServerTest;

public class MainFormTest {
	/**
	 * Chosen once per JVM; every in-process test and client talks to the shared agent on this
	 * port.
	 */
	public static final int PORT = freePort();

	public static int freePort() {
		// Binding port 0 lets the system pick a free port, which is released again when the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static final String HOME = System.getProperty("user.home");

	/** The agent of these tests, started once in this JVM as its main() starts it, in an empty home folder */
	public static synchronized MainForm agent() {
		// Only the first call, while MainForm.jf is null, clears the home folder and starts the
		// agent; later calls return the same window.
		if (MainForm.jf == null) {
			FF.DelTree(HOME);
			MainForm.main(new String[] { "" + PORT });
		}
		return MainForm.jf;
	}

	public static void until(BooleanSupplier done) {
		// Up to 300 checks 200 ms apart, about 60 s in all, then fails if the condition is still
		// false.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			FF.sleep(200);
		}
		assertTrue(done.getAsBoolean());
	}

	public static Component find(Container c, Predicate<Component> p) {
		for (Component x : c.getComponents()) {
			// Depth-first; a matching container is returned without searching inside it.
			Component found = p.test(x) ? x : x instanceof Container ? find((Container) x, p) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static AbstractButton button(Container c, String text) {
		return (AbstractButton) find(c, x -> x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()));
	}

	public static void click(AbstractButton b) throws Exception {
		// Clicks on the event thread and waits until the listeners have finished.
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	/** The agent in a process of its own, as its user starts it: reports what it shows, waits for the window to hide itself where args[1] is given, then presses 退出打印助手 */
	public static void main(String[] args) throws Exception {
		MainForm.main(args);
		MainForm f = MainForm.jf;
		// Prints five flags: the title is 打印助手, the window is visible, some label has an icon, the
		// autoRun box is ticked, and the tray button exists.
		System.out.println("shown " + f.getTitle().equals("打印助手") + " " + f.isVisible() + " "
				+ (find(f, x -> x instanceof JLabel && ((JLabel) x).getIcon() != null) != null) + " "
				+ button(f, "系统启动后自动运行").isSelected() + " " + (button(f, "缩小到托盘区") != null));
		long start = System.currentTimeMillis();
		// With a second argument, waits until the window hides itself; without one, goes on at
		// once.
		while (args.length > 1 && f.isVisible()) {
			FF.sleep(100);
		}
		System.out.println("hidden after " + (System.currentTimeMillis() - start) / 1000);
		click(button(f, "退出打印助手"));
	}

	/** Starts the agent from a copy of its classes in home/app, with home as its home folder */
	static Process start(File home, String... args) throws Exception {
		Path classes = Paths.get("target/classes"), app = home.toPath().resolve("app");
		try (Stream<Path> files = Files.walk(classes)) {
			// Files.walk lists a directory before its contents, and copying a directory makes an
			// empty one, so home/app and its subfolders exist before the class files are copied
			// in; the root itself maps to app.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, app.resolve(classes.relativize(p).toString()));
			}
		}
		// The copied classes come first on the class path, so they are found before any from the
		// test class path; user.home and HOME both point at home.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				app + File.pathSeparator + System.getProperty("surefire.test.class.path"), "main.MainFormTest");
		pb.command().addAll(Arrays.asList(args));
		pb.environment().put("HOME", home.getPath());
		return pb.redirectErrorStream(true).start();
	}

	static String line(BufferedReader out, String prefix) throws Exception {
		String line;
		// Skips lines until one starts with prefix, and returns null if the output ends first.
		while ((line = out.readLine()) != null && !line.startsWith(prefix)) {
		}
		return line;
	}

	@Test
	void startShowsWindowServesHidesItselfAndExits() throws Exception {
		File home = Files.createTempDirectory("agent").toFile();
		int port = freePort();
		Process agent = start(home, "" + port, "wait");
		BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		// In an empty home, autoRun is ticked by default.
		assertEquals("shown true true true true true", line(out, "shown"));
		ServerTest.Client client = new ServerTest.Client(port);
		assertTrue(new File(home, "app/cache").isDirectory());
		// "hidden after " is 13 characters long; the window must stay up at least 9 s before it
		// hides.
		assertTrue(Integer.parseInt(line(out, "hidden after").substring(13)) >= 9);
		assertEquals(0, agent.waitFor());
		// Exiting the agent closes the client's connection.
		until(() -> client.isClosed());
		// The saved ini holds section printAgent with the comment 自动启动 above autoRun=true, and
		// registry.txt under home holds the Run entry for printAgent.
		assertTrue(FF.ReadFile(home + "/paintAgent.ini").matches("(?s)\\[printAgent\\]\\s+;自动启动\\s+autoRun=true\\s*"));
		assertTrue(FF.ReadFile(home + "/registry.txt").contains("\\CurrentVersion\\Run\\printAgent="));
	}

	@Test
	void restartShowsTheSavedAutoRun() throws Exception {
		File home = Files.createTempDirectory("agent").toFile();
		// A saved autoRun=false makes the fourth flag false on the next start.
		FF.SaveToFile(home + "/paintAgent.ini", "[printAgent]\r\nautoRun=false\r\n");
		Process agent = start(home, "" + freePort());
		assertEquals("shown true true true false true", line(new BufferedReader(new InputStreamReader(agent.getInputStream())), "shown"));
		assertEquals(0, agent.waitFor());
	}

	@Test
	void checkboxSetsStartAtLogonAndTrayButtonHides() throws Exception {
		MainForm f = agent();
		String ini = HOME + "/paintAgent.ini", registry = HOME + "/registry.txt";
		AbstractButton autoRun = button(f, "系统启动后自动运行");
		// Each change is polled for with until before the next click.
		until(() -> FF.ReadFile(registry).contains("\\printAgent="));
		assertTrue(autoRun.isSelected());
		click(autoRun);
		until(() -> !FF.ReadFile(registry).contains("\\printAgent="));
		assertTrue(FF.ReadFile(ini).contains("autoRun=false"));
		click(autoRun);
		until(() -> FF.ReadFile(registry).contains("\\printAgent="));
		assertTrue(FF.ReadFile(ini).contains("autoRun=true"));

		// The shared agent may already be hidden, so it is shown before 缩小到托盘区 is pressed.
		SwingUtilities.invokeAndWait(() -> f.setVisible(true));
		click(button(f, "缩小到托盘区"));
		until(() -> !f.isVisible());
	}
}
