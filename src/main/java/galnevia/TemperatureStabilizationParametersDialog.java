package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The TemperatureStabilizationParametersDialog
 * sets the device's temperature compensation coefficient and factor.
 */
public class TemperatureStabilizationParametersDialog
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
		
		parameters_dialog = new JDialog(spectrum_mvc.gui, "Temperature Stabilization Parameters", true);
		parameters_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
									  spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 100);
		parameters_dialog.getContentPane().add(createParametersDialog());
		parameters_dialog.pack();
		
		parameters_dialog.setVisible(true);
	}
	
	protected JPanel createParametersDialog()
	{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		coefficient_field = createField(Double.toString(spectrum_mvc.actions.getTemperatureStabilizationCoefficient()));
		factor_field = createField(Double.toString(spectrum_mvc.actions.getTemperatureStabilizationFactor()));
		
		JPanel parameters_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Compensation",TitledBorder.CENTER, TitledBorder.TOP);
		parameters_panel.setBorder(border);
		parameters_panel.setOpaque(false);
		parameters_panel.setLayout(new BoxLayout(parameters_panel, BoxLayout.PAGE_AXIS));
		parameters_panel.add(createRow("Coefficient", coefficient_field));
		parameters_panel.add(Box.createVerticalStrut(5));
		parameters_panel.add(createRow("Factor", factor_field));
		
		//BUTTONS
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processParameters();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killParametersDialog();
			}
		});
		
		JPanel button_panel = new JPanel();
		button_panel.setOpaque(false);
		button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.LINE_AXIS));
		button_panel.add(Box.createHorizontalGlue());
		button_panel.add(ok_button);
		button_panel.add(Box.createHorizontalStrut(10));
		button_panel.add(cancel_button);
		button_panel.add(Box.createHorizontalGlue());
		
		dialog.add(parameters_panel);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		
		return dialog;
	}
	
	protected JTextField createField(String text)
	{
		JTextField f = new JTextField(text);
		f.setHorizontalAlignment(JTextField.RIGHT);
		f.setMaximumSize(new Dimension(100,25));
		f.setPreferredSize(new Dimension(100,25));
		f.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return f;
	}
	
	protected JPanel createRow(String label, JTextField field)
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		JLabel l = new JLabel(label);
		l.setPreferredSize(new Dimension(80,25));
		p.add(l);
		p.add(Box.createHorizontalGlue());
		p.add(field);
		return p;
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
		
		killParametersDialog();
	}
	
	protected void killParametersDialog()
	{
		parameters_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
