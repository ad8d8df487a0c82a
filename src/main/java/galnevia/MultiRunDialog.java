package galnevia;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Non-modal dialog shown while ThreadControl.launchMultiRun() works through a series: the run
 * under way, the wait between runs and the folder. Stop calls ActionControl.stopMultiRun().
 */
public class MultiRunDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog multi_run_dialog;
	JLabel run_label;
	int number_of_runs;
	int wait_time;
	String directory;

	public MultiRunDialog(SpectrumMVC mvc, int runs, int wait, String directory)
	{
		spectrum_mvc = mvc;
		number_of_runs = runs;
		wait_time = wait;
		this.directory = directory;

		multi_run_dialog = createProgressDialog(mvc, "Multiple Runs", () -> spectrum_mvc.actions.stopMultiRun());
		multi_run_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel lines = new JPanel(new GridLayout(3, 1, 0, 4));
		lines.setOpaque(false);
		run_label = new JLabel("Run 0 of " + number_of_runs);
		lines.add(run_label);
		lines.add(new JLabel("Wait between runs: " + wait_time + " s"));
		lines.add(new JLabel("Folder: " + directory));

		return createPaddedPanel(lines, createActionButton("Stop", e -> spectrum_mvc.actions.stopMultiRun()));
	}

	/**
	 * Shows run (counted from 1) as the one under way.
	 */
	public void updateRunCount(int run)
	{
		run_label.setText("Run " + run + " of " + number_of_runs);
	}

	public void dispose()
	{
		multi_run_dialog.dispose();
	}
}
