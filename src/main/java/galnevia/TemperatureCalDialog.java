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
 * Non-modal dialog that counts the temperature calibration runs of
 * ThreadControl.tempCalibrate() and shows the temperature each ended at. Stop calls
 * ActionControl.stopTempCalibrate().
 */
public class TemperatureCalDialog
{
	SpectrumMVC spectrum_mvc;
	JDialog temp_cal_dialog;
	JLabel run_label;
	JLabel temp_label;
	int run_number = 0;

	public TemperatureCalDialog(SpectrumMVC mvc)
	{
		spectrum_mvc = mvc;

		temp_cal_dialog = new JDialog(spectrum_mvc.gui, "Temperature Calibration");
		temp_cal_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		temp_cal_dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				spectrum_mvc.actions.stopTempCalibrate();
			}
		});
		temp_cal_dialog.getContentPane().add(createPanel());
		temp_cal_dialog.pack();
		temp_cal_dialog.setLocation(
			spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2 - temp_cal_dialog.getWidth()/2,
			spectrum_mvc.gui.getLocation().y + 100);
		temp_cal_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createBevelBorder(BevelBorder.RAISED),
			BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		p.setBackground(Color.LIGHT_GRAY);

		JPanel lines = new JPanel(new GridLayout(3, 1, 0, 4));
		lines.setOpaque(false);
		run_label = new JLabel("Runs completed: 0");
		temp_label = new JLabel("Temperature: -");
		lines.add(new JLabel("Calibration runs in progress..."));
		lines.add(run_label);
		lines.add(temp_label);
		p.add(lines, BorderLayout.CENTER);

		JButton stop = new JButton("Stop");
		stop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				spectrum_mvc.actions.stopTempCalibrate();
			}
		});
		JPanel button_line = new JPanel();
		button_line.setOpaque(false);
		button_line.add(stop);
		p.add(button_line, BorderLayout.SOUTH);

		return p;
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
