/*
 * A non-modal dialog over the window puts a target combo above a JColorChooser, with Apply, any
 * buttons from addButtons, and Close. Picking a target loads its colour into the chooser through
 * getColor, and Apply stores the chooser's colour through setColor. Subclasses override both
 * methods and addButtons to work on their own targets.
 */
package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Picks the colours of the 16 ROIs in the SpectrumModel. SpectrumColorDialog reuses it for the
 * background, axis and spectrum colours.
 */
public class ColorDialog extends MCADialog {
	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JComboBox<String> target;
	JColorChooser chooser;
	JButton apply;
	JButton close;

	public ColorDialog(SpectrumMVC mvc) {
		// The targets are named ROI 1 to ROI 16.
		this(mvc, "ROI Colors", roiNames());
	}

	protected ColorDialog(SpectrumMVC mvc, String title, String[] targets) {
		spectrum_mvc = mvc;
		// The combo must exist before createPanel, which adds its listener and reads its
		// selection.
		target = new JComboBox<String>(targets);
		dialog = new JDialog(spectrum_mvc.gui, title);
		dialog.getContentPane().add(createPanel());
		dialog.pack();
		// The dialog opens 50 pixels right of and below the window's corner.
		dialog.setLocation(spectrum_mvc.gui.getLocation().x + 50, spectrum_mvc.gui.getLocation().y + 50);
		dialog.setVisible(true);
	}

	protected JPanel createPanel() {
		// The chooser starts with the colour of target 0, which the combo shows first.
		chooser = new JColorChooser(getColor(0));
		target.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooser.setColor(getColor(target.getSelectedIndex()));
			}
		});
		apply = createActionButton("Apply", e -> setColor(target.getSelectedIndex(), chooser.getColor()));
		close = createActionButton("Close", e -> dispose());
		JPanel buttons = createFlowLine(apply);
		addButtons(buttons);
		buttons.add(close);

		JPanel p = createFramedPanel(chooser, buttons);
		// The target line goes at the top of the framed panel.
		p.add(createFlowLine(new JLabel("Color of:"), target), BorderLayout.NORTH, 0);
		return p;
	}

	protected void dispose() {
		dialog.dispose();
	}

	static String[] roiNames() {
		String[] s = new String[16];
		for (int i = 0; i < s.length; i++) {
			s[i] = "ROI " + (i + 1);
		}
		return s;
	}

	/** The ROI dialog adds the button that restores the factory ROI colours. */
	protected void addButtons(JPanel buttons) {
		JButton factory = new JButton("Factory Colors");
		factory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spectrum_mvc.spectrum_model.restoreFactoryROIColors();
				chooser.setColor(getColor(target.getSelectedIndex()));
				// The spectrum is repainted so the restored colours show at once.
				spectrum_mvc.gui.mca_panel.requestRepaint();
			}
		});
		buttons.add(factory);
	}

	protected Color getColor(int index) {
		// Index 0 is ROI 1, because ROI numbers start at 1.
		return spectrum_mvc.spectrum_model.getROIColor(index + 1);
	}

	protected void setColor(int index, Color c) {
		spectrum_mvc.spectrum_model.setROIColor(index + 1, c);
	}
}
