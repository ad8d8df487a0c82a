package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The DwellDialog
 * sets the dwell time per channel in ms for MCS or Mossbauer acquisition, by its type.
 * The device takes the dwell in 10 ms steps, as the MCS add-in sends it.
 */
public class DwellDialog
{
	final static int MCS = 0;
	final static int MOSSBAUER = 1;
	
	SpectrumMVC spectrum_mvc;
	JDialog dwell_dialog;
	int type;
	
	JTextField dwell_field;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public DwellDialog(int type, SpectrumMVC mvc)
	{
		this.type = type;
		this.spectrum_mvc = mvc;
		
		String title = (type == MOSSBAUER) ? "Mossbauer Dwell Time" : "MCS Dwell Time";
		dwell_dialog = new JDialog(spectrum_mvc.gui, title, true);
		dwell_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
								 spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 100);
		dwell_dialog.getContentPane().add(createDwellDialog());
		dwell_dialog.pack();
		
		dwell_dialog.setVisible(true);
	}
	
	protected JPanel createDwellDialog()
	{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		dwell_field = new JTextField(Integer.toString(spectrum_mvc.actions.getDwellTime() * 10));
		dwell_field.setHorizontalAlignment(JTextField.RIGHT);
		dwell_field.setMaximumSize(new Dimension(100,25));
		dwell_field.setPreferredSize(new Dimension(100,25));
		dwell_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		JPanel dwell_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Dwell Time",TitledBorder.CENTER, TitledBorder.TOP);
		dwell_panel.setBorder(border);
		dwell_panel.setOpaque(false);
		dwell_panel.setLayout(new BoxLayout(dwell_panel, BoxLayout.LINE_AXIS));
		dwell_panel.add(Box.createHorizontalStrut(5));
		dwell_panel.add(dwell_field);
		dwell_panel.add(Box.createHorizontalStrut(5));
		dwell_panel.add(new JLabel("ms"));
		dwell_panel.add(Box.createHorizontalStrut(5));
		
		//BUTTONS
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processDwell();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killDwellDialog();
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
		
		dialog.add(dwell_panel);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		
		return dialog;
	}
	
	/**
	 * Sends the dwell in 10 ms steps (55 ms gives index 5) and updates the MCS and Mossbauer
	 * add-ins. Text that is not an integer of at least 10 ms marks the field red, resets it to
	 * "0" and keeps the dialog open.
	 */
	protected void processDwell()
	{
		Integer ms;
		
		try
		{
			ms = new Integer(dwell_field.getText().trim());
			if(ms < 10) throw new NumberFormatException();
		}
		catch(Exception e)
		{
			dwell_field.setBorder(BorderFactory.createLineBorder(Color.RED));
			dwell_field.setText("0");
			return;
		}
		
		spectrum_mvc.actions.setDwellIndex(ms / 10, true);
		
		killDwellDialog();
	}
	
	protected void killDwellDialog()
	{
		dwell_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
