/*
 * Replays canvas-style drawing commands onto a Graphics2D. Each command arrives as a JSON array
 * whose arguments start at index 1. The calls share state: moveTo and lineTo keep a pen position,
 * setFillColor keeps the colour and alpha that fillRect uses, and setLineWidth keeps the width
 * that setLineDash reuses. str2color also writes the alpha field as a side effect. contextSave and
 * contextRestore hold a single stroke and colour, not a stack.
 */
package gdi;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;

import util.Base64Coder;
import util.FF;
import util.Tools;

public class GraphicsLogic {

	/**
	 * Pen position; lineTo starts each segment here, and it starts at 0,0 until moveTo or lineTo
	 * runs.
	 */
	public int lastX;

	public int lastY;

	/**
	 * Becomes null when setFillColor receives a colour with alpha 0, and fillRect then draws
	 * nothing.
	 */
	Color lastFillColor = Color.white;

	/**
	 * Alpha parsed by the last str2color call; it is reset to 1 at the start of every parse.
	 */
	float alpha = 1f;

	/**
	 * Snapshot of alpha taken when the fill colour was set, so later colour parses for text or
	 * stroke do not change the fill.
	 */
	float fillAlpha = 1f;

	public void setStrokeColor(Graphics2D g, JSONArray cmd) {
		// str2color returns null for a fully transparent colour, and the stroke then falls back to
		// white.
		Color c = str2color(cmd.getString(1));
		if (c == null) {
			c = Color.white;
		}
		g.setColor(c);
	}

	public void stroke(Graphics2D g, JSONArray cmd) {
	}

	public void setClip(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Tools.setClip(g, new Rectangle(x, y, width, height));
	}

	public void setFillColor(Graphics2D g, JSONArray cmd) {
		Color c = str2color(cmd.getString(1));
		lastFillColor = c;
		// This must follow str2color on the line above, because that call is what sets alpha for
		// this colour.
		fillAlpha = alpha;
		g.setColor(c);
	}

	public void setColor(Graphics2D g, JSONArray cmd) {
		// The string is parsed twice, and the fill call runs last, so the graphics colour ends as
		// the fill colour.
		setStrokeColor(g, cmd);
		setFillColor(g, cmd);
	}

	public void setLineCap(Graphics2D g, JSONArray cmd) {
		cmd.getString(1);
	}

	public void moveTo(Graphics2D g, JSONArray cmd) {
		// 不画线
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		lastX = x;
		lastY = y;
	}

	public void scale(Graphics2D g, JSONArray cmd) {
		double xScale = cmd.getDouble(1);
		double yScale = cmd.getDouble(2);
		g.scale(xScale, yScale);
	}

	public void translate(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		g.translate(x, y);
	}

	/**
	 * Each call draws from the pen to the new point and then moves the pen there, so repeated
	 * calls draw a connected polyline.
	 */
	public void lineTo(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		g.drawLine(lastX, lastY, x, y);
		lastX = x;
		lastY = y;
	}

	/**
	 * The image is scaled into the destination rectangle given at indices 6 to 9. Any decoding,
	 * network or read failure is swallowed, so a bad image only skips this one draw.
	 */
	public void drawImage(Graphics2D g, JSONArray cmd) {
		String imgSource = cmd.getString(1);
		int sourceX = cmd.getInt(2);
		int sourceY = cmd.getInt(3);
		int sourceWidth = cmd.getInt(4);
		int sourceHeight = cmd.getInt(5);
		int x = cmd.getInt(6);
		int y = cmd.getInt(7);
		int width = cmd.getInt(8);
		int height = cmd.getInt(9);
		String origin = cmd.getString(10);
		int p = imgSource.indexOf("base64,");
		if (p >= 0) {
			// Adding 7 skips the marker "base64," itself, leaving only the encoded payload.
			String t = imgSource.substring(p + 7);
			char[] cs = t.toCharArray();
			byte[] b = Base64Coder.decode(cs);
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				Image img = ImageIO.read(bais);
				g.drawImage(img, x, y, width, height, null);
			} catch (Exception e) {

			}
		} else {
			// A source without "://" is treated as relative and joined to origin with no
			// separator, so origin must carry its own trailing slash.
			if (imgSource.indexOf("://") < 0) {
				imgSource = origin + imgSource;
			}
			BufferedInputStream bis = null;
			URL url = null;
			try {
				url = new URL(imgSource);
				String protocol = url.getProtocol();
				// Only http and https sources are opened, and any other scheme returns without
				// drawing.
				if (!"http".equalsIgnoreCase(protocol)
						&& !"https".equalsIgnoreCase(protocol)) {
					return;
				}
				DataInputStream dataInputStream = new DataInputStream(
						url.openStream());
				bis = new BufferedInputStream(dataInputStream);
				BufferedImage preImage = ImageIO.read(bis);
				g.drawImage(preImage, x, y, width, height, null);
			} catch (Exception e) {

			} finally {
				try {
					bis.close();
				} catch (Exception e1) {

				}
			}
		}
	}

	/**
	 * Hex strings starting with "#" go to Color.decode. Otherwise the text inside the first [] and
	 * then the first () is split on commas into integer r, g and b, with an optional fourth part
	 * that becomes alpha. For example "rgba(255, 0, 0, 0.5)" yields red and leaves alpha at 0.5. A
	 * component above 255 makes the Color constructor throw, and the catch returns black.
	 */
	public Color str2color(String s) {
		try {
			alpha = 1f;
			// An empty string yields black.
			if (s.equals("")) {
				return Color.black;
			}
			if (s.equals("")) {
				return Color.white;
			}

			if (s.startsWith("#")) {
				return Color.decode(s);
			}

			int p = s.indexOf("[");
			if (p >= 0) {
				s = s.substring(p + 1);
				p = s.indexOf("]");
				// The guard p > 0 means that when "]" is missing or comes first, the rest of the
				// string is kept as it is.
				if (p > 0) {
					s = s.substring(0, p);
				}
			}
			p = s.indexOf("(");
			if (p >= 0) {
				s = s.substring(p + 1);
				p = s.indexOf(")");
				if (p > 0) {
					s = s.substring(0, p);
				}
			}
			if (s.equals("b,l,a,c")) {
				return Color.black;
			}
			if (s.equals("#,0,0,0")) {
				return Color.black;
			}
			if (s.equals("#,c,0,0")) {
				return Color.black;
			}
			if (s.equals("#,0,0,c")) {
				return Color.black;
			}

			// Quotes are stripped so components written as JSON strings still parse as integers.
			s = FF.replaceAll(s, "\"", "");
			String[] c = s.split(",");
			// Fewer than three parts fall through to black. Alpha is only read when there are
			// exactly four parts.
			if (c.length >= 3) {
				int r = Integer.valueOf(c[0].trim());
				int g = Integer.valueOf(c[1].trim());
				int b = Integer.valueOf(c[2].trim());
				if (c.length == 4) {
					// 透明度
					alpha = Float.valueOf(c[3].trim());
					if (alpha == 0f) {
						return null;
					}
				}
				return new Color(r, g, b);
			}
			return Color.black;
		} catch (Exception e) {
			return Color.black;
		}
	}

	/**
	 * Kept so setLineDash can build a dashed stroke of the same width.
	 */
	public int lineWidth = 1;

	public void setLineWidth(Graphics2D g, JSONArray cmd) {
		int width = cmd.getInt(1);
		lineWidth = width;
		g.setStroke(Tools.getStroke(width, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_BEVEL));
	}

	public void setLineDash(Graphics2D g, JSONArray cmd) {
		int dash = cmd.getInt(1);
		// A single dash value makes the dash and the gap the same length. The miter limit is 10
		// and the phase is 1.
		g.setStroke(Tools.getStroke(lineWidth, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10.0f, new float[] { dash }, 1.0f));
	}

	/**
	 * A single slot, so nested saves overwrite each other and a restore returns only the most
	 * recent save.
	 */
	public Stroke oldStroke;

	public Color oldColor;

	public void contextSave(Graphics2D g, JSONArray cmd) {
		oldStroke = g.getStroke();
		oldColor = g.getColor();
	}

	public void contextRestore(Graphics2D g, JSONArray cmd) {
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	public void drawRect(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Paints white rather than clearing to transparency. It then restores the previous colour so
	 * later draws are unaffected.
	 */
	public void clearRect(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Color oldColor = g.getColor();
		g.setColor(Color.white);
		g.fillRect(x, y, width, height);
		g.setColor(oldColor);
	}

	public void fillRect(Graphics2D g, JSONArray cmd) {
		if (lastFillColor == null) {
			return;
		}
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		// A partly transparent fill blends the real colour with SRC_OVER and then restores the old
		// composite.
		if (fillAlpha > 0f && fillAlpha != 1f) {
			AlphaComposite alphaComposite = AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, fillAlpha);
			Composite oldComposite = g.getComposite();
			g.setComposite(alphaComposite);
			g.setColor(lastFillColor);
			g.fillRect(x, y, width, height);
			g.setComposite(oldComposite);
		} else {
			// An opaque fill (or one with an alpha outside 0 to 1) is snapped to black or white by
			// brightness. The graphics colour stays changed afterwards.
			Color nc = pureColor(lastFillColor);
			g.setColor(nc);
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Brightness is 0.3R + 0.59G + 0.11B, with each term truncated. For example (200,200,200)
	 * gives 60+118+22=200, which is white, while (128,128,128) gives 38+75+14=127, which is black.
	 */
	public Color pureColor(Color c) {
		int threshold = 128;
		int r = (int) (c.getRed() * 0.3);
		int g = (int) (c.getGreen() * 0.59);
		int b = (int) (c.getBlue() * 0.11);
		int rgb = r + g + b;
		if (rgb > threshold) {
			return Color.white;
		}
		return Color.black;
	}

	/**
	 * Arguments run from index 1 to index 15 in the same layout as drawStringWordwrap. A fully
	 * transparent background or text colour reaches Tools.DrawString as null, and each colour
	 * parse also overwrites alpha.
	 */
	public void drawStringSingleRow(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		boolean MultiLine = false;
		Tools.DrawString(g, rc, s, bkMode, bkcolor, textColor, FontName,
				FontSize, FontBold, FontItalic, FontUnderline, hAlign, vAlign,
				MultiLine);
	}

	public void drawStringWordwrap(Graphics2D g, JSONArray cmd) {
		int x = cmd.getInt(1);
		int y = cmd.getInt(2);
		int width = cmd.getInt(3);
		int height = cmd.getInt(4);
		Rectangle rc = new Rectangle(x, y, width, height);
		String s = cmd.getString(5);
		int bkMode = cmd.getInt(6);
		Color bkcolor = str2color(cmd.getString(7));
		Color textColor = str2color(cmd.getString(8));
		String FontName = cmd.getString(9);
		int FontSize = cmd.getInt(10);
		boolean FontBold = cmd.getBoolean(11);
		boolean FontItalic = cmd.getBoolean(12);
		boolean FontUnderline = cmd.getBoolean(13);
		int hAlign = cmd.getInt(14);
		int vAlign = cmd.getInt(15);
		// This flag is the only difference from drawStringSingleRow.
		boolean MultiLine = true;
		Tools.DrawString(g, rc, s, bkMode, bkcolor, textColor, FontName,
				FontSize, FontBold, FontItalic, FontUnderline, hAlign, vAlign,
				MultiLine);
	}

}
