package galnevia;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

//**************************
// EnergyAbundanceDialog
//**************************
/**
 * Energy (keV) and abundance of one isotope peak. EDIT_MODE starts from the given peak and
 * abundance, ADD_MODE starts empty. OK hands the values to the IsotopePeakEditDialog; an empty
 * or non-numeric energy, or an abundance that is not a number or percentage, is refused.
 */
public class EnergyAbundanceDialog extends MCADialog
	{
	final static int		EDIT_MODE	= 1;
	final static int		ADD_MODE	= 2;
	SpectrumMVC				spectrum_mvc;
	int						mode;
	IsotopePeakEditDialog	peak_edit;
	Double					old_energy;
	JDialog					energy_dialog;
	JTextField				energy_field;
	JTextField				abundance_field;
	int						length		= 300;

	public EnergyAbundanceDialog(SpectrumMVC mvc, int in_mode, IsotopePeakEditDialog iso_edit,
			Double peak, String abundance, IsotopeData iso)
		{
		spectrum_mvc	= mvc;
		mode			= in_mode;
		peak_edit		= iso_edit;
		old_energy		= mode == EDIT_MODE ? peak : null;
		energy_field	= new JTextField(peak == null ? "" : peak.toString());
		abundance_field	= new JTextField(abundance == null ? "" : abundance);
		String title	= (mode == EDIT_MODE ? "Edit Peak" : "Add Peak");
		if (iso != null)	title += " - " + iso.getName();
		energy_dialog	= packDialog(new JDialog(iso_edit.edit_dialog, title));
		energy_dialog.setVisible(true);
		}

	@Override
	protected JPanel createPanel()
		{
		JPanel p = createRaisedPanel(null);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		Dimension line = new Dimension(length, 32);
		Dimension half = new Dimension(length / 2 - 10, 28);
		p.add(createFieldLine("Energy (keV)", energy_field, line, half));
		p.add(createFieldLine("Abundance", abundance_field, line, half));

		JPanel button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
		button_panel.add(Box.createHorizontalGlue());
		addButton(button_panel, "OK", e -> processDialog());
		addButton(button_panel, "Cancel", e -> dispose());
		p.add(button_panel);
		return p;
		}

	/**
	 * Returns false, with a warning and the dialog left open, when the input is refused.
	 */
	public boolean processDialog()
		{
		Double energy = null;
		try
			{
			energy = Double.valueOf(energy_field.getText().trim());
			}
		catch (NumberFormatException e)
			{
			energy = null;
			}
		String abundance = abundance_field.getText().trim();
		if (energy == null || !(energy > 0))
			{
			spectrum_mvc.dialogs.warningDialog("Enter the peak energy in keV.", "Peak Energy");
			return false;
			}
		if (abundance.length() > 0 && spectrum_mvc.actions.createPercentageValue(abundance) == null)
			{
			spectrum_mvc.dialogs.warningDialog("Enter the abundance as a number or a percentage.", "Abundance");
			return false;
			}
		peak_edit.setPeak(old_energy, energy, abundance);
		dispose();
		return true;
		}

	protected void dispose()
		{
		energy_dialog.dispose();
		}
	}
