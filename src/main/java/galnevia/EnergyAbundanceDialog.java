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
		energy_dialog	= new JDialog(iso_edit.edit_dialog, title);
		energy_dialog.getContentPane().add(createPanel());
		energy_dialog.pack();
		energy_dialog.setLocationRelativeTo(iso_edit.edit_dialog);
		energy_dialog.setVisible(true);
		}

	@Override
	protected JPanel createPanel()
		{
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBackground(Color.LIGHT_GRAY);
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		Dimension line = new Dimension(length, 32);
		Dimension half = new Dimension(length / 2 - 10, 28);
		p.add(createLine("Energy (keV)", energy_field, line, half));
		p.add(createLine("Abundance", abundance_field, line, half));

		JPanel button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
		JButton ok_button = createButton("OK", new Dimension(80, 23));
		ok_button.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ processDialog(); }
			});
		JButton cancel_button = createButton("Cancel", new Dimension(80, 23));
		cancel_button.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ dispose(); }
			});
		button_panel.add(Box.createHorizontalGlue());
		button_panel.add(ok_button);
		button_panel.add(Box.createHorizontalGlue());
		button_panel.add(cancel_button);
		button_panel.add(Box.createHorizontalGlue());
		p.add(button_panel);
		return p;
		}

	private JPanel createLine(String text, JTextField field, Dimension line, Dimension half)
		{
		JPanel panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
		field.setMaximumSize(half);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(createLabel(text, half));
		panel.add(field);
		panel.add(Box.createHorizontalStrut(10));
		return panel;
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
