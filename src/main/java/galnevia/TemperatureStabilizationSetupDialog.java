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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The TemperatureStabilizationSetupDialog
 * switches the device's gain stabilization against temperature on or off.
 */
public class TemperatureStabilizationSetupDialog
{
	SpectrumMVC spectrum_mvc;
	JDialog setup_dialog;
	
	JRadioButton on_radio;
	JRadioButton off_radio;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public TemperatureStabilizationSetupDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		setup_dialog = new JDialog(spectrum_mvc.gui, "Temperature Stabilization", true);
		setup_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
								 spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 100);
		setup_dialog.getContentPane().add(createSetupDialog());
		setup_dialog.pack();
		
		setup_dialog.setVisible(true);
	}
	
	protected JPanel createSetupDialog()
	{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		on_radio = new JRadioButton("On"); on_radio.setOpaque(false);
		off_radio = new JRadioButton("Off"); off_radio.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		group.add(on_radio);
		group.add(off_radio);
		
		if(spectrum_mvc.actions.mca_control.isTemperatureStabilizationSet())
			on_radio.setSelected(true);
		else
			off_radio.setSelected(true);
		
		JPanel stab_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Stabilization",TitledBorder.CENTER, TitledBorder.TOP);
		stab_panel.setBorder(border);
		stab_panel.setOpaque(false);
		stab_panel.setLayout(new BoxLayout(stab_panel, BoxLayout.LINE_AXIS));
		stab_panel.add(Box.createHorizontalGlue());
		stab_panel.add(on_radio);
		stab_panel.add(Box.createHorizontalStrut(10));
		stab_panel.add(off_radio);
		stab_panel.add(Box.createHorizontalGlue());
		
		//BUTTONS
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processSetup();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killSetupDialog();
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
		
		dialog.add(stab_panel);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		
		return dialog;
	}
	
	protected void processSetup()
	{
		spectrum_mvc.actions.mca_control.setStabilizationMode(on_radio.isSelected());
		
		killSetupDialog();
	}
	
	protected void killSetupDialog()
	{
		setup_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
