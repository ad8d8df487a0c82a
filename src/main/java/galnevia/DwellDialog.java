package galnevia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The DwellDialog
 * sets the dwell time per channel in ms for MCS or Mossbauer acquisition, by its type.
 * The device takes the dwell in 10 ms steps, as the MCS add-in sends it.
 */
public class DwellDialog extends MCADialog
{
	final static int MCS = 0;
	final static int MOSSBAUER = 1;
	
	SpectrumMVC spectrum_mvc;
	JDialog dwell_dialog;
	
	JTextField dwell_field;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public DwellDialog(int type, SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		String title = (type == MOSSBAUER) ? "Mossbauer Dwell Time" : "MCS Dwell Time";
		dwell_dialog = createSettingsDialog(mvc, title);
		dwell_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		dwell_field = createValueField(Integer.toString(spectrum_mvc.actions.getDwellTime() * 10));
		
		JPanel dwell_panel = createTitledPanel("Dwell Time", BoxLayout.LINE_AXIS);
		dwell_panel.add(Box.createHorizontalStrut(5));
		dwell_panel.add(dwell_field);
		dwell_panel.add(Box.createHorizontalStrut(5));
		dwell_panel.add(new JLabel("ms"));
		dwell_panel.add(Box.createHorizontalStrut(5));
		
		return createSettingsPanel(dwell_panel, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processDwell();
			}
		});
	}
	
	/**
	 * Sends the dwell in 10 ms steps (55 ms gives index 5) and updates the MCS and Mossbauer
	 * add-ins. Text that is not an integer of at least 10 ms marks the field red, resets it to
	 * "0" and keeps the dialog open.
	 */
	protected void processDwell()
	{
		Integer ms = parseInteger(dwell_field, 10);
		if(ms == null) return;
		
		spectrum_mvc.actions.setDwellIndex(ms / 10, true);
		
		dispose();
	}
	
	protected void dispose()
	{
		dwell_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
