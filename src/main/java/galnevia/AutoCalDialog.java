package galnevia;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Non-modal dialog that shows the steps of the automatic Cs-137 calibration run by
 * ThreadControl.autoCalibrate(). The current step is shown in bold; Stop (Close once the
 * calibration has ended) calls ActionControl.stopAutoCalibrate().
 */
public class AutoCalDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog auto_cal_dialog;
	JLabel[] step_labels;
	JButton stop;

	/**
	 * Step texts, indexed by the step numbers of ThreadControl (1 to 4); step 5 replaces the
	 * last line when no peak was found.
	 */
	static final String[] STEPS = {
		"",
		"1. Acquiring the Cs-137 spectrum",
		"2. Finding the 662 keV peak",
		"3. Calibrating 662 keV and 32 keV",
		"4. Calibration complete",
		"No Cs-137 peak found: calibration failed"
	};

	public AutoCalDialog(SpectrumMVC mvc)
	{
		spectrum_mvc = mvc;

		auto_cal_dialog = createProgressDialog(mvc, "Automatic Calibration", () -> spectrum_mvc.actions.stopAutoCalibrate());
		auto_cal_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel steps = new JPanel(new GridLayout(4, 1, 0, 4));
		steps.setOpaque(false);
		step_labels = new JLabel[5];
		for (int i = 1; i <= 4; i++) {
			step_labels[i] = new JLabel(STEPS[i]);
			step_labels[i].setFont(step_labels[i].getFont().deriveFont(Font.PLAIN));
			steps.add(step_labels[i]);
		}

		stop = createActionButton("Stop", e -> spectrum_mvc.actions.stopAutoCalibrate());
		return createPaddedPanel(steps, stop);
	}

	/**
	 * Shows step (1 to 4, or 5 for a failed search) as the current one.
	 */
	public void displayStep(int step)
	{
		if (step == ThreadControl.AUTO_CAL_FAILED) {
			step_labels[4].setText(STEPS[5]);
			step_labels[4].setForeground(Color.RED);
			step = 4;
		}
		for (int i = 1; i <= 4; i++) {
			step_labels[i].setFont(step_labels[i].getFont().deriveFont(i == step ? Font.BOLD : Font.PLAIN));
		}
		// The last step ends the calibration; the button then only closes the dialog.
		if (step == ThreadControl.AUTO_CAL_DONE) stop.setText("Close");
		auto_cal_dialog.pack();
	}

	public void dispose()
	{
		auto_cal_dialog.dispose();
	}
}
