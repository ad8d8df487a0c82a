/*
 * Runs a modal dialog that reads an abundance, a calibrated activity and an ROI, recomputes an
 * efficiency on every change, and returns that efficiency from showDialog once the dialog closes.
 * Each showDialog variant builds a fresh JDialog and then calls createPanel, which creates the
 * fields, wires the listeners and runs validData once. Some variants then prefill the ROI or the
 * abundance before calling setVisible(true). Edits in either text field and changes of ROI
 * selection call validData, which keeps the efficiency field in step with the input. The order
 * matters because createPanel adds its window listener to efficiency_dialog, so that dialog must
 * be assigned first.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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

//**************************
// EfficiencyCalculator
//**************************
public class EfficiencyCalculator extends MCADialog implements DocumentListener
    {
    SpectrumMVC				spectrum_mvc;
    JDialog					efficiency_dialog;
    protected JTextField	abundance_field;
    protected JTextField	activity_field;
    protected JLabel		efficiency_value_label;
    protected JComboBox 	roi_combo;
    /**
     * Taken from the combo box each time createPanel runs, and used to restore the border of any
     * of the three inputs once it passes validation.
     */
    Border                  natural_border;
    Border                  invalid_border = BorderFactory.createLineBorder(Color.red);
    /**
     * Sizes derive from this width: the dialog is 311 wide, a row 316, a half row with margin 148
     * and the combo box 74.
     */
    int                     length	= 316;
    int                     height	= 245;
    /**
     * Null unless validData's last pass saw valid input. Cancel and window-close set it back to
     * null. OK leaves the value of the last pass.
     */
    Double                	efficiency = null;

	/**
	 * Stores only the MVC reference; no Swing component exists until a showDialog call builds one.
	 */
	public EfficiencyCalculator(SpectrumMVC in_spectrum_mvc)
        {
        spectrum_mvc    = in_spectrum_mvc;
        efficiency      = null;
        }
    /**
     * The dialog is modal, so setVisible(true) blocks until it is disposed, and the return then
     * reads whatever efficiency the buttons or the window-close handler left.
     */
    public Double showDialog()
        {
        Dimension   dialog_size = new Dimension(length - 5, height);
        efficiency_dialog       = new JDialog(spectrum_mvc.gui, "Measurement Dialog", true);
        efficiency_dialog.setMaximumSize(dialog_size);
        efficiency_dialog.setPreferredSize(dialog_size);
        efficiency_dialog.setMinimumSize(dialog_size);
        efficiency_dialog.getContentPane().add(createPanel());
        efficiency_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        efficiency_dialog.pack();
        efficiency_dialog.setVisible(true);
        return efficiency;
        }
    public Double showDialog(int selected_roi)
        {
        Dimension   dialog_size = new Dimension(length - 5, height);
        efficiency_dialog       = new JDialog(spectrum_mvc.gui, "Measurement Dialog", true);
        efficiency_dialog.setMaximumSize(dialog_size);
        efficiency_dialog.setPreferredSize(dialog_size);
        efficiency_dialog.setMinimumSize(dialog_size);
        efficiency_dialog.getContentPane().add(createPanel());
        System.out.println("Selected ROI = " + selected_roi);
        // This prefill must follow createPanel, because roi_combo only exists once createPanel has
        // run. If no item matches the given ROI, the first item is selected.
        roi_combo.setSelectedIndex(getROIIndex(selected_roi));
        efficiency_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        efficiency_dialog.pack();
        efficiency_dialog.setVisible(true);
        return efficiency;
        }

    public Double showDialog(double abundance)
        {
        Dimension   dialog_size = new Dimension(length - 5, height);
        efficiency_dialog       = new JDialog(spectrum_mvc.gui, "Measurement Dialog", true);
        efficiency_dialog.setMaximumSize(dialog_size);
        efficiency_dialog.setPreferredSize(dialog_size);
        efficiency_dialog.setMinimumSize(dialog_size);
        efficiency_dialog.getContentPane().add(createPanel());
        System.out.println("Abundance = " + abundance);
        // setText fires the field's document listener, so validData recomputes with this abundance
        // before the dialog appears.
        abundance_field.setText(Double.toString(abundance));
        efficiency_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        efficiency_dialog.pack();
        efficiency_dialog.setVisible(true);
        return efficiency;
        }


    public Double showDialog(double abundance, int selected_roi)
        {
        Dimension   dialog_size = new Dimension(length - 5, height);
        efficiency_dialog       = new JDialog(spectrum_mvc.gui, "Measurement Dialog", true);
        efficiency_dialog.setMaximumSize(dialog_size);
        efficiency_dialog.setPreferredSize(dialog_size);
        efficiency_dialog.setMinimumSize(dialog_size);
        efficiency_dialog.getContentPane().add(createPanel());
        System.out.println("Show Dialog:");
        System.out.println("\tAbundance = " + abundance);
        System.out.println("\tSelected ROI = " + selected_roi);
        // The ROI is selected before the abundance is written, so the final validData pass sees
        // both values.
        roi_combo.setSelectedIndex(getROIIndex(selected_roi));
        abundance_field.setText(Double.toString(abundance));
        efficiency_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        efficiency_dialog.pack();
        efficiency_dialog.setVisible(true);
        return efficiency;
        }
    /**
     * Replaces every input component and field on each call, so the component fields always refer
     * to the newest panel.
     */
    @Override
    public JPanel createPanel()
        {
        JPanel          p               = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.setBackground(Color.LIGHT_GRAY);
        p.setBorder(BorderFactory.createRaisedBevelBorder());
        
        Dimension       line            = new Dimension(length, 28);
        Dimension       half_line_with_margin
                                        = new Dimension((length / 2) - 10, 28);
        Dimension       three_quarter   = new Dimension((length - 20), 28);
        Dimension       quarter         = new Dimension((half_line_with_margin.width / 2), half_line_with_margin.height);
        
        abundance_field = new JTextField();
        activity_field 	= new JTextField();
        roi_combo 		= new JComboBox();
        efficiency_value_label
                        = new JLabel();
        // Registered before any text is set, so both user edits and programmatic prefills trigger
        // validation.
        abundance_field.getDocument().addDocumentListener(this);
        activity_field.getDocument().addDocumentListener(this);
        natural_border  = roi_combo.getBorder();
        JLabel nlabel;
        
        JPanel title_panel = createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 38));
        JLabel label = new JLabel();
        label.setFont(new java.awt.Font("Tahoma", 1, 22));
        label.setText("Efficiency Calculator");
        title_panel.add(Box.createHorizontalGlue());
        title_panel.add(label);
        title_panel.add(Box.createHorizontalGlue());
        
        JPanel abundance_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
        nlabel = 
            createLabel("Abundance", half_line_with_margin);
            nlabel.setFont(new java.awt.Font("Tahoma", 1, 14)); 
        abundance_field.setPreferredSize(half_line_with_margin);
        abundance_panel.add(Box.createHorizontalStrut(10));
        abundance_panel.add(nlabel);
        abundance_panel.add(abundance_field);
        abundance_panel.add(Box.createHorizontalStrut(10));
            
        JPanel activity_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
        nlabel = 
            createLabel("Calibrated Activity*", half_line_with_margin);
            nlabel.setFont(new java.awt.Font("Tahoma", 1, 14)); 
        activity_field.setPreferredSize(half_line_with_margin);
        activity_panel.add(Box.createHorizontalStrut(10));
        activity_panel.add(nlabel);
        activity_panel.add(activity_field);
        activity_panel.add(Box.createHorizontalStrut(10));
            
        JPanel roi_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
        nlabel = 
            createLabel("Select ROI", half_line_with_margin);
            nlabel.setFont(new java.awt.Font("Tahoma", 1, 14));
        // getROINumber reads each item's text from index 4 on. For example, an item whose text
        // from that index is "12" stands for ROI 12.
        Object[] rois	= spectrum_mvc.actions.getROIs(true);
        roi_combo.setModel(new DefaultComboBoxModel(rois));
        roi_combo.setPreferredSize(quarter);
        roi_combo.setMaximumSize(quarter);
        roi_combo.addActionListener
            (new ActionListener()
                {
                // The number parsed here is only printed. validData parses the current selection
                // again for itself.
                public void actionPerformed(ActionEvent evt)
                    {
                    String selected_roi = roi_combo.getSelectedItem().toString();
                    Integer roi;
                    try
                        {				
                        roi	= new Integer(selected_roi.substring(4));
                        }
                    catch (Exception e)
                        {
                        roi	= 0;
                        }
                    System.out.println("Selected ROI = " + roi);
                    validData();
                    }
                });
        roi_panel.add(Box.createHorizontalStrut(10));
        roi_panel.add(nlabel);
        roi_panel.add(roi_combo);
        roi_panel.add(Box.createHorizontalStrut(10));
            
        JPanel efficieny_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
        efficiency_value_label.setFont(new java.awt.Font("Tahoma", 1, 14));
        efficiency_value_label.setText("Efficieny = 0.0%");
        efficieny_panel.add(Box.createHorizontalStrut(10));
        efficieny_panel.add(Box.createHorizontalGlue());
        efficieny_panel.add(efficiency_value_label);
        efficieny_panel.add(Box.createHorizontalGlue());
        efficieny_panel.add(Box.createHorizontalStrut(10));
        
        JPanel close_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
        // OK only closes the dialog, so showDialog returns the efficiency of the current input, or
        // null when it is not valid.
        JButton close_button = new JButton("OK");
        close_button.addActionListener
            (new ActionListener()
                {
                public void actionPerformed(ActionEvent evt)
                    {
                    dispose();
                    }
                });
        JButton cancel_button = new JButton("Cancel");
        cancel_button.addActionListener
            (new ActionListener()
                {
                public void actionPerformed(ActionEvent evt)
                    {
                    cancelAndDispose();
                    }
                });
        close_panel.add(Box.createHorizontalStrut(10));
        close_panel.add(Box.createHorizontalGlue());
        close_panel.add(close_button);
        close_panel.add(Box.createHorizontalGlue());
        close_panel.add(cancel_button);
        close_panel.add(Box.createHorizontalGlue());
        close_panel.add(Box.createHorizontalStrut(10));
        
        JSeparator hsep = new JSeparator();
        hsep.setMaximumSize(new Dimension(length, 2));
        JSeparator hsep2 = new JSeparator();
        hsep2.setMaximumSize(new Dimension(length, 2));
        p.add(title_panel);
        p.add(Box.createVerticalStrut(3));
        p.add(hsep);
        p.add(Box.createVerticalStrut(3));
        p.add(abundance_panel);
        p.add(Box.createVerticalStrut(3));
        p.add(activity_panel);
        p.add(Box.createVerticalStrut(3));
        p.add(roi_panel);
        p.add(Box.createVerticalStrut(3)); 
        p.add(efficieny_panel);
        p.add(Box.createVerticalStrut(3));
        p.add(hsep2);
        p.add(Box.createVerticalStrut(3));
        p.add(close_panel);
        p.add(Box.createVerticalStrut(3));
        
        // Only windowClosing acts. It routes a close of the window through cancelAndDispose, so
        // closing the window returns null just as Cancel does.
        efficiency_dialog.addWindowListener
            (new WindowListener()
                {
                @Override
                public void windowActivated(WindowEvent arg0)
                    {
                    }

                @Override
                public void windowClosed(WindowEvent arg0)
                    {
                    }

                @Override
                public void windowClosing(WindowEvent arg0)
                    {
                    cancelAndDispose();
                    }

                @Override
                public void windowDeactivated(WindowEvent arg0)
                    {
                    }

                @Override
                public void windowDeiconified(WindowEvent arg0)
                    {
                    }

                @Override
                public void windowIconified(WindowEvent arg0)
                    {
                    }

                @Override
                public void windowOpened(WindowEvent arg0)
                    {
                    }
                });
        // Runs once with the fields still empty, so the borders start red and efficiency is null.
        validData();
        return p;
        }
    /**
     * Recomputes on every edit or ROI change. The label changes only when all three inputs are
     * valid; otherwise it keeps its previous text, and efficiency goes back to null.
     */
    public void validData()
        {
        boolean     valid_data          = true;
        Double      abundance_value     = 0.0;
        Double      activity_value      = 0.0;
        
        // An empty or missing abundance is invalid. Otherwise the text is converted by
        // createPercentageValue, and a null result from it marks the field invalid.
        String      abundance           = abundance_field.getText();
        if ((abundance == null) || (abundance.length() == 0))
            {
            valid_data		= false;
            abundance_field.setBorder(invalid_border);
            }
        else
            {
            abundance_value = spectrum_mvc.actions.createPercentageValue(abundance);
            if (abundance_value == null)
                {
                abundance_field.setBorder(invalid_border);
                valid_data = false;
                }
            else
                abundance_field.setBorder(natural_border);
            }

        // Activity must parse as a Double and be zero or more. A parse failure is caught and marks
        // the field red instead of throwing.
        String      activity           = activity_field.getText();
        if ((activity == null) || (activity.length() == 0))
            {
            valid_data		= false;
            activity_field.setBorder(invalid_border);
            }
        else
            {
            try
                {				
                activity_value	= new Double(activity);
                if (activity_value < 0.0)
                    {
                    activity_field.setBorder(invalid_border);
                    valid_data = false;
                    }
                else
                    activity_field.setBorder(natural_border);
                }
            catch (Exception e)
                {
                activity_field.setBorder(invalid_border);
                valid_data = false;
                }
            }

        // Any selection that yields a number of 0 or less is invalid, and that includes items
        // whose text cannot be parsed, since getROINumber returns 0 for them.
        int roi     = getROINumber((String)roi_combo.getSelectedItem());
        System.out.println("Roi = " + roi);
        if (roi > 0)
            roi_combo.setBorder(natural_border);
        else
            {
            roi_combo.setBorder(invalid_border);
            valid_data = false;
            }
        if (valid_data)
          {
          // The result is multiplied by 100 and trimmed to 2 places for the label. The efficiency
          // field is then rebuilt from that trimmed text, so the returned value has the precision
          // shown. For example, if the trimmed text is "1.23", efficiency becomes 0.0123.
          double eff = spectrum_mvc.actions.isotope_activity.calculateEfficiency(abundance_value, activity_value, roi);
          eff = eff * 100.0;
          String eff_string = spectrum_mvc.actions.trimDouble(eff, 2);
          efficiency_value_label.setText("Efficiency = " + eff_string + "%");
          try
            {
            efficiency = (new Double(eff_string)) / 100.0;
            }
          catch (Exception e)
            {
            // If the trimmed text does not parse back, the label still shows it, but efficiency
            // falls back to 0.0.
            efficiency = 0.0;
            }
          }
        else
          efficiency = null;
        }
    /**
     * All three document callbacks revalidate, so insertions, removals and attribute changes each
     * refresh the result.
     */
    @Override
    public void changedUpdate(DocumentEvent arg0)
        {
        validData();
        }
    @Override
    public void insertUpdate(DocumentEvent arg0)
        {
        validData();
        }
    @Override
    public void removeUpdate(DocumentEvent arg0)
        {
        validData();
        }
    /**
     * Closes the dialog without touching efficiency, which leaves the value from the last
     * validData pass for showDialog to return.
     */
    protected void dispose()
        {
        efficiency_dialog.dispose();
        }
    /**
     * Clearing efficiency makes the pending showDialog call return null.
     */
    protected void cancelAndDispose()
        {
        efficiency_dialog.dispose();
        efficiency  = null;
        }
    /**
     * Reads the number from index 4 onward. A null string, one shorter than four characters, or
     * non-numeric text throws, and the catch turns that into 0. Callers treat 0 as no valid ROI.
     */
    protected int getROINumber(String s)
        {
        Integer	roi;
        try
            {				
            roi	= new Integer(s.substring(4));
            }
        catch (Exception e)
            {
            roi	= 0;
            }
        System.out.println("Selected ROI = " + roi);
        return roi;
        }
    /**
     * A linear scan that returns the first item whose parsed number equals roi_value. If nothing
     * matches, it returns index 0. A roi_value of 0 also matches the first item that cannot be
     * parsed.
     */
    protected int getROIIndex(int roi_value)
        {
        String item;
        int current_select;
        int i;
        int num_rois                    = roi_combo.getItemCount();
        for (i = 0; i < roi_combo.getItemCount(); i++)
            {
            item                        = (String)roi_combo.getItemAt(i);
            current_select              = getROINumber(item);
            if (roi_value == current_select)
                return i;
            }
        return 0;
        }    
    }
