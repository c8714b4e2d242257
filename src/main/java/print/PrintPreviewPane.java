/*
 * Shows every page of a view stacked top to bottom on a gray panel, with one component per page
 * and the count fixed when the pane is built. Each page is sized from pageFormat, with points used
 * as pixels, and paints white before replaying its commands through view.paintPage, so a page
 * whose commands have not arrived stays blank.
 */
package print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** 预览面板：各页按纸张大小，白纸，从上到下排列 */
public class PrintPreviewPane extends JPanel {

	WorkSheetView view;

	/**
	 * Default format until PrintPreview.run replaces it; the page components read it on every size
	 * query.
	 */
	PageFormat pageFormat = new PageFormat();

	JComponent[] pages;

	public PrintPreviewPane(WorkSheetView view) {
		this.view = view;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.gray);
		pages = new JComponent[view.getPageCount()];
		for (int i = 0; i < pages.length; i++) {
			final int pageIndex = i;
			pages[i] = new JComponent() {
				public Dimension getPreferredSize() {
					return new Dimension((int) pageFormat.getWidth(),
							(int) pageFormat.getHeight());
				}

				// Keeps BoxLayout from stretching a page to the panel's width.
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}

				protected void paintComponent(Graphics g) {
					g.setColor(Color.white);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(Color.black);
					// Commands can change the clip and transform, so they draw on a copy that is
					// disposed afterwards.
					Graphics2D g2 = (Graphics2D) g.create();
					PrintPreviewPane.this.view.paintPage(g2, pageIndex);
					g2.dispose();
				}
			};
			pages[i].setAlignmentX(LEFT_ALIGNMENT);
			add(pages[i]);
			// A 10 px gap follows each page; because the empty border has a zero bottom, the last
			// gap serves as the bottom margin.
			add(Box.createRigidArea(new Dimension(0, 10)));
		}
		setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
	}

	public JComponent getPageComponent(int pageIndex) {
		return pages[pageIndex];
	}
}
