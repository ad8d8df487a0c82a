/*
 * Shows a fixed-size Swing dialog for picking an isotope peak from the spectrum model's library,
 * then editing it, deleting it, or entering a new one. The constructor builds the form through
 * createPanel, which leaves every input disabled in NO_ISOTOPE_SELECTED. Choosing a combo entry
 * runs openExistingIsotope, which fills the fields and switches to EDIT_ISOTOPE, while New
 * switches to NEW_ISOTOPE. Every text change runs validData through the DocumentListener methods;
 * validData paints borders, sets the note and enables Save. Save then calls saveIsotope or
 * editIsotope according to mode. All handlers share mode, selected_peak and the three *_cleared
 * flags.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Dialog for creating, editing and deleting isotope peak measurements
 *  in the Spectrum Application.
 */
public class IsotopeMeasurementDialog extends MCADialog implements DocumentListener
{
    /**
     * Single route to the rest of the program: the model, actions, gui, dialogs and file control
     * are all reached through this object.
     */
    SpectrumMVC		spectrum_mvc;
    /**
     * The window that is actually shown; this object builds and closes it but is not itself the
     * visible dialog.
     */
    JDialog		measurement_dialog;

    /**
     * The three mode values that setState compares against and the Save handler dispatches on; any
     * other value passed to setState changes nothing.
     */
    public int NO_ISOTOPE_SELECTED = 0;
    public int EDIT_ISOTOPE = 1;
    public int NEW_ISOTOPE = 2;

    private JTextField		abundance_field, efficiency_field, energy_field;
    private JTextField		high_range_field, low_range_field, measurement_name_field;
    private JTextField		symbol_field, mass_field;
    private JButton		cancel_button, open_button, save_button, new_measurement_button;
    private JButton 		delete_button;
    private JComboBox		measure_combo, roi_combo;
    private JLabel		note_label;
    private JPanel		button_panel;
    private JButton            efficiency_button;

    /**
     * Each flag stays false while its field still holds the grey sample text. It turns true on the
     * field's first focus or when openExistingIsotope loads a peak. validData treats a false flag
     * as a missing value even though the field's text is not empty.
     */
    boolean name_cleared = false;
    boolean mass_cleared = false;
    boolean symbol_cleared = false;

    /**
     * natural_border restores a field's normal look once it passes validation; invalid_border
     * marks a failing field in red.
     */
    Border natural_border;
    Border invalid_border = BorderFactory.createLineBorder(Color.RED);

    /**
     * Base row width for the form. With 366, half_line_with_margin is 173 wide,
     * full_line_with_margin 346, quarter 86, fifth 73 and symbol_size 30.
     */
    int		length = 366;
    int		mode;
    /**
     * The library peak being edited. openExistingIsotope sets it, editIsotope overwrites its
     * fields in place, and deleteIsotope removes it.
     */
    Peak	selected_peak;

    /**
     * Filled by setPeakROI, in energy units when the model shows a calibration and in channels
     * otherwise; all three are set back to null when no peak is found in the chosen ROI.
     */
    Double peak, roi_start, roi_end;

    /** Constructor that Initializes the JDialog and Paints Display on it. **/
    public IsotopeMeasurementDialog(SpectrumMVC mvc)
    {
	spectrum_mvc = mvc;

	// Equal minimum, preferred and maximum sizes fix the window at 361 by 340.
	Dimension	dialog_size = new Dimension(361, 340);

	// Owned by the main window and later centred on it.
	measurement_dialog = new JDialog(spectrum_mvc.gui, "Measurement Dialog");
	measurement_dialog.setMaximumSize(dialog_size);
	measurement_dialog.setPreferredSize(dialog_size);
	measurement_dialog.setMinimumSize(dialog_size);
	// createPanel finishes with setState(NO_ISOTOPE_SELECTED), so the inputs are already disabled
	// when pack and setVisible run.
	measurement_dialog.getContentPane().add(createPanel());

	measurement_dialog.setLocationRelativeTo(spectrum_mvc.gui);
	measurement_dialog.pack();
	measurement_dialog.setVisible(true);

	// Restates the blank starting state after the window is shown; no peak is selected until a
	// combo entry is opened.
	selected_peak = null;
	mode = NO_ISOTOPE_SELECTED;
    }



    /** Graphical User Interface Main Definition Method. **/
    public JPanel createPanel()
    {
	JPanel		panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
	panel.setBackground(Color.LIGHT_GRAY);
	panel.setBorder(BorderFactory.createRaisedBevelBorder());

	// Row sizes derive from length; for example, quarter is half of 173, which integer division
	// makes 86.
	Dimension	line = new Dimension(length, 28);
	Dimension	half_line_with_margin = new Dimension((length/2) - 10, 28);
	Dimension	full_line_with_margin = new Dimension((length) - 20, 28);
	Dimension	quarter = new Dimension(half_line_with_margin.width/2, half_line_with_margin.height);
	Dimension	fifth = new Dimension(line.width/5, half_line_with_margin.height);
	Dimension	symbol_size = new Dimension(length/12, 28);

	measure_combo = new JComboBox();
	save_button = new JButton();
	cancel_button = new JButton();
	new_measurement_button = new JButton();
	// The "%" text and the grey Cesium/Cs/137 values are sample text. The three name fields are
	// flagged as not yet filled in until the user focuses them.
	abundance_field = new JTextField("%");
	energy_field = new JTextField();
	efficiency_field = new JTextField("%");
	roi_combo = new JComboBox();
	low_range_field = new JTextField();
	high_range_field = new JTextField();
	open_button = new JButton();
	measurement_name_field = new JTextField("Cesium");
	symbol_field = new JTextField("Cs");
	mass_field = new JTextField("137");
	efficiency_button = new JButton();

	measurement_name_field.setForeground(Color.LIGHT_GRAY);
	symbol_field.setForeground(Color.LIGHT_GRAY);
	mass_field.setForeground(Color.LIGHT_GRAY);

	abundance_field.setHorizontalAlignment(JTextField.RIGHT);
	efficiency_field.setHorizontalAlignment(JTextField.RIGHT);
	energy_field.setHorizontalAlignment(JTextField.RIGHT);
	low_range_field.setHorizontalAlignment(JTextField.RIGHT);
	high_range_field.setHorizontalAlignment(JTextField.RIGHT);

	// On the first focus only, the sample text is selected so that typing replaces it, and the
	// field turns black. The flag keeps later focus events from selecting the user's own text
	// again.
	measurement_name_field.addFocusListener(new FocusAdapter()
	{
	    public void focusGained(FocusEvent e)
	    {
		if((name_cleared) == false)
		{
		    measurement_name_field.selectAll();
		    name_cleared = true;
		    measurement_name_field.setForeground(Color.BLACK);
		}
	    }
	});

	symbol_field.addFocusListener(new FocusAdapter()
	{
	    public void focusGained(FocusEvent e)
	    {
		if((symbol_cleared) == false)
		{
		    symbol_field.selectAll();
		    symbol_cleared = true;
		    symbol_field.setForeground(Color.BLACK);
		}
	    }
	});

	mass_field.addFocusListener(new FocusAdapter()
	{
	    public void focusGained(FocusEvent e)
	    {
		if((mass_cleared) == false)
		{
		    mass_field.selectAll();
		    mass_cleared = true;
		    mass_field.setForeground(Color.BLACK);
		}
	    }
	});

	// Validation hangs off the documents, so it runs on every keystroke and also on every
	// programmatic setText, including those in openExistingIsotope and setNoSelectedIsotope.
	measurement_name_field.getDocument().addDocumentListener(this);
	symbol_field.getDocument().addDocumentListener(this);
	mass_field.getDocument().addDocumentListener(this);

	energy_field.getDocument().addDocumentListener(this);
	abundance_field.getDocument().addDocumentListener(this);
	efficiency_field.getDocument().addDocumentListener(this);
	low_range_field.getDocument().addDocumentListener(this);
	high_range_field.getDocument().addDocumentListener(this);

	// Captured before any validation pass can set a red border, so it holds the field's default
	// border.
	natural_border = mass_field.getBorder();

	JPanel title_panel = createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 38));
	JLabel 		label = new JLabel();
	label.setFont(new Font("Tahoma", 1, 22));
	label.setText("Measurement Dialog");
	title_panel.add(Box.createHorizontalGlue());
	title_panel.add(label);
	title_panel.add(Box.createHorizontalGlue());

	JPanel selection_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	open_button.setText("Open");
	open_button.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		// Opens whatever peak name the combo currently shows.
		openExistingIsotope((String)measure_combo.getSelectedItem());
	    }
	});

	new_measurement_button.setText("New");
	new_measurement_button.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		setState(NEW_ISOTOPE);
	    }
	});

	Dimension combo_size = new Dimension(length/2, 28);
	// The combo lists the library's peak names plus an extra entry for no selection. Any name that
	// getPeakByName cannot find sends the dialog back to the blank state.
	measure_combo.setModel(new DefaultComboBoxModel(spectrum_mvc.spectrum_model.getPeakNamesWithNoSelectionOption()));
	measure_combo.setPreferredSize(combo_size);
	measure_combo.setMaximumSize(combo_size);
	// Selecting an entry is enough to open it; no extra button press is needed.
	measure_combo.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		openExistingIsotope((String)measure_combo.getSelectedItem());
	    }
	});

	// With length 366 this is 183 - (183 + 10) = -10; the value is printed with the combo's
	// current width for layout tracing.
	int strut_size = (int)((.5 * line.width) - (combo_size.width+10));
	System.out.println("Strut Size = " + strut_size + "  " + (measure_combo.getSize().width+10) + " " + measure_combo.getSize().width);
	selection_panel.add(Box.createHorizontalStrut(5));
	selection_panel.add(measure_combo);
	selection_panel.add(Box.createHorizontalGlue());
	selection_panel.add(new_measurement_button);
	selection_panel.add(Box.createHorizontalStrut(5));

	JPanel name_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	JLabel		nlabel = createLabel("Isotope Name", half_line_with_margin);
	nlabel.setFont(new Font("Tahoma", 1, 14));

	mass_field.setPreferredSize(symbol_size);
	mass_field.setMaximumSize(symbol_size);

	symbol_field.setPreferredSize(symbol_size);
	symbol_field.setMaximumSize(symbol_size);

	name_panel.add(Box.createHorizontalStrut(10));
	name_panel.add(nlabel);
	name_panel.add(measurement_name_field);
	name_panel.add(Box.createHorizontalStrut(2));
	name_panel.add(symbol_field);
	name_panel.add(Box.createHorizontalStrut(2));
	name_panel.add(mass_field);
	name_panel.add(Box.createHorizontalStrut(10));

	JPanel energy_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	nlabel = createLabel("Peak Energy", half_line_with_margin);
	nlabel.setFont(new Font("Tahoma", 1, 14));
	energy_field.setPreferredSize(half_line_with_margin);
	energy_panel.add(Box.createHorizontalStrut(10));
	energy_panel.add(nlabel);
	energy_panel.add(energy_field);
	energy_panel.add(Box.createHorizontalStrut(10));

	JPanel abundance_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	nlabel = createLabel("Abundance", half_line_with_margin);
	nlabel.setFont(new Font("Tahoma", 1, 14));
	abundance_field.setPreferredSize(half_line_with_margin);
	abundance_panel.add(Box.createHorizontalStrut(10));
	abundance_panel.add(nlabel);
	abundance_panel.add(abundance_field);
	abundance_panel.add(Box.createHorizontalStrut(10));

	JPanel efficiency_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);

	JPanel label_button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, half_line_with_margin);

	nlabel = new JLabel("Efficiency");
	nlabel.setFont(new Font("Tahoma", 1, 14));

	efficiency_button.setText("Calculate");
	efficiency_button.setFont(new Font("Tahoma", 1, 14));
	efficiency_button.setMargin(new Insets(0,4,0,4));

	// Converts the abundance text with createPercentageValue and reads the ROI number from the
	// chosen ROI entry. It passes both to the efficiency calculator dialog; a null result leaves
	// the field unchanged, while any other value is written in and so revalidated by the document
	// listener.
	efficiency_button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
                String roi_name = roi_combo.getSelectedItem().toString();
                Integer selected_roi = getROINumber(roi_name);

                System.out.println("Calculate Efficiency:");
                System.out.println("\tAbundance = " + abundance + "\n\tROI = " + selected_roi);
                
                Double efficiency = spectrum_mvc.dialogs.efficiencyCalculatorDialog(abundance, selected_roi);
                if(efficiency != null)
                {
                    efficiency_field.setText(efficiency.toString());
                }
            }
        });
	
	efficiency_field.setPreferredSize(half_line_with_margin);
	efficiency_field.setMaximumSize(half_line_with_margin);
	label_button_panel.add(nlabel);
	label_button_panel.add(Box.createHorizontalGlue());
	label_button_panel.add(efficiency_button);
	label_button_panel.add(Box.createHorizontalGlue());

	efficiency_panel.add(Box.createHorizontalStrut(10));
	efficiency_panel.add(label_button_panel);
	efficiency_panel.add(efficiency_field);
	efficiency_panel.add(Box.createHorizontalStrut(10));

	JPanel range_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	nlabel = new JLabel("Range");
	nlabel.setFont(new Font("Tahoma", 1, 14));

	// The ROI entries are turned into numbers by getROINumber, which reads each entry's text from
	// its fifth character on.
	Object rois[] = spectrum_mvc.actions.getROIs(true);
	roi_combo.setModel(new DefaultComboBoxModel(rois));

	roi_combo.setPreferredSize(quarter);
	roi_combo.setMaximumSize(quarter);
	// Picking an ROI fills the energy and range fields from the tallest peak inside it. validData
	// then runs even when setPeakROI changed nothing, for example for ROI 0.
	roi_combo.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		Integer roi = getROINumber(roi_combo.getSelectedItem().toString());
		setPeakROI(roi);
                validData();
	    }
	});

	JPanel range_message_panel = createLayoutPanel(BoxLayout.LINE_AXIS, half_line_with_margin);
	range_message_panel.add(nlabel);
	range_message_panel.add(Box.createHorizontalGlue());
	range_message_panel.add(roi_combo);
	range_message_panel.add(Box.createHorizontalGlue());

	low_range_field.setPreferredSize(fifth);
	high_range_field.setPreferredSize(fifth);

	nlabel = new JLabel(" - ");
	nlabel.setFont(new Font("Tahoma", 1, 14));
	range_panel.add(Box.createHorizontalStrut(10));
	range_panel.add(range_message_panel);
	range_panel.add(low_range_field);
	range_panel.add(nlabel);
	range_panel.add(high_range_field);
	range_panel.add(Box.createHorizontalStrut(10));

	JPanel note_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
	// Starts empty because setErrorNote writes only into an empty label, so the first error found
	// in a validation pass is the one shown.
	note_label = new JLabel("");
	note_label.setFont(new Font("Tahoma", 1, 14));
	note_label.setForeground(Color.RED);

	note_panel.add(Box.createHorizontalStrut(10));
	note_panel.add(Box.createHorizontalGlue());
	note_panel.add(note_label);
	note_panel.add(Box.createHorizontalGlue());
	note_panel.add(Box.createHorizontalStrut(10));

	button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);

	save_button.setText("Save");
	save_button.setPreferredSize(new Dimension(80, 23));
	// In NO_ISOTOPE_SELECTED neither branch runs, so a press in that state does nothing.
	save_button.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
		if(mode == NEW_ISOTOPE)
		{
		    saveIsotope();
		}
		else if(mode == EDIT_ISOTOPE)
		{
		    editIsotope();
		}
	    }
	});

	// setState enables Delete only in EDIT_ISOTOPE, because only an opened library peak exists to
	// remove.
	delete_button = new javax.swing.JButton();
        delete_button.setText("Delete");
        delete_button.setPreferredSize(new Dimension(80, 23));
        delete_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                deleteIsotope();
            }
        });

        cancel_button.setText("Cancel");
        cancel_button.setPreferredSize(new Dimension(80, 23));
        // Closing on Cancel is left to spectrum_mvc.dialogs rather than done here.
        cancel_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancel_buttonActionPerformed(evt);
            }
        });

	button_panel.add(Box.createHorizontalGlue());
	button_panel.add(save_button);
	button_panel.add(Box.createHorizontalGlue());
	button_panel.add(delete_button);
	button_panel.add(Box.createHorizontalGlue());
	button_panel.add(cancel_button);
	button_panel.add(Box.createHorizontalGlue());

	JSeparator hsep = new JSeparator();
	hsep.setMaximumSize(new Dimension(length, 2));
	JSeparator hsep2 = new JSeparator();
	hsep2.setMaximumSize(new Dimension(length, 2));
	JSeparator hsep3 = new JSeparator();
	hsep3.setMaximumSize(new Dimension(length, 2));
	
	// Rows stack top to bottom: title, peak selection, name, range, energy, abundance, efficiency,
	// note, then buttons; the range row comes before energy.
	panel.add(title_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(hsep);
	panel.add(Box.createVerticalStrut(3));
	panel.add(selection_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(hsep2);
	panel.add(Box.createVerticalStrut(3));
	panel.add(name_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(range_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(energy_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(abundance_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(efficiency_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(note_panel);
	panel.add(Box.createVerticalStrut(3));
	panel.add(hsep3);
	panel.add(Box.createVerticalStrut(3));
	panel.add(button_panel);
	panel.add(Box.createVerticalStrut(3));

	setState(NO_ISOTOPE_SELECTED);
	return panel;
    }

    /**
     * Closes the held window; deleteIsotope calls this after a successful removal.
     */
    public void dispose()
    {
	measurement_dialog.dispose();
    }

    private void cancel_buttonActionPerformed(ActionEvent evt)
    {
        spectrum_mvc.dialogs.killMeasurementDialog();
    }


    /**
     * Finds the highest-count detected peak strictly inside the ROI and fills the energy and range
     * fields from it. Counts are read at index i*2 of the spectrum array. Example: with ROI
     * 100..200 and peaks at 100, 150 and 180, where spectrum[300]=40 and spectrum[360]=90, channel
     * 100 is excluded as the start and 180 wins with 90 counts. ROI 0, or an ROI with no data,
     * leaves everything as it was.
     */
    protected void setPeakROI(int roi)
    {
	if(roi != 0)
	{
	    ROIData roi_data = spectrum_mvc.actions.getROIData(roi);
	    if(roi_data != null)
	    {
		// The -1 starting values let any peak with zero or more counts win the first comparison,
		// and a peak_value still at -1 afterwards means none lay inside the ROI.
		int peak_value = -1;
		int peak_counts = -1;
		long spectrum[] = spectrum_mvc.model.getSpectrum();
		Integer all_peaks[] = spectrum_mvc.actions.getAllPeaks(spectrum);
		for(Integer i : all_peaks)
		{
		    System.out.println("Peak at " + i);
		    if((i < roi_data.end_channel) && (i > roi_data.start_channel) && (spectrum[i*2] > peak_counts))
		    {
			peak_value = i;
			peak_counts = (int)spectrum[i*2];
		    }
		}
		System.out.println("Peak " + peak_value + " Selected:  Counts = " + peak_counts);
                if(peak_value != -1)
                {
                    // Energies are used only when the model is calibrated and is also showing that
                    // calibration; otherwise the raw channel numbers fill the fields. Both are
                    // written with two decimals.
                    if(spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE && spectrum_mvc.spectrum_model.isShowingCalibration())
                    {
                        peak = spectrum_mvc.spectrum_model.channelToEnergy(peak_value);
                        roi_start = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.start_channel);
                        roi_end = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.end_channel);
                    }
                    else
                    {
                        peak = (double)peak_value;
                        roi_start = (double)roi_data.start_channel;
                        roi_end = (double)roi_data.end_channel;
                    }
                    energy_field.setText(spectrum_mvc.actions.trimDouble(peak, 2));
                    low_range_field.setText(spectrum_mvc.actions.trimDouble(roi_start, 2));
                    high_range_field.setText(spectrum_mvc.actions.trimDouble(roi_end, 2));
                }
                else
                {
                    spectrum_mvc.dialogs.warningDialog("No peak was detected in the region", "ROI Error");
                    roi_start = roi_end = peak = null;
                }
	    }
	}
    }

    /**
     * Fills only the range fields. For ROI 0 it uses the selected peak, whose start_channel and
     * end_channel hold offsets from its energy: energy 662, start 20 and end 30 give 642.0 and
     * 692.0. For a real ROI it uses the ROI's bounds, as calibrated energies or as integer
     * channels.
     */
    protected void setROIRange(int roi)
    {
	if(roi == 0)
	{
	    if(selected_peak != null)
	    {
		low_range_field.setText(Double.toString(selected_peak.energy - selected_peak.start_channel));
		high_range_field.setText(Double.toString(selected_peak.energy + selected_peak.end_channel));
	    }
	    else
	    {
		low_range_field.setText("");
		high_range_field.setText("");
	    }
	}
	else
	{
	    ROIData roi_data = spectrum_mvc.actions.getROIData(roi);
	    if(roi_data != null)
	    {
		if(spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE && spectrum_mvc.spectrum_model.isShowingCalibration())
		{
		    Double low = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.start_channel);
		    Double high = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.end_channel);
                    low_range_field.setText(spectrum_mvc.actions.trimDouble(low, 2));
                    high_range_field.setText(spectrum_mvc.actions.trimDouble(high, 2));
		}
		else
		{
		    low_range_field.setText(Integer.toString(roi_data.start_channel));
		    high_range_field.setText(Integer.toString(roi_data.end_channel));
		}
	    }
	}
    }

    /**
     * A name that getPeakByName cannot find resets the whole form. While the fields are being
     * filled, each setText runs validData while the cleared flags may still be false, so borders
     * can flash red. The closing setState(EDIT_ISOTOPE) runs validData once more with the final
     * values, and that pass is the one that counts.
     */
    protected void openExistingIsotope(String isotope_name)
    {
	System.out.println(isotope_name);
	Peak found_peak = spectrum_mvc.spectrum_model.getPeakByName(isotope_name);
	if(found_peak == null)
	{
	    setNoSelectedIsotope();
	    return;
	}
	measurement_name_field.setText(found_peak.isotope_name);
	symbol_field.setText(found_peak.symbol);
	mass_field.setText(found_peak.mass);

	energy_field.setText(Double.toString(found_peak.energy));
	abundance_field.setText(spectrum_mvc.actions.trimDouble(found_peak.abundance, 4));
	efficiency_field.setText(spectrum_mvc.actions.trimDouble(found_peak.efficiency, 4));
	// The stored offsets are turned back into absolute bounds: energy 662, start 22 and end 28
	// show 640.0 and 690.0.
	low_range_field.setText(Double.toString(found_peak.energy - found_peak.start_channel));
	high_range_field.setText(Double.toString(found_peak.energy + found_peak.end_channel));
	
	selected_peak = found_peak;

	mass_cleared = true;
	symbol_cleared = true;
	name_cleared = true;
	mass_field.setForeground(Color.BLACK);
	measurement_name_field.setForeground(Color.BLACK);
	symbol_field.setForeground(Color.BLACK);

	setState(EDIT_ISOTOPE);
    }

    /**
     * Builds a new library peak from the fields and adds it after a uniqueness check on its human
     * name. If any of the three numbers fails to parse, all three fall back to 0.0 together. A
     * name clash shows a warning and returns with nothing added and the dialog still open.
     */
    protected void saveIsotope()
    {
	String name = measurement_name_field.getText();
	String mass = mass_field.getText();
	String symbol = symbol_field.getText();
	Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
	Double efficiency = spectrum_mvc.actions.createPercentageValue(efficiency_field.getText());
	Double energy, low_channel, high_channel;
	try
	{
	    energy = new Double(energy_field.getText());
	    low_channel = new Double(low_range_field.getText());
	    high_channel = new Double(high_range_field.getText());
	}
	catch(Exception e)
	{
	    energy = 0.0;
	    low_channel = 0.0;
	    high_channel = 0.0;
	}

	String new_peak_name =  Peak.constructHumanName(name, mass, energy);
	if(spectrum_mvc.spectrum_model.isPeakNameUnique(new_peak_name) == false)
	{
	    spectrum_mvc.dialogs.warningDialog(new_peak_name + " is not unique.\nConsider modifying the name to create a unique name.", "Error");
	    return;
	}

	// The peak stores the range as distances from its energy: energy 662, low 640 and high 690
	// give roi_low 22 and roi_high 28.
	double roi_low = (energy - low_channel);
	double roi_high = (high_channel - energy);
	Peak new_peak = new Peak(name, symbol, mass, abundance, efficiency, energy, roi_low, roi_high);
	// The model is updated first, then the menu reloaded and the window closed. Only then is the
	// library file written and the new peak made the current one in actions and the menu.
	spectrum_mvc.spectrum_model.addPeak(new_peak);
	spectrum_mvc.gui.menu.loadPeakSubMenu();
	measurement_dialog.dispose();
	spectrum_mvc.actions.file_control.writeIsotopeActivityFile();
	spectrum_mvc.actions.setIsotopeMeasurementPeak(new_peak.getHumanName());
	spectrum_mvc.gui.menu.setSelectedPeak(new_peak.getHumanName());
	spectrum_mvc.dialogs.messageUser("Isotope Peak added to library", "New Peak");
    }

    /**
     * Parses the fields as saveIsotope does, but overwrites the fields of the Peak object that
     * openExistingIsotope obtained from getPeakByName, with no addPeak call. It relies on
     * selected_peak being set, which holds because the Save path reaches it only in EDIT_ISOTOPE.
     */
    protected void editIsotope()
    {
	String name = measurement_name_field.getText();
	String mass = mass_field.getText();
	String symbol = symbol_field.getText();
	Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
	Double efficiency = spectrum_mvc.actions.createPercentageValue(efficiency_field.getText());
	Double energy, low_channel, high_channel;
	try
	{
	    energy = Double.parseDouble(energy_field.getText());
	    low_channel = Double.parseDouble(low_range_field.getText());
	    high_channel = Double.parseDouble(high_range_field.getText());
	}
	catch(Exception e)
	{
	    System.out.println("Exception:  " + e.getMessage());
	    energy = 0.0;
	    low_channel = 0.0;
	    high_channel = 0.0;
	}
	double roi_low = (energy - low_channel);
	double roi_high = (high_channel - energy);

	// As when saving, a changed human name must stay unique in the library.
	String new_peak_name = Peak.constructHumanName(name, mass, energy);
	// Comparing with the current human name first lets a peak be saved again under its own name
	// without clashing with itself.
	if(!new_peak_name.equals(selected_peak.getHumanName()) && spectrum_mvc.spectrum_model.isPeakNameUnique(new_peak_name) == false)
	{
	    spectrum_mvc.dialogs.warningDialog(new_peak_name + " is not unique.\nConsider modifying the name to create a unique name.", "Error");
	    return;
	}

	selected_peak.isotope_name = name;
	selected_peak.mass = mass;
	selected_peak.symbol = symbol;
	selected_peak.abundance = abundance;
	selected_peak.efficiency = efficiency;
	selected_peak.energy = energy;
	selected_peak.start_channel = roi_low;
	selected_peak.end_channel = roi_high;

	// After the peak is overwritten, the menu is rebuilt, the window closed, the file written and
	// the spectrum panel repainted so that the new energy and range show.
	spectrum_mvc.gui.menu.loadPeakSubMenu();
	measurement_dialog.dispose();
	spectrum_mvc.actions.file_control.writeIsotopeActivityFile();
	spectrum_mvc.gui.mca_panel.requestRepaint();
    }

    /**
     * NEW_ISOTOPE and EDIT_ISOTOPE enable the same inputs and differ only in whether Delete is
     * usable. Both end with validData, which overrides the Save enabling set just above with the
     * result for the current field contents.
     */
    protected void setState(int state)
    {
	if(state == NO_ISOTOPE_SELECTED)
	{
	    abundance_field.setEnabled(false);
	    efficiency_field.setEnabled(false);
	    energy_field.setEnabled(false);
	    high_range_field.setEnabled(false);
	    low_range_field.setEnabled(false);
	    measurement_name_field.setEnabled(false);
	    roi_combo.setEnabled(false);
	    save_button.setEnabled(false);
	    mass_field.setEnabled(false);
	    symbol_field.setEnabled(false);

	    open_button.setEnabled(true);
	    new_measurement_button.setEnabled(true);
	    delete_button.setEnabled(false);
	    mode = NO_ISOTOPE_SELECTED;
	}
	else if(state == EDIT_ISOTOPE)
	{
	    abundance_field.setEnabled(true);
	    efficiency_field.setEnabled(true);
	    energy_field.setEnabled(true);
	    high_range_field.setEnabled(true);
	    low_range_field.setEnabled(true);
	    measurement_name_field.setEnabled(true);
	    roi_combo.setEnabled(true);
	    mass_field.setEnabled(true);
	    symbol_field.setEnabled(true);

	    save_button.setEnabled(true);

	    open_button.setEnabled(false);
	    new_measurement_button.setEnabled(false);
	    delete_button.setEnabled(true);
	    mode = EDIT_ISOTOPE;
	    validData();
	}
	else if(state == NEW_ISOTOPE)
	{
	    abundance_field.setEnabled(true);
	    efficiency_field.setEnabled(true);
	    energy_field.setEnabled(true);
	    high_range_field.setEnabled(true);
	    low_range_field.setEnabled(true);
	    measurement_name_field.setEnabled(true);
	    roi_combo.setEnabled(true);
	    mass_field.setEnabled(true);
	    symbol_field.setEnabled(true);

	    save_button.setEnabled(true);

	    open_button.setEnabled(false);
	    new_measurement_button.setEnabled(false);
	    delete_button.setEnabled(false);
	    mode = NEW_ISOTOPE;
	    validData();
	}
    }

    /**
     * Checks fields in a fixed order: name, symbol, mass, low, high, energy, abundance, the range
     * cross-checks, then efficiency. It sets each field's border, enables Save only when every
     * check passes, and returns that result. The clearNote after a passing field runs only while
     * no earlier field has failed, so together with setErrorNote the note names the first failure
     * in that order.
     */
    protected boolean validData()
    {
	boolean valid_data = true;
	// -1.0 stands for a value that did not parse. The energy cross-checks skip it, while the high
	// <= low check does not: with both range fields empty, -1.0 <= -1.0 marks the pair as well.
	Double low_value = -1.0, high_value = -1.0, energy_value = -1.0;
	String name = measurement_name_field.getText();
	// Each pass starts with an empty note, so a note left from the last pass never hides its error.
	clearNote();

	if(name == null || name.length() == 0 || name_cleared == false)
	{
	    valid_data = false;
	    measurement_name_field.setBorder(invalid_border);
	    setErrorNote("Set Name of Isotope");
	}
	else
	{
	    measurement_name_field.setBorder(natural_border);
	    if(valid_data)
	    {
		clearNote();
	    }

	}

	String symbol = symbol_field.getText();
	if(symbol == null || symbol.length() == 0 || symbol_cleared == false)
	{
	    valid_data = false;
	    symbol_field.setBorder(invalid_border);
	    setErrorNote("Set Isotope Symbol");
	}
	else
	{
	    symbol_field.setBorder(natural_border);
	    if(valid_data)
	    {
		clearNote();
	    }
	}

	String mass = mass_field.getText();
	if(mass == null || mass.length() == 0 || mass_cleared == false)
	{
	    valid_data = false;
	    mass_field.setBorder(invalid_border);
	    setErrorNote("Set Isotope Mass");
	}
	else
	{
	    mass_field.setBorder(natural_border);
	    if(valid_data)
	    {
		clearNote();
	    }
	}

	String low = low_range_field.getText();
	if(low == null || low.length() == 0)
	{
	    valid_data = false;
	    low_range_field.setBorder(invalid_border);
	    setErrorNote("Set Lowest Channel Count Range");
	}
	else
	{
	    try
	    {
		low_value = new Double(low);
		// Only negative numbers are rejected; 0 passes. The same holds for the high and energy
		// checks below.
		if(low_value < 0.0)
		{
		    low_range_field.setBorder(invalid_border);
		    valid_data = false;
		    setErrorNote("Lowest Channel must be positive");
		}
		else
		{
		    low_range_field.setBorder(natural_border);
		    if(valid_data)
		    {
			clearNote();
		    }
		}
	    }
	    catch(Exception e)
	    {
		low_range_field.setBorder(invalid_border);
		valid_data = false;
		setErrorNote("Lowest channel must be a number");
	    }
	}

	String high = high_range_field.getText();
	if(high == null || high.length() == 0)
	{
	    valid_data = false;
	    high_range_field.setBorder(invalid_border);
	    setErrorNote("Set Higest Channel Count Range");
	}
	else
	{
	    try
	    {
		high_value = new Double(high);
		if(high_value < 0.0)
		{
		    high_range_field.setBorder(invalid_border);
		    valid_data = false;
		    setErrorNote("Highest channel must be positive");
		}
		else
		{
		    high_range_field.setBorder(natural_border);
		    if(valid_data)
		    {
			clearNote();
		    }
		}
	    }
	    catch(Exception e)
	    {
		high_range_field.setBorder(invalid_border);
		valid_data = false;
		setErrorNote("Highest channel must be a number");
	    }
	}

	String energy = energy_field.getText();
	if(energy == null || energy.length() == 0)
	{
	    valid_data = false;
	    energy_field.setBorder(invalid_border);
	    setErrorNote("Set Peak Energy");
	}
	else
	{
	    try
	    {
		energy_value = new Double(energy);
		if(energy_value < 0.0)
		{
		    energy_field.setBorder(invalid_border);
		    valid_data = false;
		    setErrorNote("Peak Energy must be Positive");
		}
		else
		{
		    energy_field.setBorder(natural_border);
		    if(valid_data)
		    {
			clearNote();
		    }
		}
	    }
	    catch(Exception e)
	    {
		valid_data = false;
		energy_field.setBorder(invalid_border);
		setErrorNote("Peak Energy must be a number");
	    }
	}

	String abundance = abundance_field.getText();
	if(abundance == null || abundance.length() == 0)
	{
	    valid_data = false;
	    abundance_field.setBorder(invalid_border);
	    setErrorNote("Set Abundance Value");
	}
	else
	{
	    // createPercentageValue returning null is taken as text that is not a usable number; any
	    // non-null result passes.
	    Double abundance_value = spectrum_mvc.actions.createPercentageValue(abundance);
	    if(abundance_value == null)
	    {
		abundance_field.setBorder(invalid_border);
		valid_data = false;
		setErrorNote("Abundance must be decimal value");
	    }
	    else
	    {
		abundance_field.setBorder(natural_border);
		if(valid_data)
		{
		    clearNote();
		}
	    }
	}

	// The range must be strictly increasing: low 640 with high 640 fails here.
	if(high_value <= low_value)
	{
	    valid_data = false;
	    high_range_field.setBorder(invalid_border);
	    low_range_field.setBorder(invalid_border);
	    setErrorNote("High must be greater then low");
	}

	// Energy must lie within the range: high 690 with energy 700 fails this check unless high did
	// not parse.
	if((high_value < energy_value) && (high_value != -1.0))
	{
	    valid_data = false;
	    high_range_field.setBorder(invalid_border);
	    energy_field.setBorder(invalid_border);
	    setErrorNote("High must be greater then Energy");
	}


	if((energy_value < low_value) && (low_value != -1.0))
	{
	    valid_data = false;
	    low_range_field.setBorder(invalid_border);
	    energy_field.setBorder(invalid_border);
	    setErrorNote("Energy must be greater then Low");
	}

	String efficiency = efficiency_field.getText();
	if(efficiency == null || efficiency.length() == 0)
	{
	    valid_data = false;
	    efficiency_field.setBorder(invalid_border);
	    setErrorNote("Set Efficiency Value");
	}
	else
	{
	    Double efficiency_value = spectrum_mvc.actions.createPercentageValue(efficiency);
	    if(efficiency_value == null)
	    {
		efficiency_field.setBorder(invalid_border);
		valid_data = false;
		setErrorNote("Efficiency must be decimal value");
	    }
	    else
	    {
		efficiency_field.setBorder(natural_border);
		if(valid_data)
		{
		    clearNote();
		}
	    }
	}

	// After an all-valid pass the label is empty, so the valid note is written in black.
	save_button.setEnabled(valid_data);
	if(valid_data)
	{
	    setValidNote();
	}
	return valid_data;
    }

    /**
     * All three kinds of document change lead to the same full validation pass.
     */
    public void changedUpdate(DocumentEvent e)
    {
	validData();
    }

    public void insertUpdate(DocumentEvent e)
    {
	validData();
    }

    public void removeUpdate(DocumentEvent e)
    {
	validData();
    }

    /**
     * Keeps the first message written since the last clearNote and drops later ones.
     */
    protected void setErrorNote(String new_message)
    {
	if(note_label.getText().length() == 0)
	{
	    note_label.setText(new_message);
	    note_label.setForeground(Color.red);
	}
    }

    /**
     * Writes its text only when no error note is showing.
     */
    protected void setValidNote()
    {
	if(note_label.getText().length() == 0)
	{
	    note_label.setText("Valid New Isotope");
	    note_label.setForeground(Color.black);
	}
    }

    protected void clearNote()
    {
	note_label.setText("");
    }

    /**
     * Does nothing without a selected peak or without the user's confirmation. After a successful
     * removal, if the deleted peak was the one the model currently matches, the model's peak, the
     * menu group and the plot are cleared first. The file is then written, the menu reloaded and
     * the window closed. A failed removal shows a warning and leaves the dialog open.
     */
    protected void deleteIsotope()
    {
	if(selected_peak != null)
	{
	    if(spectrum_mvc.dialogs.verifyPeakDeletion(selected_peak) == true)
	    {
		String peak_name = selected_peak.getHumanName();
		System.out.println("Delete Isotope");
		if(spectrum_mvc.spectrum_model.removePeak(selected_peak) == true)
		{
		    if(spectrum_mvc.spectrum_model.peakMatch(peak_name))
		    {
			spectrum_mvc.spectrum_model.clearPeak();
			spectrum_mvc.gui.menu.clearPeakGroup();
			spectrum_mvc.gui.mca_panel.requestRepaint();
		    }
		    spectrum_mvc.actions.file_control.writeIsotopeActivityFile();
		    spectrum_mvc.gui.menu.loadPeakSubMenu();
		    dispose();
		}
		else
		{
		    spectrum_mvc.dialogs.warningDialog("Failed to delete the Isotope", "Error");
		}
	    }
	}
    }

    /**
     * Puts the grey sample text back and disables the form. Each setText here triggers validData,
     * which can mark fields red, so the numeric fields' borders and the note are reset after
     * setState.
     */
    protected void setNoSelectedIsotope()
    {
	System.out.println("No Selected Peak - Set blank");
	// The sample text is back, so it counts as missing again until each field is focused.
	name_cleared = false;
	symbol_cleared = false;
	mass_cleared = false;
	measurement_name_field.setText("Cesium");
	measurement_name_field.setForeground(Color.LIGHT_GRAY);
	symbol_field.setText("CS");
	symbol_field.setForeground(Color.LIGHT_GRAY);
	mass_field.setText("137");
	mass_field.setForeground(Color.LIGHT_GRAY);
	abundance_field.setText("%");
	efficiency_field.setText("%");
	low_range_field.setText("");
	high_range_field.setText("");
	energy_field.setText("");
	setState(NO_ISOTOPE_SELECTED);
	low_range_field.setBorder(natural_border);
	high_range_field.setBorder(natural_border);
	energy_field.setBorder(natural_border);
	efficiency_field.setBorder(natural_border);
	abundance_field.setBorder(natural_border);
	clearNote();
    }

    /**
     * Reads the text from the fifth character on as the ROI number, so a string such as "ROI 3"
     * gives 3. Any failure, whether a string too short, text that is not a number, or null, gives
     * 0, which setPeakROI and setROIRange treat as no ROI.
     */
    protected int getROINumber(String s)
    {
	Integer roi;
	try
	{
	    roi = new Integer(s.substring(4));
	}
	catch(Exception ex)
	{
	    roi = 0;
	}
	System.out.println("Selected ROI = " + roi);
	return roi;
    }
}
