/*
 * Runs one print job for a WorkSheetView: the constructor builds the preview pane,
 * setPrintParameter must supply the printer, page and attributes before any printing, and run
 * either prints at once or opens a preview window whose 打印 button prints. Printing runs on a
 * thread of its own, where PrinterJob calls back print(Graphics, PageFormat, int) for each page.
 * That callback waits for the page's commands, so a job can start before all its pages have
 * arrived. When PrinterJob.print returns, a "printed" message with the view's id and moreInfo goes
 * back over conn; if anything throws, the error is logged and no message is sent.
 */
package print;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import util.FF;

/** 一次预览或打印：needPreview 时开预览窗口，由其中的“打印”按钮来打印；否则直接在后台打印 */
public class PrintPreview implements Printable {

	public WorkSheetView View;

	public PrintPreviewPane printPreviewPane;

	boolean needPreview;

	/**
	 * Connection the printed message is sent back on.
	 */
	WebSocket conn;

	/**
	 * Put into the printed message as given.
	 */
	JSONObject moreInfo;

	/**
	 * These three stay null until setPrintParameter is called; print hands them to PrinterJob.
	 */
	PrintService service;

	PageFormat page;

	HashPrintRequestAttributeSet config;

	public PrintPreview(WorkSheetView view, boolean needPreview,
			WebSocket conn, JSONObject moreInfo) {
		this.View = view;
		this.needPreview = needPreview;
		this.conn = conn;
		this.moreInfo = moreInfo;
		printPreviewPane = new PrintPreviewPane(view);
	}

	public void setPrintParameter(PrintService service, PageFormat page,
			HashPrintRequestAttributeSet config) {
		this.service = service;
		this.page = page;
		this.config = config;
	}

	/** 立即返回：各页的命令随后才从同一个连接上到达 */
	public void run(PageFormat page) {
		// Only the preview uses this format, while the printer job uses the page from
		// setPrintParameter; it is set before the window is built because the page components size
		// themselves from it.
		printPreviewPane.pageFormat = page;
		if (!needPreview) {
			printInBackground();
			return;
		}
		// The window is built on the event thread, so run returns before it appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("打印预览");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.getContentPane().add(new JScrollPane(printPreviewPane),
						BorderLayout.CENTER);
				JPanel buttons = new JPanel();
				JButton printButton = new JButton("打印");
				printButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						printInBackground();
					}
				});
				buttons.add(printButton);
				frame.getContentPane().add(buttons, BorderLayout.SOUTH);
				// The window is 40 px wider than the pane asks for and 600 px high; the scroll
				// pane shows the rest of the pages.
				frame.setSize(
						(int) printPreviewPane.getPreferredSize().getWidth() + 40,
						600);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Each call starts a new thread and a new job, so pressing 打印 twice prints twice; the event
	 * thread stays free while print waits for pages.
	 */
	void printInBackground() {
		new Thread(new Runnable() {
			public void run() {
				print();
			}
		}).start();
	}

	/** 把各页交给打印机，然后告诉网页：printed */
	void print() {
		try {
			PrinterJob pj = PrinterJob.getPrinterJob();
			pj.setPrintService(service);
			pj.setPrintable(this, page);
			pj.print(config);
			JSONObject ret = new JSONObject();
			ret.put("action", "printed");
			ret.put("id", View.id);
			ret.put("moreInfo", moreInfo);
			conn.send(ret.toString());
		} catch (Exception e) {
			FF.log(e);
		}
	}

	/**
	 * PrinterJob calls this for each page index, possibly more than once for the same index; an
	 * index at or beyond the page count ends the job.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		if (pageIndex >= View.getPageCount()) {
			return NO_SUCH_PAGE;
		}
		// Blocks the printing thread, checking every 100 ms, until this page's commands are in the
		// cache.
		while (View.getPageCommandSource(pageIndex) == null) {
			FF.sleep(100);
		}
		View.paintPage((Graphics2D) g, pageIndex);
		return PAGE_EXISTS;
	}
}
