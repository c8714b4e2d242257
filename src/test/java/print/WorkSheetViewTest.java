/*
 * Checks the drawing path: WorkSheetView replaying cached commands through GraphicsLogic onto a
 * 200×200 white image, Tools.DrawString's wrapping, alignment and background modes, and the colour
 * forms GraphicsLogic.str2color reads. Results are read back as pixel colours or counted with ink,
 * which counts pixels whose red and green are both below 100, so black and blue count but yellow
 * and white do not.
 */
package print;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import gdi.GraphicsLogic;
import main.MainFormTest;
import util.Tools;

public class WorkSheetViewTest {

	static byte[] png(Color c) throws Exception {
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, c.getRGB());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	static BufferedImage paper() {
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.black);
		return img;
	}

	/** how many pixels of the area are dark */
	static int ink(BufferedImage img, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				Color c = new Color(img.getRGB(x, y));
				n += c.getRed() < 100 && c.getGreen() < 100 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	void pageCommandsDrawThroughGraphicsLogic() throws Exception {
		// Starts the shared agent first; pages are stored in MainForm.cache.
		MainFormTest.agent();
		byte[] blue = png(Color.blue);
		// A local HTTP server serving a blue 1×1 PNG, which the second drawImage fetches through
		// the base URL in its last argument.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/blue.png", ex -> {
			ex.sendResponseHeaders(200, blue.length);
			ex.getResponseBody().write(blue);
			ex.close();
		});
		http.start();
		WorkSheetView view = new WorkSheetView("w8", 2);
		view.setPageCommandSource(0, "[[setColor,'0,0,0'],[moveTo,10,10],[lineTo,190,10],[drawRect,10,20,40,30],"
				+ "[setFillColor,'#303030'],[fillRect,60,20,20,20],[setFillColor,'[255,0,0,0.5]'],[setStrokeColor,'0,0,0'],[fillRect,90,20,20,20],"
				+ "[drawImage,'data:image/png;base64," + Base64.getEncoder().encodeToString(png(Color.red)) + "',0,0,1,1,120,20,20,20,''],"
				+ "[drawImage,'/blue.png',0,0,1,1,150,20,20,20,'http://127.0.0.1:" + http.getAddress().getPort() + "'],"
				+ "[setColor,'0,0,0'],[contextSave],[setColor,'0,255,0'],[setLineWidth,5],[contextRestore],[moveTo,10,60],[lineTo,190,60],"
				+ "[drawStringSingleRow,10,70,80,20,打印,2,'255,255,0','0,0,0',宋体,12,false,false,false,0,0],"
				+ "[setFillColor,'#000000'],[setClip,0,0,200,150],[translate,10,110],[scale,2,2],[fillRect,0,0,10,40]]");
		BufferedImage img = paper();
		view.paintPage(img.createGraphics(), 0);
		http.stop(0);

		assertEquals(Color.black, new Color(img.getRGB(100, 10)));
		assertEquals(Color.black, new Color(img.getRGB(10, 35)));
		assertEquals(Color.white, new Color(img.getRGB(30, 35)));
		assertEquals(Color.black, new Color(img.getRGB(70, 30)));
		// Half-transparent red over white: green and blue become 255×0.5 = 127.5, stored as 127.
		assertEquals(new Color(255, 127, 127), new Color(img.getRGB(100, 30)));
		assertEquals(Color.red, new Color(img.getRGB(130, 30)));
		assertEquals(Color.blue, new Color(img.getRGB(160, 30)));
		// contextRestore undid the green colour and the 5 px width, so the line at y 60 is black,
		// and y 62, which a 5 px line would cover, stays white.
		assertEquals(Color.black, new Color(img.getRGB(100, 60)));
		assertEquals(Color.white, new Color(img.getRGB(100, 62)));
		// The yellow background fills the whole 80×20 box at (10,70), with the black text at its
		// left.
		assertEquals(Color.yellow, new Color(img.getRGB(85, 85)));
		assertTrue(ink(img, 10, 70, 40, 90) > 10);
		// translate(10,110) and then scale 2 map the 10×40 rectangle to x 10–30, y 110–190; the
		// clip to y<150 leaves (25,170) white, and (5,130) lies left of the rectangle.
		assertEquals(Color.black, new Color(img.getRGB(25, 130)));
		assertEquals(Color.white, new Color(img.getRGB(5, 130)));
		assertEquals(Color.white, new Color(img.getRGB(25, 170)));

		BufferedImage notYet = paper();
		// Page 1 was never stored, so paintPage draws nothing.
		view.paintPage(notYet.createGraphics(), 1);
		assertEquals(0, ink(notYet, 0, 0, 200, 200));
	}

	@Test
	void drawStringWrapsAndAligns() {
		BufferedImage img = paper();
		Graphics2D g = img.createGraphics();
		Tools.DrawString(g, new Rectangle(0, 0, 100, 100), "一二三四五六七八九十一二三四五六七八", 1, Color.yellow, Color.black,
				"宋体", 12, false, false, false, 2, 2, true);
		assertEquals(Color.white, new Color(img.getRGB(1, 1)));
		assertEquals(0, ink(img, 0, 0, 100, 50));
		assertTrue(ink(img, 0, 60, 10, 100) > 0);
		assertTrue(ink(img, 90, 60, 100, 100) > 0);
		// Wrapping keeps all ink inside the 100 px width.
		assertEquals(0, ink(img, 100, 0, 200, 200));

		// bkMode 2 fills the box yellow, and bold "一二" centred both ways leaves ink only in the
		// middle band.
		Tools.DrawString(g, new Rectangle(100, 0, 100, 100), "一二", 2, Color.yellow, Color.black, "宋体", 12, true, false, false, 1, 1, false);
		assertEquals(Color.yellow, new Color(img.getRGB(101, 1)));
		assertTrue(ink(img, 135, 40, 165, 60) > 0);
		assertEquals(0, ink(img, 100, 0, 130, 100) + ink(img, 170, 0, 200, 100) + ink(img, 100, 0, 200, 40));

		// A null background with bkMode 1; "\n" puts 二 on a second line directly under 一, both at
		// the left edge.
		Tools.DrawString(g, new Rectangle(0, 100, 100, 100), "一\n二", 1, null, Color.black, "宋体", 12, false, false, false, 0, 0, true);
		assertTrue(ink(img, 0, 100, 14, 114) > 0 && ink(img, 0, 114, 14, 130) > 0);
		assertEquals(0, ink(img, 14, 100, 100, 200));
	}

	@Test
	void str2colorReadsEachForm() {
		GraphicsLogic logic = new GraphicsLogic();
		// Empty, malformed or named colours give black, and rgba with zero alpha gives null; the
		// array form with 0.5 still equals opaque (4,5,6), since Color.equals compares alpha too.
		assertEquals(Color.black, logic.str2color(""));
		assertEquals(new Color(255, 0, 0), logic.str2color("#ff0000"));
		assertEquals(new Color(1, 2, 3), logic.str2color("rgb(1, 2, 3)"));
		assertEquals(new Color(4, 5, 6), logic.str2color("[\"4\",\"5\",\"6\",\"0.5\"]"));
		assertNull(logic.str2color("rgba(7,8,9,0)"));
		assertEquals(Color.black, logic.str2color("rgb(7,8)"));
		assertEquals(Color.black, logic.str2color("red"));
	}
}
