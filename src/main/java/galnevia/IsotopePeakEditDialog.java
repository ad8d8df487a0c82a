/*
 * Edits one isotope's name and peak list in a non-modal window. The peaks live in two parallel
 * vectors that listPeaks mirrors into the visible list. Add Peak and Edit Peak open the peak
 * dialog through spectrum_mvc.dialogs and pass it this dialog, so the result comes back through
 * setPeak; Delete works on the vectors directly. processDialog checks the input, builds a new
 * IsotopeData from the vectors and either swaps it into the model's library array or passes it to
 * addIsotope, then repaints and reloads the selection dialog that opened it.
 */
package galnevia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

//**************************
// IsotopePeakEditDialog
//**************************
/**
 * Name and peaks of one isotope. Mode NEW_MODE starts empty and adds the isotope to the library
 * on OK; EDIT_MODE starts from iso and puts the edited isotope in its place. The peaks are kept
 * here until OK, so Cancel leaves the library as it was.
 */
public class IsotopePeakEditDialog extends MCADialog
	{
	/**
	 * Any mode other than EDIT_MODE starts empty and adds on OK. EDIT_MODE also falls back to
	 * adding when the edited isotope is no longer in the library.
	 */
	final static int			NEW_MODE	= 1;
	final static int			EDIT_MODE	= 2;
	SpectrumMVC					spectrum_mvc;
	int							mode;
	/**
	 * processDialog compares this by identity, to skip it in the duplicate check and to find its
	 * slot in the library.
	 */
	IsotopeData					isotope;
	IsotopeSelectionDialog		selection_dialog;
	JDialog						edit_dialog;
	JTextField					name_field;
	/**
	 * The same index is the same peak in both vectors, so every change updates both and then calls
	 * listPeaks.
	 */
	Vector<Double>				energies	= new Vector<Double>();
	Vector<String>				abundances	= new Vector<String>();
	DefaultListModel<String>	peak_lines	= new DefaultListModel<String>();
	JList<String>				peak_list;
	int							length		= 440;

	public IsotopePeakEditDialog(SpectrumMVC mvc, int in_mode, IsotopeData iso, IsotopeSelectionDialog isd)
		{
		spectrum_mvc		= mvc;
		mode				= in_mode;
		isotope				= iso;
		selection_dialog	= isd;
		// Copies the values out of iso, so edits stay in this dialog until processDialog builds a
		// new isotope.
		if (mode == EDIT_MODE && iso != null)
			for (int i = 0; i < iso.getNumberOfPeaks(); i++)
				{
				energies.add(iso.getEnergyOfPeak(i));
				abundances.add(iso.getAbundanceOfPeak(i));
				}
		// packDialog calls createPanel before edit_dialog is assigned, so the peaks must already
		// be copied and createPanel must not use edit_dialog.
		edit_dialog = packDialog(new JDialog(spectrum_mvc.gui, mode == NEW_MODE ? "New Isotope" : "Edit Isotope"));
		edit_dialog.setVisible(true);
		}

	@Override
	protected JPanel createPanel()
		{
		JPanel p = createRaisedPanel(new BorderLayout());

		name_field = new JTextField(isotope == null || mode == NEW_MODE ? "" : isotope.getName());
		// With length 440, the label and the field are each 440 / 2 - 10 = 210 wide; with the two
		// 10-pixel struts they fill the line.
		JPanel name_panel = createFieldLine("Isotope Name", name_field, new Dimension(length, 36), new Dimension(length / 2 - 10, 28));

		peak_list = new JList<String>(peak_lines);
		peak_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listPeaks();
		JScrollPane scroll = new JScrollPane(peak_list);
		scroll.setPreferredSize(new Dimension(length, 180));

		JPanel button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 33));
		button_panel.add(Box.createHorizontalGlue());
		addButton(button_panel, "Add Peak", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				spectrum_mvc.dialogs.AddPeakAbundanceDialog(isotope, null, null, IsotopePeakEditDialog.this);
				}
			});
		addButton(button_panel, "Edit Peak", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ editPeak(); }
			});
		addButton(button_panel, "Delete", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ deletePeak(); }
			});
		addButton(button_panel, "OK", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ processDialog(); }
			});
		addButton(button_panel, "Cancel", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ dispose(); }
			});

		p.add(name_panel, BorderLayout.NORTH);
		p.add(scroll, BorderLayout.CENTER);
		p.add(button_panel, BorderLayout.SOUTH);
		return p;
		}

	private void listPeaks()
		{
		peak_lines.clear();
		for (int i = 0; i < energies.size(); i++)
			peak_lines.addElement(energies.get(i) + " keV    " + abundances.get(i));
		}

	/**
	 * Called by EnergyAbundanceDialog on OK. A null old_energy adds a peak; otherwise the first
	 * peak at old_energy takes the new values.
	 */
	public void setPeak(Double old_energy, double energy, String abundance)
		{
		// indexOf compares Double values exactly. An old energy that is no longer in the list, for
		// example one deleted while its peak dialog was open, is added as a new peak.
		int index = old_energy == null ? -1 : energies.indexOf(old_energy);
		if (index < 0)
			{
			energies.add(energy);
			abundances.add(abundance);
			}
		else
			{
			energies.set(index, energy);
			abundances.set(index, abundance);
			}
		listPeaks();
		}

	protected void editPeak()
		{
		int index = peak_list.getSelectedIndex();
		if (index < 0)
			spectrum_mvc.dialogs.warningDialog("Select a peak to edit.", "Edit Peak");
		else
			spectrum_mvc.dialogs.EditPeakAbundanceDialog(isotope, energies.get(index), abundances.get(index), this);
		}

	protected void deletePeak()
		{
		int index = peak_list.getSelectedIndex();
		// With nothing selected, nothing happens and no warning is shown, unlike editPeak.
		if (index < 0)	return;
		energies.remove(index);
		abundances.remove(index);
		listPeaks();
		}

	/**
	 * Refuses an empty or duplicate name and an isotope without peaks; otherwise adds the isotope
	 * (NEW_MODE) or replaces the edited one, keeping its selected state.
	 */
	public boolean processDialog()
		{
		String name = name_field.getText().trim();
		String error = null;
		IsotopeData[] library = spectrum_mvc.model.getIsotopeLibrary();
		if (library == null)	library = new IsotopeData[0];
		// Only the first failing check is reported, in the order name, peaks, duplicate.
		if (name.length() == 0)
			error = "Enter the isotope's name.";
		else if (energies.isEmpty())
			error = "Add at least one peak.";
		else
			for (IsotopeData iso : library)
				if (iso != isotope && iso.getName().equalsIgnoreCase(name))
					error = name + " is already in the library.";
		if (error != null)
			{
			spectrum_mvc.dialogs.warningDialog(error, "Isotope");
			return false;
			}
		IsotopeData new_isotope = new IsotopeData(name);
		for (int i = 0; i < energies.size(); i++)
			new_isotope.addPeak(energies.get(i), abundances.get(i));
		int index = -1;
		// The isotope is located by identity and the last match wins; -1 means it is not in the
		// library.
		for (int i = 0; i < library.length; i++)
			if (library[i] == isotope)	index = i;
		if (mode == EDIT_MODE && index >= 0)
			{
			new_isotope.setSelected(isotope.isSelected());
			// Writes into the array the model returned, hands that array back, then rebuilds the
			// menu's isotope checks so the new name shows there.
			library[index] = new_isotope;
			spectrum_mvc.model.setIsotopeLibrary(library);
			spectrum_mvc.gui.menu.loadIsotopeSubMenu();
			}
		else
			spectrum_mvc.actions.addIsotope(new_isotope);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		// selection_dialog may be null; when it is set, its list is rebuilt to show the new or
		// renamed isotope.
		if (selection_dialog != null)	selection_dialog.reload();
		dispose();
		return true;
		}

	protected void dispose()
		{
		edit_dialog.dispose();
		}
	}
