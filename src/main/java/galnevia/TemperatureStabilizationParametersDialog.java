package galnevia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The TemperatureStabilizationParametersDialog
 * sets the device's temperature compensation coefficient and factor.
 */
public class TemperatureStabilizationParametersDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog parameters_dialog;
	
	JTextField coefficient_field;
	JTextField factor_field;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public TemperatureStabilizationParametersDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		parameters_dialog = createSettingsDialog(mvc, "Temperature Stabilization Parameters");
		parameters_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		coefficient_field = createValueField(Double.toString(spectrum_mvc.actions.getTemperatureStabilizationCoefficient()));
		factor_field = createValueField(Double.toString(spectrum_mvc.actions.getTemperatureStabilizationFactor()));
		
		JPanel parameters_panel = createTitledPanel("Compensation", BoxLayout.PAGE_AXIS);
		parameters_panel.add(createValueRow("Coefficient", 80, coefficient_field));
		parameters_panel.add(Box.createVerticalStrut(5));
		parameters_panel.add(createValueRow("Factor", 80, factor_field));
		
		return createSettingsPanel(parameters_panel, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processParameters();
			}
		});
	}
	
	/**
	 * Parses a number, or returns null after marking the field red.
	 */
	protected Double parseField(JTextField field)
	{
		try
		{
			Double d = new Double(field.getText().trim());
			field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			return d;
		}
		catch(Exception e)
		{
			field.setBorder(BorderFactory.createLineBorder(Color.RED));
			return null;
		}
	}
	
	/**
	 * Sends both values only when both parse; otherwise the dialog stays open. The device
	 * refuses values outside its ranges (see MCAController).
	 */
	protected void processParameters()
	{
		Double coefficient = parseField(coefficient_field);
		Double factor = parseField(factor_field);
		
		if(coefficient == null || factor == null) return;
		
		spectrum_mvc.actions.setTemperatureCompensation(coefficient, factor);
		
		dispose();
	}
	
	protected void dispose()
	{
		parameters_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
