package galnevia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The PresetTimeDialog (F4)
 * sets the preset live or real time in seconds; the run stops when it is reached.
 * 0 means no preset.
 */
public class PresetTimeDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog preset_dialog;
	
	JRadioButton live_radio;
	JRadioButton real_radio;
	JTextField time_field;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public PresetTimeDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		preset_dialog = createSettingsDialog(mvc, "Preset Time");
		preset_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		int live = spectrum_mvc.actions.getPresetLiveTime();
		int real = spectrum_mvc.actions.getPresetRealTime();
		
		live_radio = new JRadioButton("Live Time"); live_radio.setOpaque(false);
		real_radio = new JRadioButton("Real Time"); real_radio.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		group.add(live_radio);
		group.add(real_radio);
		
		// A set real time preset is shown; otherwise the live time preset (both 0 shows live).
		if(real != 0 && live == 0)
			real_radio.setSelected(true);
		else
			live_radio.setSelected(true);
		
		time_field = createValueField(Integer.toString(real_radio.isSelected() ? real : live));
		
		// Choosing a kind shows the device's preset of that kind.
		live_radio.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				time_field.setText(Integer.toString(spectrum_mvc.actions.getPresetLiveTime()));
			}
		});
		real_radio.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				time_field.setText(Integer.toString(spectrum_mvc.actions.getPresetRealTime()));
			}
		});
		
		JPanel time_panel = createTitledPanel("Preset", BoxLayout.LINE_AXIS);
		
		JPanel radio_panel = new JPanel();
		radio_panel.setOpaque(false);
		radio_panel.setLayout(new BoxLayout(radio_panel, BoxLayout.PAGE_AXIS));
		radio_panel.add(live_radio);
		radio_panel.add(real_radio);
		
		time_panel.add(radio_panel);
		time_panel.add(Box.createHorizontalStrut(10));
		time_panel.add(time_field);
		time_panel.add(Box.createHorizontalStrut(5));
		time_panel.add(new JLabel("s"));
		time_panel.add(Box.createHorizontalStrut(5));
		
		return createSettingsPanel(time_panel, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processPreset();
			}
		});
	}
	
	/**
	 * Sends the preset and points the time add-in at the same kind. A value that is not a
	 * non-negative integer marks the field red, resets it to "0" and keeps the dialog open.
	 */
	protected void processPreset()
	{
		Integer value = parseInteger(time_field, 0);
		if(value == null) return;
		
		if(live_radio.isSelected())
		{
			spectrum_mvc.actions.setPresetTimeComboBox(TimeToolBarAdd.LIVE_TIME);
			spectrum_mvc.actions.setPresetLiveTime(value);
		}
		else
		{
			spectrum_mvc.actions.setPresetTimeComboBox(TimeToolBarAdd.REAL_TIME);
			spectrum_mvc.actions.setPresetRealTime(value);
		}
		
		dispose();
	}
	
	protected void dispose()
	{
		preset_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
