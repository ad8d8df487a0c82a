package galnevia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The IntegralDialog (F5)
 * sets the preset integral: the run stops when the counts in the chosen ROI reach the preset.
 * 0 counts means no preset.
 */
public class IntegralDialog extends MCADialog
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
		
		integral_dialog = createSettingsDialog(mvc, "Preset Integral");
		integral_dialog.setVisible(true);
	}
	
	protected JPanel createPanel()
	{
		int roi = spectrum_mvc.model.getIntegralROI();
		// An unset ROI is offered as ROI 1.
		if(roi < 1) roi = 1;
		
		roi_field = createValueField(Integer.toString(roi));
		counts_field = createValueField(Integer.toString(spectrum_mvc.actions.getPresetIntegral()));
		
		JPanel integral_panel = createTitledPanel("Preset Integral", BoxLayout.PAGE_AXIS);
		integral_panel.add(createValueRow("ROI", 60, roi_field));
		integral_panel.add(Box.createVerticalStrut(5));
		integral_panel.add(createValueRow("Counts", 60, counts_field));
		
		return createSettingsPanel(integral_panel, new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processIntegral();
			}
		});
	}
	
	/**
	 * Sends the preset only when both fields hold non-negative integers; otherwise the dialog
	 * stays open with the wrong fields red and reset to "0".
	 */
	protected void processIntegral()
	{
		Integer roi = parseInteger(roi_field, 0);
		Integer counts = parseInteger(counts_field, 0);
		
		if(roi == null || counts == null) return;
		
		spectrum_mvc.actions.setPresetIntegral(roi, counts);
		
		dispose();
	}
	
	protected void dispose()
	{
		integral_dialog.dispose();
		spectrum_mvc.gui.regainFocus();
	}
}
