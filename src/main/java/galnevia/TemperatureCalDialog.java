package galnevia;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Non-modal dialog that counts the temperature calibration runs of
 * ThreadControl.tempCalibrate() and shows the temperature each ended at. Stop calls
 * ActionControl.stopTempCalibrate().
 */
public class TemperatureCalDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog temp_cal_dialog;
	JLabel run_label;
	JLabel temp_label;
	int run_number = 0;

	public TemperatureCalDialog(SpectrumMVC mvc)
	{
		spectrum_mvc = mvc;

		temp_cal_dialog = createProgressDialog(mvc, "Temperature Calibration", () -> spectrum_mvc.actions.stopTempCalibrate());
		temp_cal_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel lines = new JPanel(new GridLayout(3, 1, 0, 4));
		lines.setOpaque(false);
		run_label = new JLabel("Runs completed: 0");
		temp_label = new JLabel("Temperature: -");
		lines.add(new JLabel("Calibration runs in progress..."));
		lines.add(run_label);
		lines.add(temp_label);

		return createPaddedPanel(lines, createActionButton("Stop", e -> spectrum_mvc.actions.stopTempCalibrate()));
	}

	/**
	 * Counts one more finished run, which ended at temp degrees Celsius.
	 */
	public void incrementRunNumber(double temp)
	{
		run_number++;
		run_label.setText("Runs completed: " + run_number);
		temp_label.setText("Temperature: " + String.format("%.1f", temp) + " C");
	}

	public void dispose()
	{
		temp_cal_dialog.dispose();
	}
}
