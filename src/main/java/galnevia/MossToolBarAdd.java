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
 * Mossbauer dwell time, preset passes and the passes done so far
 */
public class MossToolBarAdd extends ToolBarAdd {
	
	JComboBox dwell_time_combo;
	JTextField preset_passes;
	JLabel passes_value;
	
	
	public MossToolBarAdd(SpectrumMVC mvc) {
		super(mvc);
		
		minimum_width = 400;
		Dimension combo_size = new Dimension(80,30);
		
		setMinimumSize(new Dimension(minimum_width,30));
		setMaximumSize(new Dimension(450,30));
		setPreferredSize(new Dimension(450,30));
		
		JLabel dwell_label = new JLabel("Dwell Time:");
		JLabel preset_label = new JLabel("Preset Passes:");
		JLabel passes_label = new JLabel("Passes:");
		passes_value = new JLabel("0");
		
		// Same items and index steps (10 ms) as the MCS add-in.
		dwell_time_combo = new JComboBox(spectrum_mvc.model.mcs_dwell);
		dwell_time_combo.setMinimumSize(combo_size);
		dwell_time_combo.setMaximumSize(combo_size);
		dwell_time_combo.setPreferredSize(combo_size);
		
		// Runs before the listener is added, so the initial selection is not sent back.
		setInitialDwell();
		
		dwell_time_combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				processDwellSelection();
			}
		});
		
		// Pressing Enter in the field sends the preset.
		preset_passes = new JTextField(Integer.toString(spectrum_mvc.actions.getPresetPasses()));
		preset_passes.setHorizontalAlignment(JTextField.RIGHT);
		preset_passes.setMinimumSize(new Dimension(50,20));
		preset_passes.setPreferredSize(new Dimension(55,20));
		preset_passes.setMaximumSize(new Dimension(65,20));
		preset_passes.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		preset_passes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textInput();
			}
		});
		
		add(Box.createHorizontalStrut(5));
		add(dwell_label);
		add(Box.createHorizontalStrut(5));
		add(dwell_time_combo);
		add(Box.createHorizontalStrut(10));
		add(preset_label);
		add(Box.createHorizontalStrut(5));
		add(preset_passes);
		add(Box.createHorizontalStrut(10));
		add(passes_label);
		add(Box.createHorizontalStrut(5));
		add(passes_value);
		add(Box.createHorizontalStrut(5));
	}
	
	
	/**
	 * Non-integer text resets the field to "0" and sends nothing, as the time add-in's preset.
	 */
	public void textInput() {
		Integer value;
		
		try	{	value = new Integer(preset_passes.getText().trim()); }
		catch(Exception e)	{
			preset_passes.setText("0");
			return;
		}
		
		spectrum_mvc.actions.setPresetPasses(value);
		
		spectrum_mvc.gui.regainFocus();
	}
	
	
	/**
	 * Parses "N ms" or "N sec" into a dwell index in 10 ms steps, as the MCS add-in does.
	 */
	protected void processDwellSelection() {
		// true: the MCS add-in shows the new dwell too
		spectrum_mvc.actions.setDwellIndex(MCSToolBarAdd.dwellIndex((String)dwell_time_combo.getSelectedItem()),true);
		
		spectrum_mvc.gui.regainFocus();
	}
	
	
	/**
	 * On showing, the dwell chosen meanwhile in the MCS add-in is shown (not for a saved spectrum,
	 * whose inputs are off).
	 */
	public void showToolBarAdd(boolean b) {
		if ( b && dwell_time_combo != null && dwell_time_combo.isEnabled() ) setInitialDwell();
		super.showToolBarAdd(b);
	}
	
	
	public void setInitialDwell() {
		dwell_time_combo.setSelectedItem(MCSToolBarAdd.dwellString(spectrum_mvc.actions.getDwellTime()));
	}
	
	
	/**
	 * Shows a saved dwell index; null is ignored.
	 */
	public void setDwellTime(Integer dwell) {
		if ( dwell == null ) return;
		
		dwell_time_combo.setSelectedItem(MCSToolBarAdd.dwellString(dwell));
	}
	
	
	public void updatePasses(Integer passes) {
		if ( passes == null ) return;
		
		passes_value.setText(Integer.toString(passes));
	}
	
	
	public void setPasses(int passes) {
		preset_passes.setText(Integer.toString(passes));
	}
	
	
	public void toggleInputs(boolean b) {
		dwell_time_combo.setEnabled(b);
		preset_passes.setEnabled(b);
	}
}
