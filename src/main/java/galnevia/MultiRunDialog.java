package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Non-modal dialog shown while ThreadControl.launchMultiRun() works through a series: the run
 * under way, the wait between runs and the folder. Stop calls ActionControl.stopMultiRun().
 */
public class MultiRunDialog
{
	SpectrumMVC spectrum_mvc;
	JDialog multi_run_dialog;
	JLabel run_label;
	int number_of_runs;

	public MultiRunDialog(SpectrumMVC mvc, int runs, int wait, String directory)
	{
		spectrum_mvc = mvc;
		number_of_runs = runs;

		multi_run_dialog = new JDialog(spectrum_mvc.gui, "Multiple Runs");
		multi_run_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		multi_run_dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				spectrum_mvc.actions.stopMultiRun();
			}
		});
		multi_run_dialog.getContentPane().add(createPanel(wait, directory));
		multi_run_dialog.pack();
		multi_run_dialog.setLocation(
			spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2 - multi_run_dialog.getWidth()/2,
			spectrum_mvc.gui.getLocation().y + 100);
		multi_run_dialog.setVisible(true);
	}

	protected JPanel createPanel(int wait, String directory)
	{
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createBevelBorder(BevelBorder.RAISED),
			BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		p.setBackground(Color.LIGHT_GRAY);

		JPanel lines = new JPanel(new GridLayout(3, 1, 0, 4));
		lines.setOpaque(false);
		run_label = new JLabel("Run 0 of " + number_of_runs);
		lines.add(run_label);
		lines.add(new JLabel("Wait between runs: " + wait + " s"));
		lines.add(new JLabel("Folder: " + directory));
		p.add(lines, BorderLayout.CENTER);

		JButton stop = new JButton("Stop");
		stop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				spectrum_mvc.actions.stopMultiRun();
			}
		});
		JPanel button_line = new JPanel();
		button_line.setOpaque(false);
		button_line.add(stop);
		p.add(button_line, BorderLayout.SOUTH);

		return p;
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
