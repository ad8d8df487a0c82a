/*
 * Shows the isotope library in one of two layouts, chosen by edit_mode at construction. One layout
 * is a column of check boxes, each writing its isotope's shown state through
 * setIsotopeSelectedState. The other is a single-selection name list whose buttons open the peak
 * edit dialog, delete an isotope or save the library through spectrum_mvc. Rows are tied to the
 * library by position, so row i stands for library()[i]. reload rebuilds the list after the peak
 * edit dialog's OK and after a delete.
 */
package galnevia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

//**************************
// IsotopeSelectionDialog
//**************************
/**
 * Lists the isotope library. Without edit mode each isotope has a check box that shows or hides
 * its peak markers at once. In edit mode the isotopes are listed for New, Edit, Delete and Save;
 * the changes live in the window's library until Save writes the library file.
 */
public class IsotopeSelectionDialog extends MCADialog
	{
	SpectrumMVC					spectrum_mvc;
	boolean						edit_mode;
	JDialog						isotope_dialog;
	/**
	 * These check boxes are built only without edit mode and stay null in edit mode.
	 */
	JCheckBox[]					iso_boxes;
	DefaultListModel<String>	iso_names	= new DefaultListModel<String>();
	/**
	 * The list is built only in edit mode. reload returns at once while it is null, so reload does
	 * nothing in the check-box layout.
	 */
	JList<String>				iso_list;
	int							length;

	public IsotopeSelectionDialog(SpectrumMVC mvc, boolean in_edit_mode)
		{
		spectrum_mvc	= mvc;
		edit_mode		= in_edit_mode;
		// Five buttons in edit mode, one otherwise.
		length			= edit_mode ? 440 : 240;
		isotope_dialog	= packDialog(new JDialog(spectrum_mvc.gui, edit_mode ? "Edit Isotope Library" : "Select Isotopes"));
		isotope_dialog.setVisible(true);
		}

	@Override
	protected JPanel createPanel()
		{
		JPanel p = createRaisedPanel(new BorderLayout());
		JPanel button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 33));
		button_panel.add(Box.createHorizontalGlue());
		JScrollPane scroll;
		if (edit_mode)
			{
			iso_list = new JList<String>(iso_names);
			iso_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// reload needs iso_list to be built first; it fills iso_names, which the list shows.
			reload();
			scroll = new JScrollPane(iso_list);
			addButton(button_panel, "New", new ActionListener()
				{
				// Passes this dialog so that the new isotope's OK can call reload.
				public void actionPerformed(ActionEvent e)	{ spectrum_mvc.dialogs.newIsotopeDialog(IsotopeSelectionDialog.this); }
				});
			addButton(button_panel, "Edit", new ActionListener()
				{
				public void actionPerformed(ActionEvent e)	{ editIsotope(); }
				});
			addButton(button_panel, "Delete", new ActionListener()
				{
				public void actionPerformed(ActionEvent e)	{ deleteIsotope(); }
				});
			addButton(button_panel, "Save", new ActionListener()
				{
				public void actionPerformed(ActionEvent e)	{ spectrum_mvc.actions.saveIsotopeLibrary(); }
				});
			}
		else
			{
			IsotopeData[] iso = library();
			JPanel center = new JPanel();
			center.setLayout(new BoxLayout(center, BoxLayout.PAGE_AXIS));
			iso_boxes = new JCheckBox[iso.length];
			for (int i = 0; i < iso.length; i++)
				{
				// index is fixed when the box is built. The boxes are not rebuilt while the dialog
				// is open, so they keep the library order of that moment.
				final int index = i;
				iso_boxes[i] = new JCheckBox(iso[i].getName(), iso[i].isSelected());
				// Each box applies at once, through the same handler as the isotope menu.
				iso_boxes[i].addActionListener(new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						spectrum_mvc.actions.setIsotopeSelectedState(index, iso_boxes[index].isSelected());
						}
					});
				center.add(iso_boxes[i]);
				}
			scroll = new JScrollPane(center);
			}
		addButton(button_panel, "Close", new ActionListener()
			{
			public void actionPerformed(ActionEvent e)	{ dispose(); }
			});
		scroll.setPreferredSize(new Dimension(length, 250));
		p.add(scroll, BorderLayout.CENTER);
		p.add(button_panel, BorderLayout.SOUTH);
		return p;
		}

	/**
	 * A null library reads as empty, so the box array and the loops need no null checks.
	 */
	private IsotopeData[] library()
		{
		IsotopeData[] iso = spectrum_mvc.model.getIsotopeLibrary();
		return iso == null ? new IsotopeData[0] : iso;
		}

	/**
	 * Lists the library again after an isotope was added, edited or deleted.
	 */
	public void reload()
		{
		if (iso_list == null)	return;
		iso_names.clear();
		for (IsotopeData iso : library())
			iso_names.addElement(iso.getName());
		}

	protected void editIsotope()
		{
		int index = iso_list.getSelectedIndex();
		if (index < 0)
			spectrum_mvc.dialogs.warningDialog("Select an isotope to edit.", "Edit Isotope");
		else
			spectrum_mvc.dialogs.isotopePeakEditDialog(library()[index], this);
		}

	protected void deleteIsotope()
		{
		int index = iso_list.getSelectedIndex();
		if (index < 0)
			{
			spectrum_mvc.dialogs.warningDialog("Select an isotope to delete.", "Delete Isotope");
			return;
			}
		spectrum_mvc.actions.deleteIsotope(index);
		// Repaints so that the deleted isotope's markers disappear, then lists the names again.
		spectrum_mvc.gui.mca_panel.requestRepaint();
		reload();
		}

	protected void dispose()
		{
		isotope_dialog.dispose();
		}
	}
