/*
 * A modeless Swing dialog for adding, editing and deleting named isotope peaks in the spectrum
 * model's peak library, built by createPanel and driven by a three-value mode. The user either
 * opens an existing peak, which fills the form and enters edit mode, or starts a new one. Choosing
 * a region in the ROI combo finds the detected peak with the most counts inside it and stores that
 * peak and the region bounds in peak, roi_start and roi_end. Every text change and every region
 * change reruns validData. validData marks bad fields with a red border, shows the first problem
 * in the note label, and enables Save only when all checks pass. Save either builds a new Peak
 * from the region or rewrites the opened one from the text fields, then reloads the peak menu,
 * writes the isotope file and closes the dialog; Delete removes the opened peak after
 * confirmation.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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

/**
 * Registered in createPanel as the DocumentListener of all eight text fields, so any typed or
 * programmatic text change calls validData. The createLayoutPanel and createLabel helpers used in
 * the build are inherited.
 */
public class MeasurementDialogSimple extends MCADialog implements DocumentListener
{
    /**
     * Shared application hub for everything outside the dialog: gui is the owner window and holds
     * the peak menu, spectrum_model keeps peaks and calibration, and actions and dialogs supply
     * parsing, region data and message boxes.
     */
    SpectrumMVC spectrum_mvc;
    JDialog measurement_dialog;
    /**
     * The three mode values are plain instance ints (0, 1, 2). setState and the Save handler
     * compare against them with ==, and both ignore any other value.
     */
    public int  NO_ISOTOPE_SELECTED = 0;
    public int  EDIT_ISOTOPE = 1;
    public int  NEW_ISOTOPE = 2;
    
    private JTextField abundance_field;
    private JTextField efficiency_field;
    private JTextField energy_field;
    private JTextField high_range_field;
    private JTextField low_range_field;
    private JTextField measurement_name_field;
    private JTextField symbol_field;
    private JTextField mass_field;

    private JButton cancel_button;
    private JButton open_button;
    private JButton save_button;
    private JButton new_measurement_button;
    private JButton delete_button;

    private JComboBox measure_combo;
    private JComboBox roi_combo;
    private JLabel note_label;
    private JPanel button_panel;
    private JButton efficiency_button;
            
    /**
     * Placeholder flags for the name, symbol and mass fields. Each turns true on that field's
     * first focus or when openExistingIsotope loads a peak, and nothing in this class sets them
     * back to false.
     */
    boolean name_cleared = false;
    boolean mass_cleared = false;
    boolean symbol_cleared = false;
    /**
     * Captured from mass_field before any border changes. It is restored on every field that
     * passes validation, the ROI combo included, while invalid_border is the red line swapped in
     * on failure.
     */
    Border natural_border;
    Border invalid_border = BorderFactory.createLineBorder(Color.RED);
    
    /**
     * Width in pixels of the dialog and the base of every row size in createPanel. With 366, half
     * a row less margin is 173, a quarter of that is 86, a fifth of a row is 73 and a symbol box
     * is 30.
     */
    int length = 366;

    /**
     * Last state passed to setState. The Save button reads it to choose saveIsotope for a new peak
     * or editIsotope for an opened one.
     */
    int mode;
    /**
     * Non-null only after openExistingIsotope. editIsotope writes the form values into this
     * object, and deleteIsotope asks the model to remove it.
     */
    Peak selected_peak;
    
    // peak and ROI bounds of the selected region, in energy when calibrated, otherwise in channels
    Double peak;
    Double roi_start;
    Double roi_end;
    
    /**
     * Builds and shows the dialog at once, owned by and centred on the main window. The
     * JDialog(owner, title) form is modeless, so the constructor returns while the dialog stays
     * open.
     */
    public MeasurementDialogSimple(SpectrumMVC mvc)
    {
        spectrum_mvc = mvc;
        roi_end = null;
        roi_start = null;
        peak = null;
        
        // Create and track the dialog
        Dimension dialog_size = new Dimension(length, 400);
        // Minimum, preferred and maximum sizes are all 366 by 400, which fixes the size that pack
        // applies.
        measurement_dialog = new JDialog(spectrum_mvc.gui, "Measurement Dialog");
        measurement_dialog.setMaximumSize(dialog_size);
        measurement_dialog.setPreferredSize(dialog_size);
        measurement_dialog.setMinimumSize(dialog_size);
        // createPanel must run before pack and setVisible so the layout exists when the window is
        // sized. It already calls setState(NO_ISOTOPE_SELECTED), so every input starts disabled.
        measurement_dialog.getContentPane().add(createPanel());
        measurement_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        measurement_dialog.pack();
        measurement_dialog.setVisible(true);
        
        // These resets repeat what createPanel already left in place: no opened peak and the
        // no-selection mode.
        selected_peak = null;        
        mode = NO_ISOTOPE_SELECTED;
    }

    @Override
    public JPanel createPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBackground(Color.LIGHT_GRAY);
        panel.setBorder(BorderFactory.createRaisedBevelBorder());

        // Every row is 28 pixels high. A label and its field each take half a row less a 10-pixel
        // margin, so 173 plus 173 plus two 10-pixel side struts fills the 366-pixel row.
        Dimension line = new Dimension(length, 28);
        Dimension half_line_with_margin = new Dimension((length / 2) - 10, 28);
        Dimension full_line_with_margin = new Dimension(length - 20, 28);
        Dimension quarter = new Dimension(half_line_with_margin.width / 2, half_line_with_margin.height);
        Dimension fifth = new Dimension(line.width/5, half_line_with_margin.height);
        Dimension symbol_size = new Dimension(length / 12, 28);
        
        measure_combo = new javax.swing.JComboBox();
        save_button = new javax.swing.JButton();
        cancel_button = new javax.swing.JButton();
        new_measurement_button = new javax.swing.JButton();
        // Starting texts are set before the document listeners are added below, so building the
        // form fires no validation pass.
        abundance_field = new javax.swing.JTextField("%");
        energy_field = new JTextField();
        efficiency_field = new javax.swing.JTextField("%");
        roi_combo = new javax.swing.JComboBox();
        low_range_field = new javax.swing.JTextField();
        high_range_field = new javax.swing.JTextField();
        open_button = new javax.swing.JButton();
        measurement_name_field = new javax.swing.JTextField("Cesium");
        symbol_field = new javax.swing.JTextField("Cs");
        mass_field = new javax.swing.JTextField("137");
        efficiency_button = new javax.swing.JButton();
        
        // Name, symbol and mass start with gray sample text, which validData rejects until that
        // field has been focused once.
        measurement_name_field.setForeground(Color.LIGHT_GRAY);
        symbol_field.setForeground(Color.LIGHT_GRAY);
        mass_field.setForeground(Color.LIGHT_GRAY);
        
        // On the first focus only, the whole sample text is selected so typing replaces it, the
        // flag is set and the text turns black. Later focuses leave the user's text and selection
        // alone. Gaining focus does not revalidate by itself; the next edit does.
        measurement_name_field.addFocusListener(new FocusAdapter() 
        {
            public void focusGained(FocusEvent e)
            {
                if (!name_cleared)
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
                if (!symbol_cleared)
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
                if (!mass_cleared)
                {
                    mass_field.selectAll();
                    mass_cleared = true;
                    mass_field.setForeground(Color.BLACK);
                }
            }
        });  
        
        // Insert, remove and change events from any of these eight fields each run a full
        // validData pass over the whole form.
        measurement_name_field.getDocument().addDocumentListener(this);
        symbol_field.getDocument().addDocumentListener(this);
        mass_field.getDocument().addDocumentListener(this);
        energy_field.getDocument().addDocumentListener(this);
        abundance_field.getDocument().addDocumentListener(this);
        efficiency_field.getDocument().addDocumentListener(this);
        low_range_field.getDocument().addDocumentListener(this);
        high_range_field.getDocument().addDocumentListener(this);

        natural_border = mass_field.getBorder();
                
        JPanel title_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 38));
        JLabel label = new JLabel();
        label.setFont(new java.awt.Font("Tahoma", 1, 22));
        label.setText("Measurement Dialog");
        
        title_panel.add(Box.createHorizontalGlue());
        title_panel.add(label);
        title_panel.add(Box.createHorizontalGlue());

        // #############################
        // Isotope Chooser
        // #############################
        JPanel selection_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        
        open_button.setText("Open");
        open_button.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // Passes the selected name text to openExistingIsotope, which looks the peak up by
                // that name. The combo lists spectrum_model.getPeakNames() as read when the form
                // was built.
                openExistingIsotope((String) measure_combo.getSelectedItem());
            }
        });

        new_measurement_button.setText("New");
        new_measurement_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // Starts a blank entry by switching mode only. That enables the inputs and runs
                // validData, so the name, symbol and mass show red borders until each has been
                // focused.
                setState(NEW_ISOTOPE);
            }
        });
        
        // The isotope combo is half a row, 183 pixels wide, and glue splits the rest of the row
        // around Open and New.
        Dimension d = new Dimension(length/2, 28);
        measure_combo.setModel(new javax.swing.DefaultComboBoxModel(spectrum_mvc.spectrum_model.getPeakNames()));
        measure_combo.setPreferredSize(d);
        measure_combo.setMaximumSize(d);

        int strut_size = (int)(0.5*line.width - (d.width+10));
        System.out.println("Strut Size = " + strut_size + "  " + (measure_combo.getSize().width + 10) + " " + measure_combo.getSize().width);
        
        selection_panel.add(Box.createHorizontalStrut(5));
        selection_panel.add(measure_combo);
        selection_panel.add(Box.createHorizontalGlue());
        selection_panel.add(open_button);
        selection_panel.add(Box.createHorizontalGlue());
        selection_panel.add(new_measurement_button);
        selection_panel.add(Box.createHorizontalStrut(5));

        // #############################
        // Isotope Name
        // #############################
        JPanel name_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        JLabel nlabel = createLabel("Isotope Name", half_line_with_margin);
        nlabel.setFont(new java.awt.Font("Tahoma", 1, 14));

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

        // #############################
        // Abundance
        // #############################
        JPanel abundance_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        nlabel = createLabel("Abundance", half_line_with_margin);
        nlabel.setFont(new java.awt.Font("Tahoma", 1, 14));

        abundance_field.setPreferredSize(half_line_with_margin);
        
        abundance_panel.add(Box.createHorizontalStrut(10));
        abundance_panel.add(nlabel);
        abundance_panel.add(abundance_field);
        abundance_panel.add(Box.createHorizontalStrut(10));

        // #############################
        // Efficiency
        // #############################
        JPanel efficiency_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        JPanel label_button_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, half_line_with_margin);
       
        nlabel = new JLabel("Efficiency");
        nlabel.setFont(new java.awt.Font("Tahoma", 1, 14));
        
        efficiency_button.setText("Calculate");
        efficiency_button.setFont(new java.awt.Font("Tahoma", 1, 14));
        efficiency_button.setMargin(new Insets(0,4,0,4));
        
        efficiency_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // Efficiency is worked out by a separate calculator dialog. It gets the abundance
                // text as parsed by createPercentageValue and the region number taken from the
                // combo. A non-null result is written as plain Double text, and that text change
                // itself triggers validData.
                Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
                String s = roi_combo.getSelectedItem().toString();
                Integer selected_roi = getROINumber(s);
                System.out.println("Calculate Efficiency:");
                System.out.println("\tAbundance = " + abundance + "\n\tROI = " + selected_roi);
                
                Double d = spectrum_mvc.dialogs.efficiencyCalculatorDialog(abundance, selected_roi);
                if (d != null)
                {
                    efficiency_field.setText(d.toString());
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

        // #############################
        // Range
        // #############################
        JPanel range_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        nlabel = createLabel("Range", half_line_with_margin);
        nlabel.setFont(new java.awt.Font("Tahoma", 1, 14));
        
        // Region entries come from actions.getROIs(true). getROINumber later reads the region
        // number from each entry's text after its fourth character.
        Object[] rois = spectrum_mvc.actions.getROIs(true);
        roi_combo.setModel(new javax.swing.DefaultComboBoxModel(rois));
        roi_combo.setPreferredSize(quarter);
        roi_combo.setMaximumSize(quarter);
        // setPeakROI must run before validData, because validData spots a region without a peak by
        // checking the peak field that this call sets or clears.
        roi_combo.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                Integer roi = getROINumber(roi_combo.getSelectedItem().toString());
                setPeakROI(roi);
                validData();
            }
        }); 

        low_range_field.setPreferredSize(fifth);
        high_range_field.setPreferredSize(fifth);
        
        range_panel.add(Box.createHorizontalStrut(10));
        range_panel.add(nlabel);
        range_panel.add(roi_combo);
        range_panel.add(Box.createHorizontalStrut(10));

        // #############################
        // Note
        // #############################
        JPanel note_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        // Starts empty so that the first setErrorNote of a validation pass can write to it.
        note_label = new javax.swing.JLabel("");
        note_label.setFont(new java.awt.Font("Tahoma", 1, 14));
        note_label.setForeground(Color.RED);
        
        note_panel.add(Box.createHorizontalStrut(10));
        note_panel.add(Box.createHorizontalGlue());
        note_panel.add(note_label);
        note_panel.add(Box.createHorizontalGlue());
        note_panel.add(Box.createHorizontalStrut(10));

        
        // #############################
        // Button panel
        // #############################
        button_panel = this.createLayoutPanel(BoxLayout.LINE_AXIS, line);
        save_button.setText("Save");
        save_button.setPreferredSize(new Dimension(80, 23));
        save_button.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // Dispatch by mode: a new entry is added to the library and an opened one is
                // rewritten. In any other mode the click does nothing.
                if (mode == NEW_ISOTOPE)
                    saveIsotope();
                else if (mode == EDIT_ISOTOPE)
                    editIsotope();
            }
        });

        delete_button = new javax.swing.JButton();
        delete_button.setText("Delete");
        delete_button.setPreferredSize(new Dimension(80, 23));
        delete_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                deleteIsotope();
            }
        });

        cancel_button.setText("Cancel");
        cancel_button.setPreferredSize(new Dimension(80, 23));
        cancel_button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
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
                
        // Rows stack from top to bottom: title, isotope chooser, name with symbol and mass,
        // region, abundance, efficiency, note, and then the buttons. Separators sit after the
        // title, after the chooser and before the buttons.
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
        panel.add(Box.createVerticalStrut(3));                
        panel.add(range_panel);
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
        
        // The form opens with every input, Save and Delete disabled, until Open or New picks a
        // mode.
        setState(NO_ISOTOPE_SELECTED);
        
        return panel;
    }      
    
    /**
     * Closes only the Swing window; the fields and state of this object are left as they are.
     */
    public void dispose()
    {
        measurement_dialog.dispose();
    }
    
    private void cancel_buttonActionPerformed(java.awt.event.ActionEvent evt) 
    {                                              
        // Cancel hands closing over to dialogs.killMeasurementDialog rather than disposing the
        // window here.
        spectrum_mvc.dialogs.killMeasurementDialog();
    }
      
    /**
     * Finds the detected peak with the most counts inside region roi. It stores that position and
     * the region bounds in peak, roi_start and roi_end: as energies when a calibration is shown,
     * otherwise as channels.
     */
    protected void setPeakROI(int roi)
    {
        // 0 is what getROINumber returns when an entry cannot be parsed. The stored peak and
        // bounds are then left from the last call, just as they are when getROIData returns null.
        if (roi != 0)
        {
            ROIData roi_data = spectrum_mvc.actions.getROIData(roi);
            if (roi_data != null)
            {
                int peak_value = -1;
                int peak_counts = -1;

                long[] spectrum = spectrum_mvc.model.getSpectrum();

                // getAllPeaks gives the channels of peaks found in the whole spectrum; only those
                // inside the region compete below.
                Integer[] all_peaks = spectrum_mvc.actions.getAllPeaks(spectrum);
                for (Integer i: all_peaks)
                {
                    System.out.println("Peak at " + i);
                    // Strictly inside: a peak on the region's start or end channel is not
                    // considered. For a region from 100 to 200, only channels 101 to 199 qualify.
                    if ((i < roi_data.end_channel) && (i > roi_data.start_channel))
                    {
                        // Counts for channel i are read at index i*2 of the spectrum array.
                        // Because peak_counts starts at -1, the first qualifying peak always wins
                        // its comparison, and a later peak with equal counts does not replace it.
                        if (spectrum[(i*2)] > peak_counts)
                        {
                            peak_value = i;
                            peak_counts = (int) spectrum[(i*2)];
                        }
                    }
                }

                System.out.println("Peak " + peak_value + " Selected:  Counts = " + peak_counts);
                // -1 here means no detected peak lay inside the region. Converting to energy needs
                // both a calibration state other than NOT_CALIBRATE and the calibration being
                // shown; otherwise the channel numbers are stored as doubles.
                if (peak_value != -1)
                {
                    // if spectrum is calibrated, convert the channel to energy
                    if ((spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE) &&
                        (spectrum_mvc.spectrum_model.isShowingCalibration()))
                    {
                        peak = spectrum_mvc.spectrum_model.channelToEnergy(peak_value);
                        roi_start = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.start_channel);
                        roi_end = spectrum_mvc.spectrum_model.channelToEnergy(roi_data.end_channel);
                    }
                    else // return data in channel values
                    {
                        peak = (double) peak_value;
                        roi_start = (double) roi_data.start_channel;
                        roi_end = (double) roi_data.end_channel;                        
                    }
                }
                else
                {
                    // All three values are cleared so that validData reports 'No Valid Peak in
                    // Region' and saveIsotope refuses to add an entry.
                    spectrum_mvc.dialogs.warningDialog("No peak was detected in the region", "ROI Error");
                    roi_end = null;
                    roi_start = null;
                    peak = null;
                }
            }
        }
    }

    /**
     * Fills the form from the library peak with this name and enters edit mode. The stored widths
     * are turned back into absolute bounds for the range fields.
     */
    protected void openExistingIsotope(String isotope_name)
    {
        System.out.println(isotope_name);
        Peak existing_peak = spectrum_mvc.spectrum_model.getPeakByName(isotope_name);
        measurement_name_field.setText(existing_peak.isotope_name);
        symbol_field.setText(existing_peak.symbol);
        mass_field.setText(existing_peak.mass);
        energy_field.setText(Double.toString(existing_peak.energy));
        abundance_field.setText(spectrum_mvc.actions.trimDouble(existing_peak.abundance, 4));
        efficiency_field.setText(spectrum_mvc.actions.trimDouble(existing_peak.efficiency, 4));

        // As editIsotope writes them, start_channel and end_channel hold distances from the
        // energy. An energy of 662 with 22 and 28 gives range texts 640 and 690, which editIsotope
        // turns back into 22 and 28.
        low_range_field.setText(Double.toString(existing_peak.energy - existing_peak.start_channel));
        high_range_field.setText(Double.toString(existing_peak.energy + existing_peak.end_channel));
        
        selected_peak = existing_peak;
        // Loaded values are real data, not gray placeholders, so they count as entered.
        name_cleared = true;
        symbol_cleared = true;
        mass_cleared = true;
        measurement_name_field.setForeground(Color.BLACK);
        symbol_field.setForeground(Color.BLACK);
        mass_field.setForeground(Color.BLACK);
        setState(EDIT_ISOTOPE);            
    }

    /**
     * Adds a new library peak from the form. Energy and widths come from the peak and region found
     * by setPeakROI, not from any text field.
     */
    protected void saveIsotope()
    {
        String name = measurement_name_field.getText();
        String mass = mass_field.getText();
        String symbol = symbol_field.getText();
        Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
        Double efficiency = spectrum_mvc.actions.createPercentageValue(efficiency_field.getText());

        // Reached when no region with a detected peak has been chosen. Only a warning is shown,
        // and the dialog stays open.
        if ((peak == null) || (roi_start == null) || (roi_end == null))
        {
            spectrum_mvc.dialogs.warningDialog("Unexpected error in the Region of Interest", "ROI Error");
        }
        else
        {                
            Double energy = peak;
            Double low_channel = roi_start;
            Double high_channel = roi_end;

            // Widths are measured from the peak. A peak at 662 with bounds 640 and 690 gives
            // roi_low 22 and roi_high 28, and both are energies or both are channels, whichever
            // setPeakROI stored.
            double roi_low = energy - low_channel;
            double roi_high = high_channel - energy;

            Peak new_peak = new Peak(name, symbol, mass, abundance, efficiency, energy, roi_low, roi_high);
            spectrum_mvc.spectrum_model.addPeak(new_peak);
            spectrum_mvc.gui.menu.loadPeakSubMenu();
            // The peak menu is reloaded first so it lists the new entry. The dialog then closes
            // before the library file is written and the user is told.
            measurement_dialog.dispose();

            spectrum_mvc.actions.file_control.writeIsotopeActivityFile();
            spectrum_mvc.dialogs.messageUser("Isotope Peak added to library", "New Peak");
            
            // this peak should now be the active peak
            if (spectrum_mvc.spectrum_model.setPeak(new_peak.getHumanName()))
            {
                // Reached only when setPeak accepts the name from getHumanName; the menu is then
                // marked to match the active peak.
                spectrum_mvc.gui.menu.setSelectedPeak(new_peak.getHumanName());
            }
        }
    }

    /**
     * Rewrites the opened peak in place from the form. Unlike saveIsotope, energy and widths come
     * from the energy and range text fields, not from the region chosen in the combo.
     */
    protected void editIsotope()
    {
        String name = measurement_name_field.getText();
        String mass = mass_field.getText();
        String symbol = symbol_field.getText();
        Double abundance = spectrum_mvc.actions.createPercentageValue(abundance_field.getText());
        Double efficiency = spectrum_mvc.actions.createPercentageValue(efficiency_field.getText());

        Double energy, low_channel, high_channel;
        // The fields hold decimals, as openExistingIsotope writes them. If any one of the three
        // fails to parse, all three fall back to 0, so the entry is saved with energy 0 and zero
        // widths.
        try
        {
            energy = new Double(energy_field.getText());
            low_channel = new Double(low_range_field.getText());
            high_channel = new Double(high_range_field.getText());
        }
        catch (Exception e)
        {
            energy = 0.0;
            low_channel = 0.0;
            high_channel = 0.0;
        }
        // The range fields hold bounds, so they become distances again: 662, 640 and 690 give 22
        // and 28.
        double roi_low = energy - low_channel;
        double roi_high = high_channel - energy;

        // Every field of the object that getPeakByName returned is overwritten. Nothing is added
        // to the model; the menu reload and the file write follow the change.
        selected_peak.isotope_name = name;
        selected_peak.mass = mass;
        selected_peak.symbol = symbol;
        selected_peak.abundance = abundance;
        selected_peak.efficiency = efficiency;
        selected_peak.energy = energy;
        selected_peak.start_channel = roi_low;
        selected_peak.end_channel = roi_high;

        spectrum_mvc.gui.menu.loadPeakSubMenu();
        measurement_dialog.dispose();

        spectrum_mvc.actions.file_control.writeIsotopeActivityFile();           
    }

    /**
     * Switches the form between the three modes. The two active modes enable the same inputs and
     * differ only in Delete, which needs an opened peak. Open and New are disabled once a mode is
     * active, so no button in this class leads back to the no-selection mode.
     */
    protected void setState(int state)
    {
        if (state == NO_ISOTOPE_SELECTED)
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
        else if (state == EDIT_ISOTOPE)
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
            // validData then sets Save from the form's validity, which overrides the
            // setEnabled(true) above.
            validData();
        }
        else if (state == NEW_ISOTOPE)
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
     * Checks name, symbol, mass, region, abundance and efficiency in that order, giving each a red
     * or normal border. Every check runs, but setErrorNote keeps only the first message, so the
     * note names the earliest failing field. It returns the result and makes Save follow it.
     */
    protected boolean validData()
    {
        boolean valid_data = true;
        
        System.out.println("Validate Data!");
        // Each pass starts with an empty note, so a note left from the last pass never hides its
        // error.
        clearNote();
        String name = measurement_name_field.getText();
        // The name fails when it is empty or when its field was never focused, even if text is
        // present.
        if ((name == null) || (name.length() == 0) || !name_cleared)
        {
            valid_data = false;
            measurement_name_field.setBorder(invalid_border);
            setErrorNote("Set Name of Isotope");
        }
        else
        {
            measurement_name_field.setBorder(natural_border);
            if (valid_data)
                clearNote();
        }

        String symbol = symbol_field.getText();
        // The name, symbol and mass must have been focused once. This keeps the gray placeholder
        // text from ever counting as a value.
        if ((symbol == null) || (symbol.length() == 0) || !symbol_cleared)
        {
            valid_data = false;
            symbol_field.setBorder(invalid_border);
            setErrorNote("Set Isotope Symbol");
        }
        else
        {
            symbol_field.setBorder(natural_border);
            if (valid_data)
                clearNote();
        }

        String mass = mass_field.getText();
        if ((mass == null) || (mass.length() == 0) || !mass_cleared)
        {
            valid_data = false;
            mass_field.setBorder(invalid_border);
            setErrorNote("Set Isotope Mass");
        }
        else
        {
            mass_field.setBorder(natural_border);
            if (valid_data)
                clearNote();
        }

        // The region fails for two reasons: no parsable region number (0 or less), or a region in
        // which setPeakROI found no peak.
        int selected_roi = getROINumber(roi_combo.getSelectedItem().toString());
        if (selected_roi <= 0)
        {
            valid_data = false;
            roi_combo.setBorder(invalid_border);
            setErrorNote("Select a Region");
        }
        else if (peak == null)
        {
            valid_data = false;
            roi_combo.setBorder(invalid_border);
            setErrorNote("No Valid Peak in Region");
        }
        else
        {
            roi_combo.setBorder(natural_border);
            if (valid_data)
                clearNote();
        }

        String abundance = abundance_field.getText();
        // Blank text fails with its own message. Otherwise createPercentageValue must return
        // non-null, so the starting '%' passes the blank test and then depends on that parse.
        if ((abundance != null) && (abundance.length() != 0))
        {
            Double abundance_value = spectrum_mvc.actions.createPercentageValue(abundance);
            if (abundance_value == null)
            {
                abundance_field.setBorder(invalid_border);
                valid_data = false;
                setErrorNote("Abundance must be decimal value");
            }
            else
            {
                abundance_field.setBorder(natural_border);
                if (valid_data)
                    clearNote();
            }
        }
        else
        {
            valid_data = false;
            abundance_field.setBorder(invalid_border);
            setErrorNote("Set Abundance Value");
        }

        String efficiency = efficiency_field.getText();
        if ((efficiency != null) && (efficiency.length() != 0))
        {
            Double efficiency_value = spectrum_mvc.actions.createPercentageValue(efficiency);
            if (efficiency_value == null)
            {
                efficiency_field.setBorder(invalid_border);
                valid_data = false;
                setErrorNote("Efficiency must be decimal value");
            }
            else
            {
                efficiency_field.setBorder(natural_border);
                if (valid_data)
                    clearNote();
            }
        }
        else
        {
            valid_data = false;
            efficiency_field.setBorder(invalid_border);
            setErrorNote("Set Efficiency Value");
        }
        
        // Save follows validity on every pass, in any mode. The black 'Valid New Isotope' note
        // appears only when the label is still empty, which is the case whenever no check failed.
        save_button.setEnabled(valid_data);
        if (valid_data)
            setValidNote();
        return  valid_data;            
    }

    // =============================
    // Document Listener Methods
    // event handling for text fields
    // =============================
    public void changedUpdate(DocumentEvent e)
    {
        // Attribute changes, insertions and removals in any registered field all rerun the full
        // validation. This includes text set by code, so openExistingIsotope triggers several
        // passes.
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
     * Writes only into an empty label, so later errors in the same pass are dropped and the note
     * names the first failure.
     */
    protected void setErrorNote(String new_message)
    {
        if (note_label.getText().length() == 0)
        {
            note_label.setText(new_message);
            note_label.setForeground(Color.red);
        }
    }

    protected void setValidNote()
    {
        if (note_label.getText().length() == 0)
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
     * Does nothing unless a peak was opened and the user confirms. On success the library file is
     * rewritten, the menu reloaded and the dialog closed. If the model reports failure, a warning
     * is shown and the dialog stays open.
     */
    protected void deleteIsotope()
    {
        if ((selected_peak != null) && spectrum_mvc.dialogs.verifyPeakDeletion(selected_peak))
        {
            System.out.println("Delete Isotope");
            if (spectrum_mvc.spectrum_model.removePeak(selected_peak))
            {
                spectrum_mvc.actions.file_control.writeIsotopeActivityFile();
                spectrum_mvc.gui.menu.loadPeakSubMenu();
                this.dispose();
            }
            else
            {
                spectrum_mvc.dialogs.warningDialog("Failed to delete the Isotope", "Error");
            }
        }
    }
    
    /**
     * Reads the region number from an entry's text after its first four characters, so a text of
     * 'ROI 3' gives 3. Text that is shorter, or whose rest is not an integer, yields 0, which
     * callers treat as no region.
     */
    protected int getROINumber(String s)
    {
        Integer roi;

        try
        {
            roi = new Integer(s.substring(4));
        }
        catch (Exception e)
        {
            roi = 0;
        }
        System.out.println("Selected ROI = " + roi);
        return roi;
    }
}
