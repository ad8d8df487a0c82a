/*
 * Lets the user switch the device's temperature stabilization on or off with a pair of radio
 * buttons. createPanel preselects the button that matches the controller's present state. The
 * listener handed to createSettingsPanel runs processSetup, which sends the choice to the
 * controller and then closes the dialog.
 */
package galnevia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The TemperatureStabilizationSetupDialog
 * switches the device's gain stabilization against temperature on or off.
 */
public class TemperatureStabilizationSetupDialog extends MCADialog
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
		
		setup_dialog = createSettingsDialog(mvc, "Temperature Stabilization");
		setup_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		on_radio = new JRadioButton("On"); on_radio.setOpaque(false);
		off_radio = new JRadioButton("Off"); off_radio.setOpaque(false);
		// The group keeps at most one of the two buttons selected, and one is always preselected
		// below, so on_radio not being selected means Off.
		ButtonGroup group = new ButtonGroup();
		group.add(on_radio);
		group.add(off_radio);
		
		// Because the current mode is preselected, pressing Ok without a change sends the same
		// mode again.
		if(spectrum_mvc.actions.mca_control.isTemperatureStabilizationSet())
			on_radio.setSelected(true);
		else
			off_radio.setSelected(true);
		
		JPanel stab_panel = createTitledPanel("Stabilization", BoxLayout.LINE_AXIS);
		stab_panel.add(Box.createHorizontalGlue());
		stab_panel.add(on_radio);
		stab_panel.add(Box.createHorizontalStrut(10));
		stab_panel.add(off_radio);
		stab_panel.add(Box.createHorizontalGlue());
		
		return createSettingsPanel(stab_panel, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processSetup();
			}
		});
	}
	
	protected void processSetup()
	{
		// Sends true only when On is selected, and false for Off.
		spectrum_mvc.actions.mca_control.setStabilizationMode(on_radio.isSelected());
		
		dispose();
	}
	
	protected void dispose()
	{
		setup_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
