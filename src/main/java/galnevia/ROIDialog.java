/*
 * The energy flag is fixed when the dialog opens, so labels and parsing keep the mode in force
 * then. Set parses both fields, converts energies to channels, checks range, order and whether
 * ROIs are allowed, then asks ActionControl.setNextROI for a number. Each refusal goes through
 * refuse, which shows the reason in red, repacks and returns null. After a success the dialog
 * stays open, so further ROIs can be set.
 */
package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sets the next free ROI from a start and an end value: channels, or energies in the
 * calibration units when the calibration is shown. A refused input sets nothing and the
 * message line says why.
 */
public class ROIDialog extends MCADialog {
	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JTextField start_field;
	JTextField end_field;
	JLabel message;
	JButton set;
	JButton close;
	boolean energy;

	public ROIDialog(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		energy = spectrum_mvc.spectrum_model.isShowingCalibration();
		dialog = placeDialog(new JDialog(spectrum_mvc.gui, "Set ROI"), mvc);
		// Enter in either field presses Set.
		dialog.getRootPane().setDefaultButton(set);
		dialog.setVisible(true);
	}

	protected JPanel createPanel() {
		String units = energy ? " (" + spectrum_mvc.spectrum_model.getCalibrationUnits() + ")" : " (channel)";
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.setOpaque(false);
		start_field = new JTextField(8);
		end_field = new JTextField(8);
		fields.add(new JLabel("Start" + units + ":"));
		fields.add(start_field);
		fields.add(new JLabel("End" + units + ":"));
		fields.add(end_field);

		message = new JLabel(" ");
		message.setForeground(Color.RED);

		set = createActionButton("Set", e -> setROI());
		close = createActionButton("Close", e -> dispose());

		JPanel south = new JPanel(new BorderLayout());
		south.setOpaque(false);
		south.add(message, BorderLayout.NORTH);
		south.add(createFlowLine(set, close), BorderLayout.SOUTH);
		return createFramedPanel(fields, south);
	}

	protected void dispose() {
		dialog.dispose();
	}

	/**
	 * Returns the ROI number set, or null when nothing was set (the message says why).
	 */
	protected Integer setROI() {
		String s = start_field.getText().trim();
		String e = end_field.getText().trim();
		if (s.length() == 0 || e.length() == 0) {
			return refuse("Enter both a start and an end value.");
		}
		int start;
		int end;
		try {
			if (energy) {
				// Energies become channels here, so the range and order checks below always work
				// on channels.
				start = spectrum_mvc.spectrum_model.energyToChannel(Double.parseDouble(s));
				end = spectrum_mvc.spectrum_model.energyToChannel(Double.parseDouble(e));
			} else {
				start = Integer.parseInt(s);
				end = Integer.parseInt(e);
			}
		} catch (NumberFormatException ex) {
			return refuse(energy ? "Start and end must be numbers." : "Start and end must be whole channel numbers.");
		}
		// The last channel is the conversion gain minus one; e.g. a gain of 1024 allows channels 0
		// to 1023.
		int last = spectrum_mvc.model.getCurrentConversionGain() - 1;
		if (start < 0 || end < 0 || start > last || end > last) {
			return refuse("Channels must lie between 0 and " + last + ".");
		}
		// An ROI needs at least two channels: an end equal to the start is refused.
		if (end <= start) {
			return refuse("The end must lie above the start.");
		}
		if (!spectrum_mvc.model.allowROI()) {
			return refuse("ROIs cannot be set while acquiring.");
		}
		Integer roi = spectrum_mvc.actions.setNextROI(start, end, true);
		if (roi == null) {
			return refuse("No free ROI number: clear an ROI first.");
		}
		// The message turns black to mark success, since refuse leaves it red.
		message.setForeground(Color.BLACK);
		message.setText("ROI " + roi + " set: channels " + start + " to " + end + ".");
		dialog.pack();
		return roi;
	}

	protected Integer refuse(String why) {
		message.setForeground(Color.RED);
		message.setText(why);
		dialog.pack();
		return null;
	}
}
