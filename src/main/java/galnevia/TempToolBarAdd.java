package galnevia;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Temperature reported by the device
 */
public class TempToolBarAdd extends ToolBarAdd {
	
	JLabel temp_label, temp_value;
	
	
	public TempToolBarAdd(SpectrumMVC mvc) {
		super(mvc);
		
		minimum_width = 110;
		
		setMinimumSize(new Dimension(minimum_width, 30));
		setPreferredSize(new Dimension(120, 30));
		setMaximumSize(new Dimension(130, 30));
		
		temp_label = new JLabel("Temp");
		temp_value = new JLabel("--");
		
		add(Box.createHorizontalStrut(5));
		add(temp_label);
		add(Box.createHorizontalGlue());
		add(temp_value);
		add(Box.createHorizontalStrut(5));
	}
	
	
	/**
	 * Shows the raw reading in degrees Celsius, as calculateTemp converts it (253 gives "25.3 C").
	 */
	public void updateTemp(int t) {
		double d = spectrum_mvc.actions.calculateTemp(true, t);
		temp_value.setText(String.format("%.1f C", d));
	}
}
