package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The RadonDialog turns the net count rate of a radon canister's ROI into a radon concentration
 * with the exposure time, detector efficiency, canister calibration factor and the time until
 * counting. The inputs and the result are kept with the spectrum, so they can be saved and printed.
 */
public class RadonDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog radon_dialog;

	JTextField roi_field;
	JTextField cpm_field;
	JTextField exposure_field;
	JTextField efficiency_field;
	JTextField canister_field;
	JTextField wait_field;
	JLabel result_label;

	/**
	 * Builds and shows the modal dialog; it returns once the dialog is closed.
	 */
	public RadonDialog(SpectrumMVC mvc)
	{
		spectrum_mvc = mvc;

		radon_dialog = packDialog(new JDialog(spectrum_mvc.gui, "Radon Measurement", true));
		radon_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.setBackground(Color.LIGHT_GRAY);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setPreferredSize(new Dimension(440, 300));

		RadonModel r = spectrum_mvc.spectrum_model.getRadonModel();

		roi_field = new JTextField("1");
		cpm_field = new JTextField();
		exposure_field = new JTextField(r == null ? "" : Double.toString(r.exposure_time / 60));
		efficiency_field = new JTextField(r == null ? "" : Double.toString(r.detector_efficiency));
		canister_field = new JTextField(r == null ? "" : Double.toString(r.cannister_calibration_factor));
		wait_field = new JTextField(r == null ? "" : Double.toString(r.time_until_count / 60));
		result_label = new JLabel("--");
		setNetCPM();

		roi_field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setNetCPM();
			}
		});

		JButton calculate = createActionButton("Calculate", e -> calculate());
		JButton save = createActionButton("Save", e -> { if (calculate() != null) spectrum_mvc.actions.saveRadon(); });
		JButton print = createActionButton("Print", e -> { if (calculate() != null) spectrum_mvc.actions.printRadon(); });
		JButton close = createActionButton("Close", e -> dispose());

		panel.add(new JLabel("ROI"));						panel.add(roi_field);
		panel.add(new JLabel("Net Counts per Minute"));		panel.add(cpm_field);
		panel.add(new JLabel("Exposure Time (hours)"));		panel.add(exposure_field);
		panel.add(new JLabel("Detector Efficiency"));		panel.add(efficiency_field);
		panel.add(new JLabel("Canister Calibration Factor"));	panel.add(canister_field);
		panel.add(new JLabel("Time Until Count (hours)"));	panel.add(wait_field);
		panel.add(new JLabel("Radon (pCi/L)"));				panel.add(result_label);
		panel.add(calculate);								panel.add(save);
		panel.add(print);									panel.add(close);
		return panel;
	}

	protected void dispose()
	{
		radon_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}

	/**
	 * The net counts of the chosen ROI per minute of live time, to two decimals.
	 */
	protected void setNetCPM()
	{
		try {
			ROIData roi = spectrum_mvc.actions.getROIData(Integer.parseInt(roi_field.getText().trim()));
			double live_minutes = spectrum_mvc.actions.getElapsedLiveTime() / 60;
			if (roi != null && live_minutes > 0) {
				cpm_field.setText(Double.toString(Math.round(roi.net / live_minutes * 100) / 100.0));
			}
		} catch (NumberFormatException e) {
			cpm_field.setText("");
		}
	}

	/**
	 * Computes the concentration from the fields; an empty or non-numeric field is refused and
	 * nothing is computed. Returns the result, or null when refused.
	 */
	protected Double calculate()
	{
		RadonModel r = new RadonModel();
		try {
			r.net_cpm = Double.parseDouble(cpm_field.getText().trim());
			r.exposure_time = Double.parseDouble(exposure_field.getText().trim()) * 60;
			r.detector_efficiency = Double.parseDouble(efficiency_field.getText().trim());
			r.cannister_calibration_factor = Double.parseDouble(canister_field.getText().trim());
			r.time_until_count = Double.parseDouble(wait_field.getText().trim()) * 60;
		} catch (NumberFormatException e) {
			result_label.setText("--");
			spectrum_mvc.dialogs.warningDialog("Every field needs a number.", "Radon");
			return null;
		}
		double radon = spectrum_mvc.actions.calculateRadon(r);
		spectrum_mvc.spectrum_model.setRadonModel(r);
		result_label.setText(ActionControl.trimToSignificantDigits(radon, 4));
		return radon;
	}
}
