/*
 * Two rows are stacked down the panel: the upper one shows the selected channel, and the lower one
 * shows the ROI read-outs and the entry fields. The panel itself listens to Set and to Enter in
 * the end field, checks the typed channels and passes them to ActionControl.setNextROI. The
 * pha_state and calibrated flags, set by their setters, decide the text that updateChannelData and
 * showROIValues write. base_font is kept so that resetFontSizeOnClear can undo the smaller counts
 * font.
 */
package galnevia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Read-outs under the spectrum: the selected channel (channel, counts and its energy or time),
 * and the ROI under it (number, range, gross, net, centroid, FWHM) with fields to enter an ROI
 * by its start and end channels.
 */
public class BottomInfoPanel extends JPanel implements ActionListener {

	SpectrumMVC spectrum_mvc;
	/**
	 * Chooses whether energies and ROI values carry calibration units; false until setCalibrated
	 * says otherwise.
	 */
	boolean calibrated = false;
	/**
	 * False in MCS and Mossbauer modes, where the value read out is a time and the ROI row is
	 * hidden.
	 */
	boolean pha_state = true;
	Font base_font = new Font("Dialog", Font.BOLD, 12);

	JLabel channel, counts, energy;
	JLabel roi, gross, net, centroid, fwhm;
	JTextField roi_start, roi_end;
	JButton roi_set;
	JPanel roi_panel;

	public BottomInfoPanel(Dimension preferred, SpectrumMVC mvc) {
		spectrum_mvc = mvc;

		setBackground(Color.LIGHT_GRAY);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		// The height is fixed at 56 for the two rows; only the width follows the window.
		setPreferredSize(new Dimension(preferred.width, 56));

		JPanel channel_panel = row();
		channel = label(channel_panel, 110);
		counts = label(channel_panel, 150);
		energy = label(channel_panel, 200);
		add(channel_panel);

		roi_panel = row();
		roi = label(roi_panel, 60);
		gross = label(roi_panel, 120);
		net = label(roi_panel, 110);
		centroid = label(roi_panel, 160);
		fwhm = label(roi_panel, 130);
		roi_panel.add(new JLabel("ROI from"));
		roi_start = new JTextField(5);
		roi_panel.add(roi_start);
		roi_panel.add(new JLabel("to"));
		roi_end = new JTextField(5);
		roi_panel.add(roi_end);
		roi_set = new JButton("Set");
		// The button takes no focus, so clicking Set leaves keyboard focus where it was.
		roi_set.setFocusable(false);
		roi_set.setToolTipText("Set an ROI from the start to the end channel");
		roi_set.addActionListener(this);
		// Enter in the end field sets the ROI like Set does; the start field has no listener.
		roi_end.addActionListener(this);
		roi_panel.add(roi_set);
		add(roi_panel);

		// This runs after both rows exist, because setFonts walks both of them.
		setFonts(base_font);
		clearChannelData();
		clearROIData();
	}

	private JPanel row() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		p.setOpaque(false);
		return p;
	}

	private JLabel label(JPanel p, int width) {
		JLabel l = new JLabel();
		l.setPreferredSize(new Dimension(width, 20));
		p.add(l);
		return l;
	}

	/** Sets an ROI from the typed start and end channels. */
	public void actionPerformed(ActionEvent e) {
		int start, end;
		try {
			start = Integer.parseInt(roi_start.getText().trim());
			end = Integer.parseInt(roi_end.getText().trim());
		} catch (NumberFormatException ex) {
			spectrum_mvc.dialogs.warningDialog("The ROI start and end must be channel numbers.", "ROI Entry");
			return;
		}
		// Valid channels run from 0 to the conversion gain minus one: with 1024 channels, 10 to 20
		// is accepted, while 1000 to 1024 or 20 to 10 is refused.
		int max = spectrum_mvc.model.getCurrentConversionGain() - 1;
		if (start < 0 || end > max || end < start) {
			spectrum_mvc.dialogs.warningDialog("The ROI must lie within channels 0 to " + max +
					" and end at or after its start.", "ROI Entry");
			return;
		}
		spectrum_mvc.actions.setNextROI(start, end, true);
		// gui may still be null while the window is being built.
		if (spectrum_mvc.gui != null)	spectrum_mvc.gui.regainFocus();
	}

	private String units() {
		// Gives an empty string when there is no spectrum model or it has no units.
		String s = spectrum_mvc.spectrum_model == null ? null : spectrum_mvc.spectrum_model.getCalibrationUnits();
		return s == null ? "" : s;
	}

	private static String number(double d) {
		return String.format("%.2f", d);
	}

	/**
	 * value is the energy in a calibrated PHA mode, the time in MCS modes, and -1 otherwise.
	 */
	public void updateChannelData(int c, long n, double value) {
		channel.setText("Channel: " + c);
		counts.setText("Counts: " + n);
		if (value < 0)					energy.setText("");
		else if (!pha_state)			energy.setText("Time: " + number(value) + " s");
		else if (calibrated)			energy.setText("Energy: " + number(value) + " " + units());
		else							energy.setText("");
		// Very large counts get a smaller font; erase restores it (resetFontSizeOnClear)
		if (counts.getText().length() > 16)	counts.setFont(base_font.deriveFont(base_font.getSize2D() - 2));
	}

	public void clearChannelData() {
		channel.setText("Channel: -");
		counts.setText("Counts: -");
		energy.setText("");
	}

	/** The ROI under the selected channel, as ActionControl.getROIData fills it. */
	public void updateROIData(ROIData d) {
		if (d == null) {
			clearROIData();
			return;
		}
		roi.setText("ROI " + d.roi_number);
		// The ROI's own colour behind its number
		roi.setOpaque(d.color != null);
		// A null colour leaves the label transparent because of the line above.
		roi.setBackground(d.color);
		showROIValues(d.gross, d.net, d.centroid, d.fwhm);
	}

	public void updateROIData(long g, long n, double c, double f) {
		roi.setText("ROI");
		roi.setOpaque(false);
		showROIValues(g, n, c, f);
	}

	private void showROIValues(long g, long n, double c, double f) {
		// Units are added only when calibrated, otherwise centroid and FWHM stay in channels.
		String u = calibrated ? " " + units() : "";
		gross.setText("Gross: " + g);
		net.setText("Net: " + n);
		centroid.setText("Centroid: " + number(c) + u);
		// A FWHM of zero or less shows "-" instead of a number.
		fwhm.setText("FWHM: " + (f > 0 ? number(f) + u : "-"));
	}

	public void setROIRange(int start, int end) {
		roi_start.setText(String.valueOf(start));
		roi_end.setText(String.valueOf(end));
	}

	public void clearROIData() {
		roi.setText("ROI: -");
		roi.setOpaque(false);
		roi.repaint();
		gross.setText("");
		net.setText("");
		centroid.setText("");
		fwhm.setText("");
	}

	public void clearROIInput() {
		roi_start.setText("");
		roi_end.setText("");
	}

	/** Enables the ROI entry. */
	public void toggleROI(boolean b) {
		roi_start.setEnabled(b);
		roi_end.setEnabled(b);
		roi_set.setEnabled(b);
	}

	/** MCS and Mossbauer modes have no ROIs: their read-outs are hidden. */
	public void setPHAState(boolean b) {
		pha_state = b;
		roi_panel.setVisible(b);
		revalidate();
	}

	public void setCalibrated(boolean b) {
		calibrated = b;
	}

	public void setFonts(Font f) {
		base_font = f;
		// Only the direct children of the two rows get the font.
		for (JPanel p : new JPanel[] { (JPanel)channel.getParent(), roi_panel }) {
			for (Component c : p.getComponents())	c.setFont(f);
		}
	}

	public void resetFontSizeOnClear() {
		// Applying base_font to every label again undoes the smaller counts font.
		setFonts(base_font);
	}

	public void setVisible(Boolean b) {
		// The parent is revalidated so the surrounding layout gives or takes back the panel's
		// space.
		super.setVisible(b);
		if (getParent() != null)	getParent().revalidate();
	}
}
