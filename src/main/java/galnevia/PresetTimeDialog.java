package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The PresetTimeDialog (F4)
 * sets the preset live or real time in seconds; the run stops when it is reached.
 * 0 means no preset.
 */
public class PresetTimeDialog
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
		
		preset_dialog = new JDialog(spectrum_mvc.gui, "Preset Time", true);
		preset_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
								  spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 100);
		preset_dialog.getContentPane().add(createPresetDialog());
		preset_dialog.pack();
		
		preset_dialog.setVisible(true);
	}
	
	protected JPanel createPresetDialog()
	{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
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
		
		time_field = new JTextField(Integer.toString(real_radio.isSelected() ? real : live));
		time_field.setHorizontalAlignment(JTextField.RIGHT);
		time_field.setMaximumSize(new Dimension(100,25));
		time_field.setPreferredSize(new Dimension(100,25));
		time_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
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
		
		JPanel time_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Preset",TitledBorder.CENTER, TitledBorder.TOP);
		time_panel.setBorder(border);
		time_panel.setOpaque(false);
		time_panel.setLayout(new BoxLayout(time_panel, BoxLayout.LINE_AXIS));
		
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
		
		//BUTTONS
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processPreset();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killPresetDialog();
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
		
		dialog.add(time_panel);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		
		return dialog;
	}
	
	/**
	 * Sends the preset and points the time add-in at the same kind. A value that is not a
	 * non-negative integer marks the field red, resets it to "0" and keeps the dialog open.
	 */
	protected void processPreset()
	{
		Integer value;
		
		try
		{
			value = new Integer(time_field.getText().trim());
			if(value < 0) throw new NumberFormatException();
		}
		catch(Exception e)
		{
			time_field.setBorder(BorderFactory.createLineBorder(Color.RED));
			time_field.setText("0");
			return;
		}
		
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
		
		killPresetDialog();
	}
	
	protected void killPresetDialog()
	{
		preset_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
