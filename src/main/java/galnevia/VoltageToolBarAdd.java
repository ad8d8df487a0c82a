package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * High voltage value and on/off switch
 */
public class VoltageToolBarAdd extends ToolBarAdd {
	
	JLabel volt_label, volt_units;
	JTextField volt_value;
	JCheckBox volt_on;
	
	int current_voltage = 0;
	
	
	public VoltageToolBarAdd(SpectrumMVC mvc) {
		super(mvc);
		
		minimum_width = 170;
		
		setMinimumSize(new Dimension(minimum_width, 30));
		setPreferredSize(new Dimension(180, 30));
		setMaximumSize(new Dimension(200, 30));
		
		volt_label = new JLabel("HV");
		volt_units = new JLabel("V");
		
		// Pressing Enter in the field sends the value.
		volt_value = new JTextField("0");
		volt_value.setHorizontalAlignment(JTextField.RIGHT);
		volt_value.setMinimumSize(new Dimension(50,20));
		volt_value.setPreferredSize(new Dimension(55,20));
		volt_value.setMaximumSize(new Dimension(60,20));
		volt_value.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		volt_value.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textInput();
			}
		});
		
		// Only a click fires the listener; setVoltageState does not send anything back.
		volt_on = new JCheckBox("On");
		volt_on.setOpaque(false);
		volt_on.setFocusable(false);
		volt_on.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spectrum_mvc.actions.toggleHighVoltage(volt_on.isSelected());
				spectrum_mvc.gui.regainFocus();
			}
		});
		
		add(Box.createHorizontalStrut(5));
		add(volt_label);
		add(Box.createHorizontalStrut(5));
		add(volt_value);
		add(Box.createHorizontalStrut(2));
		add(volt_units);
		add(Box.createHorizontalStrut(5));
		add(volt_on);
		add(Box.createHorizontalStrut(5));
	}
	
	
	/**
	 * Non-integer text puts the last shown voltage back and sends nothing.
	 */
	public void textInput() {
		Integer value;
		
		try	{	value = new Integer(volt_value.getText().trim()); }
		catch(Exception e)	{
			volt_value.setText(Integer.toString(current_voltage));
			return;
		}
		
		// setHighVoltage caps the value for the device and shows the capped value here.
		spectrum_mvc.actions.setHighVoltage(value);
		
		spectrum_mvc.gui.regainFocus();
	}
	
	
	public void setHighVoltageValue(int hv) {
		current_voltage = hv;
		volt_value.setText(Integer.toString(hv));
	}
	
	
	public void setVoltageState(boolean b) {
		volt_on.setSelected(b);
	}
}
