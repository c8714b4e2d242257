/*
 * Static helpers for drawing and printing: Swing default fonts, a GDI-style text drawer, choosing
 * a printer by name, and building a PageFormat and print attributes from JSON given in
 * millimetres.
 */
package util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.json.JSONObject;

public class Tools
{
	/** 所有 Swing 控件的默认字体：宋体，常规，12 号（小五，9 磅） */
	public static void initAllFontSon9()
	{
		FontUIResource font = new FontUIResource("宋体",Font.PLAIN,12);
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while(keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			if(UIManager.get(key) instanceof FontUIResource)
				UIManager.put(key,font);
		}
	}

	public static void ShowInfo(Component parent,String info)
	{
		JOptionPane.showMessageDialog(parent,info);
	}

	public static void setClip(Graphics2D g,Rectangle rc)
	{
		g.setClip(rc);
	}

	public static BasicStroke getStroke(float width,int cap,int join)
	{
		return(new BasicStroke(width,cap,join));
	}

	public static BasicStroke getStroke(float width,int cap,int join,float miterLimit,float[] dash,float dashPhase)
	{
		return(new BasicStroke(width,cap,join,miterLimit,dash,dashPhase));
	}

	/** 仿 GDI 的 DrawText：bkMode 2 (OPAQUE) 先用 bkColor 填充矩形，1 (TRANSPARENT) 不填；
	hAlign 0 左 1 中 2 右，vAlign 0 上 1 中 2 下；multiLine 时在换行符处、以及下一个字超出右边时换行；
	颜色为 null（全透明）时，不画这一部分
	*/
	public static void DrawString(Graphics2D g,Rectangle rc,String s,int bkMode,Color bkColor,Color textColor,String fontName,int fontSize,boolean bold,boolean italic,boolean underline,int hAlign,int vAlign,boolean multiLine)
	{
		// Only the color and font are restored at the end; the clip and other graphics state are
		// left as they are.
		Color oldColor = g.getColor();
		Font oldFont = g.getFont();
		// Any bkMode other than 2 draws no background.
		if(bkMode==2 && bkColor!=null)
		{
			g.setColor(bkColor);
			g.fill(rc);
		}
		if(textColor!=null)
		{
			Font font = new Font(fontName,(bold?Font.BOLD:Font.PLAIN)|(italic?Font.ITALIC:Font.PLAIN),fontSize);
			if(underline)
				font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON));
			g.setFont(font);
			g.setColor(textColor);
			FontMetrics fm = g.getFontMetrics();
			ArrayList<String> lines = new ArrayList<String>();
			if(!multiLine)
				lines.add(s);
			else
			{
				// Splitting with limit -1 keeps empty rows, so "a\n" gives two lines, and the
				// empty second line still takes a line's height.
				String[] rows = s.split("\r\n|\r|\n",-1);
				for(int i=0;i<rows.length;i++)
				{
					String row = rows[i];
					int start = 0;
					for(int j=1;j<row.length();j++)
					{//一行至少一个字
						// Breaks before character j once start..j no longer fits: with 12 px
						// glyphs and width 100, the check at j=8 measures 9 glyphs (108 px), cuts
						// an 8-glyph line and starts the next at index 8.
						if(fm.stringWidth(row.substring(start,j+1))>rc.width)
						{
							lines.add(row.substring(start,j));
							start = j;
						}
					}
					lines.add(row.substring(start));
				}
			}
			int lineHeight = fm.getHeight();
			int y = rc.y;
			// The block height is lineHeight times the line count; e.g. three 14 px lines
			// bottom-aligned in a 100 px box start at y+58. Text taller than the box starts above
			// rc.y and is not clipped.
			if(vAlign==1)
				y += (rc.height-lineHeight*lines.size())/2;
			else if(vAlign==2)
				y += rc.height-lineHeight*lines.size();
			for(int i=0;i<lines.size();i++)
			{
				String line = lines.get(i);
				int x = rc.x;
				if(hAlign==1)
					x += (rc.width-fm.stringWidth(line))/2;
				else if(hAlign==2)
					x += rc.width-fm.stringWidth(line);
				if(line.length()>0)
					g.drawString(line,x,y+fm.getAscent());
				y += lineHeight;
			}
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/** 名为 name 的打印机；没有则为默认打印机；再没有则为第一个 */
	public static PrintService findPrintService(PrintService[] services,String name)
	{
		// Exact, case-sensitive match on the service name.
		for(int i=0;i<services.length;i++)
		{
			if(services[i].getName().equals(name))
				return(services[i]);
		}
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		if(service!=null)
			return(service);
		return(services[0]);
	}

	static double mm2pt(double mm)
	{
		// 72 points per inch over 25.4 mm per inch, so 100 mm gives 283.46 pt.
		return(mm*72/25.4);
	}

	/** pageConfig：width、height 为纸张大小，left、top、right、bottom 为边距，单位都是毫米；landscape 为 true 时横向 */
	public static PageFormat createPageFormat(PrinterJob pj,JSONObject pageConfig)
	{
		// Starts from the job's default page, so a missing size keeps the printer's default paper.
		PageFormat page = pj.defaultPage();
		Paper paper = page.getPaper();
		if(pageConfig.has("width") && pageConfig.has("height"))
			paper.setSize(mm2pt(pageConfig.getDouble("width")),mm2pt(pageConfig.getDouble("height")));
		double left = mm2pt(pageConfig.optDouble("left",0));
		double top = mm2pt(pageConfig.optDouble("top",0));
		double right = mm2pt(pageConfig.optDouble("right",0));
		double bottom = mm2pt(pageConfig.optDouble("bottom",0));
		// Margins are taken from the paper after any resize: 100 mm wide with left 10 and right 20
		// leaves 70 mm, or 198.43 pt, of imageable width.
		paper.setImageableArea(left,top,paper.getWidth()-left-right,paper.getHeight()-top-bottom);
		page.setPaper(paper);
		// Orientation is set after the paper, so a landscape page reports the paper's height as
		// its width, e.g. 425.20 pt for 100×150 mm.
		if(pageConfig.optBoolean("landscape",false))
			page.setOrientation(PageFormat.LANDSCAPE);
		return(page);
	}

	public static HashPrintRequestAttributeSet createHashPrintRequestAttributeSet(JSONObject printOption,String sheetName,int pageCount)
	{
		HashPrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
		// A JobName with a null locale uses the default locale.
		if(sheetName!=null && !sheetName.equals(""))
			set.add(new JobName(sheetName,null));
		// Pages 1 to pageCount; zero or less leaves the printer's default range.
		if(pageCount>0)
			set.add(new PageRanges(1,pageCount));
		return(set);
	}
}
