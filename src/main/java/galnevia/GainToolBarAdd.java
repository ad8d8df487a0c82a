package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Coarse and fine gain
 */
public class GainToolBarAdd extends ToolBarAdd {
	
	// Coarse gain index i is shown as 2^i, as getHumanReadCoarseGain gives it.
	final static String[] coarse_items = {"1", "2", "4", "8", "16", "32", "64"};
	
	JLabel coarse_label, fine_label;
	JComboBox coarse_combo;
	JTextField fine_value;
	
	int current_fine = 0;
	
	// True while the combo is set from the device, so the selection is not sent back.
	boolean updating = false;
	
	
	public GainToolBarAdd(SpectrumMVC mvc) {
		super(mvc);
		
		minimum_width = 230;
		
		setMinimumSize(new Dimension(minimum_width, 30));
		setPreferredSize(new Dimension(240, 30));
		setMaximumSize(new Dimension(260, 30));
		
		coarse_label = new JLabel("Coarse");
		fine_label = new JLabel("Fine");
		
		coarse_combo = new JComboBox(coarse_items);
		coarse_combo.setMinimumSize(new Dimension(55,20));
		coarse_combo.setPreferredSize(new Dimension(60,20));
		coarse_combo.setMaximumSize(new Dimension(60,20));
		coarse_combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(updating)	return;
				spectrum_mvc.actions.setCoarseGain(coarse_combo.getSelectedIndex());
				spectrum_mvc.gui.regainFocus();
			}
		});
		
		// The fine gain is typed as the gain factor (1.0 to 2.49); Enter sends it.
		fine_value = new JTextField("1.0");
		fine_value.setHorizontalAlignment(JTextField.RIGHT);
		fine_value.setMinimumSize(new Dimension(45,20));
		fine_value.setPreferredSize(new Dimension(50,20));
		fine_value.setMaximumSize(new Dimension(60,20));
		fine_value.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		fine_value.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textInput();
			}
		});
		
		add(Box.createHorizontalStrut(5));
		add(coarse_label);
		add(Box.createHorizontalStrut(5));
		add(coarse_combo);
		add(Box.createHorizontalStrut(10));
		add(fine_label);
		add(Box.createHorizontalStrut(5));
		add(fine_value);
		add(Box.createHorizontalStrut(5));
	}
	
	
	/**
	 * Non-numeric text puts the last shown fine gain back and sends nothing. The device value is
	 * kept within 0 to 255, as the settings dialog's slider does.
	 */
	public void textInput() {
		Double value;
		
		try	{	value = new Double(fine_value.getText().trim()); }
		catch(Exception e)	{
			setFineGain(current_fine);
			return;
		}
		
		int fine = spectrum_mvc.actions.calculateFineGainForDevice(value);
		if(fine < 0)	fine = 0;
		if(fine > 255)	fine = 255;
		
		spectrum_mvc.actions.setFineGain(fine);
		
		spectrum_mvc.gui.regainFocus();
	}
	
	
	/**
	 * An index outside the items (or null) leaves the selection unchanged.
	 */
	public void setCoarseGain(Integer i) {
		if(i == null || i < 0 || i >= coarse_items.length)	return;
		
		updating = true;
		coarse_combo.setSelectedIndex(i);
		updating = false;
	}
	
	
	/**
	 * Shows the device value as its gain factor with at most two decimals, e.g. 128 as "1.75".
	 */
	public void setFineGain(Integer i) {
		if(i == null)	return;
		
		current_fine = i;
		String s = Double.toString(spectrum_mvc.actions.calculateFineGainValue(i));
		if(s.length() > (s.indexOf(".") + 3))
			s = s.substring(0, s.indexOf(".") + 3);
		fine_value.setText(s);
	}
	
	
	public void setEnableState(boolean state) {
		coarse_combo.setEnabled(state);
		fine_value.setEnabled(state);
	}
}
