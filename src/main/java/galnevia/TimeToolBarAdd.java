/*
 * Shows the preset setting and the elapsed live and real times in one toolbar row. Choosing a
 * combo item reloads the preset field from the actions' live or real preset. Pressing Enter in the
 * field parses an integer and sends it to the matching preset setter. updateLiveTime and
 * updateRealTime write whole seconds and shorten their labels when the text no longer fits. Most
 * user paths end by handing focus back to the GUI through regainFocus.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Display running data times
 */
public class TimeToolBarAdd extends ToolBarAdd {
	/**
	 * Indices into StateValues.preset_items: textInput compares the combo text with these entries,
	 * and setPresetComboItem selects them by index.
	 */
	final static int LIVE_TIME = 0;
	final static int REAL_TIME = 1;
	
	JLabel preset, real_label, real_value, live_label, live_value;
	JComboBox preset_combo;
	JTextField preset_value;
	JSeparator preset_split, live_split;
	JPanel real, live;
	
	/**
	 * Caps the live and real subpanels at 115 px; once laid out, their widths are what
	 * testTimeSize measures against.
	 */
	int time_length = 115;
	
	
	public TimeToolBarAdd(SpectrumMVC mvc) {
		super(mvc);

		// SupplementalToolBar.componentResized adds this 400 to the volts and gains minimums when
		// it decides whether to hide the gains.
		minimum_width = 400;
		
		setMinimumSize(new Dimension(minimum_width, 30));
		setPreferredSize(new Dimension(420, 30));
		setMaximumSize(new Dimension(500, 30));
		
		// Create the labels and value fields for the preset
		preset = new JLabel("Preset");
		
		preset_combo = new JComboBox( StateValues.preset_items );
		preset_combo.setMaximumSize(new Dimension(90,20));
		preset_combo.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent e) {
				// Matching is by substring, so an item containing neither "Live" nor "Real" leaves
				// the field as it is; focus is returned either way.
				String s = preset_combo.getSelectedItem().toString();
				
				if(s.contains("Live"))	{
					setPresetValue(spectrum_mvc.actions.getPresetLiveTime(), "Live");
				}
				else if(s.contains("Real"))	{
					setPresetValue(spectrum_mvc.actions.getPresetRealTime(), "Real");
				}
				
				spectrum_mvc.gui.regainFocus();
			}
		});

		preset_value = new JTextField("0");
		preset_value.setHorizontalAlignment(JTextField.RIGHT);
		preset_value.setMinimumSize(new Dimension(65,20));
		preset_value.setPreferredSize(new Dimension(65,20));
		preset_value.setMaximumSize(new Dimension(85,20));
		preset_value.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		preset_value.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A JTextField fires its ActionEvent when Enter is pressed, so typed values are
				// only applied on Enter.
				textInput();
			}
		});
		
		preset_split = new JSeparator(JSeparator.VERTICAL);
		preset_split.setMaximumSize(new Dimension(4,30));
		
		live_split = new JSeparator(JSeparator.VERTICAL);
		live_split.setMaximumSize(new Dimension(4,30));

		// Create panels for the live and real to control the resize properties
		live = new JPanel();
		live.setOpaque(false);
		live.setLayout(new BoxLayout(live, BoxLayout.LINE_AXIS));
		live.setMaximumSize(new Dimension(time_length, 28));
		
		real = new JPanel();
		real.setOpaque(false);
		real.setLayout(new BoxLayout(real, BoxLayout.LINE_AXIS));
		real.setMaximumSize(new Dimension(time_length, 28));
		
		// Create the time display
		live_label = new JLabel("Live Time");
		live_value = new JLabel("0");
		
		real_label = new JLabel("Real Time");
		real_value = new JLabel("0");

		// Place withing the subpanels for ease of resize
		live.add(live_label);
		live.add(Box.createHorizontalGlue());
		live.add(live_value);

		real.add(real_label);
		real.add(Box.createHorizontalGlue());
		real.add(real_value);
		
		// Add to the base panel
		add(Box.createHorizontalStrut(2));
		add(preset);
		add(Box.createHorizontalStrut(5));
		add(preset_combo);
		add(Box.createHorizontalStrut(5));
		add(preset_value);

		add(Box.createHorizontalStrut(2));
		add(preset_split);
		add(Box.createHorizontalStrut(2));
		add(live);
		add(Box.createHorizontalStrut(2));
		add(live_split);
		add(Box.createHorizontalStrut(2));
		add(real);
		add(Box.createHorizontalStrut(2));
	}

	
	public void textInput()	{
		System.out.println("Handle input " + preset_value.getText());
		
		// Input that is not an integer, such as "12a" or an empty field, resets the field to "0"
		// and returns before any setter is called and without regaining focus.
		Integer value;

		// Try to get the value from the preset field
		try	{ 	value = new Integer(preset_value.getText()); }
		catch(Exception e)	{
			// Replace the value with zero
			preset_value.setText("0");
			return;
		}
		
		// Uses exact string equality here, unlike the substring test in the combo listener.
		String selected = preset_combo.getSelectedItem().toString();
		// The item is the live time
		if(selected.compareTo(StateValues.preset_items[LIVE_TIME]) == 0)
			spectrum_mvc.actions.setPresetLiveTime(value);
		else	{
			// The item is the real_time
			selected = preset_combo.getSelectedItem().toString();
			if(selected.compareTo(StateValues.preset_items[REAL_TIME]) == 0)
				spectrum_mvc.actions.setPresetRealTime(value);
			else	{
				// The third preset item is not applied
				selected = preset_combo.getSelectedItem().toString();
				if(selected.compareTo(StateValues.preset_items[2]) == 0)	{
				}
			}
		}
		
		spectrum_mvc.gui.regainFocus();
	}
	
	
	public void updateLiveTime(double t)	{
		// The cast truncates toward zero, so 12.9 s shows as "12s".
		String text = Integer.toString((int) t)+"s";
		live_value.setText(text);
		
		// Before layout the panel width is 0, and any text measures at least 5 px, so the first
		// update abbreviates the label at once. Once shortened, the label is never restored, and
		// the length check stops it from being set again.
		FontMetrics fm = live_value.getFontMetrics(live_value.getFont());
		
		// Test for resize
		if(testTimeSize(fm, live_value.getText(), live_label.getText(), live.getWidth()))	{
			if(live_label.getText().length() > 2)	live_label.setText("LT");
		}
	}
	
	
	public void updateRealTime(double t)	{
		String text = Integer.toString((int) t)+"s";
		real_value.setText(text);

		FontMetrics fm = real_value.getFontMetrics(real_value.getFont());
		
		// Test for resize
		if(testTimeSize(fm, real_value.getText(), real_label.getText(), real.getWidth()))	{
			if(real_label.getText().length() > 2)	real_label.setText("RT");
		}
	}
	
	 
	/**
	 * Only the width of the two strings joined matters, so their order does not. For example, 110
	 * px of text plus the 5 px margin gives 115, which exceeds an available width of 114 and
	 * returns true.
	 */
	protected boolean testTimeSize(FontMetrics fm, String label, String time, int available)	{
		int size = fm.stringWidth(label + time)+5;
		
		if(size > available)	return true;
		else	return false;
	}

	
	public void setPresetValue(int t, String type)	{
		String selected = preset_combo.getSelectedItem().toString();
		// A value whose type is not the selected item is dropped, so the field only ever shows the
		// selected preset.
		if(selected.contains(type))	preset_value.setText(Integer.toString(t));
	}

	
	/**
	 * Only the preset controls are toggled; the time labels are display only.
	 */
	public void setEnableState(boolean state) {
		
		preset_combo.setEnabled(state);
		preset_value.setEnabled(state);
	}


	/**
	 * Only LIVE_TIME and REAL_TIME are applied. Other values are ignored.
	 */
	public void setPresetComboItem(int index) {
		// setSelectedIndex fires the combo's ActionListener, which reloads the preset field for
		// the new selection.
		if(index == LIVE_TIME)		preset_combo.setSelectedIndex(LIVE_TIME);
		else if(index == REAL_TIME)	preset_combo.setSelectedIndex(REAL_TIME);
	}
}
