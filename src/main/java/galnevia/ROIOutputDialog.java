package galnevia;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The ROIOutputDialog
 * sets the pulse of the instrument's ROI output (a UCS30's): its amplitude in volts and its
 * width, read from and sent to the instrument through ActionControl's conversions.
 */
public class ROIOutputDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog roi_output_dialog;
	
	JTextField amplitude_field;
	JTextField width_field;
	JLabel message;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public ROIOutputDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		roi_output_dialog = createSettingsDialog(mvc, "ROI Output");
		roi_output_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		amplitude_field = createValueField(Double.toString(spectrum_mvc.actions.getROIAmpConverted()));
		width_field = createValueField(Integer.toString(spectrum_mvc.actions.getROIWidth()));
		message = new JLabel(" ");
		message.setForeground(Color.RED);
		
		JPanel output_panel = createTitledPanel("ROI Output Pulse", BoxLayout.PAGE_AXIS);
		output_panel.add(createValueRow("Amplitude (V)", 100, amplitude_field));
		output_panel.add(Box.createVerticalStrut(5));
		output_panel.add(createValueRow("Width", 100, width_field));
		output_panel.add(message);
		
		return createSettingsPanel(output_panel, e -> processOutput());
	}
	
	/**
	 * Sends the amplitude and the width when both are numbers (the width a whole one); otherwise
	 * the message says so, nothing is sent and the dialog stays open.
	 */
	protected void processOutput()
	{
		double amplitude;
		int width;
		try
		{
			amplitude = Double.parseDouble(amplitude_field.getText().trim());
			width = Integer.parseInt(width_field.getText().trim());
		}
		catch(NumberFormatException e)
		{
			message.setText("The amplitude must be a number and the width a whole number.");
			roi_output_dialog.pack();
			return;
		}
		
		spectrum_mvc.actions.setROIAmp(amplitude);
		spectrum_mvc.actions.setROIWidth(width);
		
		dispose();
	}
	
	protected void dispose()
	{
		roi_output_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
