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
 * The IntegralDialog (F5)
 * sets the preset integral: the run stops when the counts in the chosen ROI reach the preset.
 * 0 counts means no preset.
 */
public class IntegralDialog
{
	SpectrumMVC spectrum_mvc;
	JDialog integral_dialog;
	
	JTextField roi_field;
	JTextField counts_field;
	
	/**
	 * Builds and shows the modal dialog. The constructor returns once Ok or Cancel disposes it.
	 */
	public IntegralDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		integral_dialog = new JDialog(spectrum_mvc.gui, "Preset Integral", true);
		integral_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
									spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 100);
		integral_dialog.getContentPane().add(createIntegralDialog());
		integral_dialog.pack();
		
		integral_dialog.setVisible(true);
	}
	
	protected JPanel createIntegralDialog()
	{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		int roi = spectrum_mvc.model.getIntegralROI();
		// An unset ROI is offered as ROI 1.
		if(roi < 1) roi = 1;
		
		roi_field = createField(Integer.toString(roi));
		counts_field = createField(Integer.toString(spectrum_mvc.actions.getPresetIntegral()));
		
		JPanel integral_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Preset Integral",TitledBorder.CENTER, TitledBorder.TOP);
		integral_panel.setBorder(border);
		integral_panel.setOpaque(false);
		integral_panel.setLayout(new BoxLayout(integral_panel, BoxLayout.PAGE_AXIS));
		integral_panel.add(createRow("ROI", roi_field));
		integral_panel.add(Box.createVerticalStrut(5));
		integral_panel.add(createRow("Counts", counts_field));
		
		//BUTTONS
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processIntegral();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killIntegralDialog();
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
		
		dialog.add(integral_panel);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		
		return dialog;
	}
	
	protected JTextField createField(String text)
	{
		JTextField f = new JTextField(text);
		f.setHorizontalAlignment(JTextField.RIGHT);
		f.setMaximumSize(new Dimension(100,25));
		f.setPreferredSize(new Dimension(100,25));
		f.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return f;
	}
	
	protected JPanel createRow(String label, JTextField field)
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		JLabel l = new JLabel(label);
		l.setPreferredSize(new Dimension(60,25));
		p.add(l);
		p.add(Box.createHorizontalGlue());
		p.add(field);
		return p;
	}
	
	/**
	 * Parses a non-negative integer, or returns null after marking the field red and resetting
	 * it to "0".
	 */
	protected Integer parseField(JTextField field)
	{
		try
		{
			Integer i = new Integer(field.getText().trim());
			if(i < 0) throw new NumberFormatException();
			field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			return i;
		}
		catch(Exception e)
		{
			field.setBorder(BorderFactory.createLineBorder(Color.RED));
			field.setText("0");
			return null;
		}
	}
	
	/**
	 * Sends the preset only when both fields parse; otherwise the dialog stays open.
	 */
	protected void processIntegral()
	{
		Integer roi = parseField(roi_field);
		Integer counts = parseField(counts_field);
		
		if(roi == null || counts == null) return;
		
		spectrum_mvc.actions.setPresetIntegral(roi, counts);
		
		killIntegralDialog();
	}
	
	protected void killIntegralDialog()
	{
		integral_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
