/*
 * Builds a modeless preview window in which each page image becomes a label with a five-pixel
 * empty border, stacked top to bottom on a gray panel inside a scroll pane, with a Close button
 * below. The single-image constructor wraps its image in a one-element array and delegates. Close
 * disposes the dialog and hands focus back to the main window through regainFocus.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows one printed page, or several one below the other, as it will come out of the printer.
 */
public class PrintPreviewDialog
{
	SpectrumMVC spectrum_mvc;
	JDialog preview_dialog;

	public PrintPreviewDialog(SpectrumMVC mvc, Image image, int width, int height)
	{
		this(mvc, new Image[] {image}, width, height);
	}

	public PrintPreviewDialog(SpectrumMVC mvc, Image[] images, int width, int height)
	{
		spectrum_mvc = mvc;

		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.PAGE_AXIS));
		pages.setBackground(Color.GRAY);
		for (Image image : images) {
			JLabel page = new JLabel(new ImageIcon(image));
			page.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pages.add(page);
		}

		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				preview_dialog.dispose();
				spectrum_mvc.gui.regainFocus();
			}
		});

		preview_dialog = new JDialog(spectrum_mvc.gui, "Print Preview", false);
		JScrollPane scroll = new JScrollPane(pages);
		// The view is the page width plus room for the borders and the scroll bar, and its height
		// is capped at 800; e.g. a 612 by 792 page gives 642 by 800.
		scroll.setPreferredSize(new Dimension(width + 30, Math.min(height + 20, 800)));
		preview_dialog.getContentPane().add(scroll);
		preview_dialog.getContentPane().add(close, java.awt.BorderLayout.PAGE_END);
		preview_dialog.pack();
		preview_dialog.setLocationRelativeTo(spectrum_mvc.gui);
		preview_dialog.setVisible(true);
	}
}
