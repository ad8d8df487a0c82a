/*
 * Toolbar addition for MCS mode with a dwell-time combo box and a start-time label. The combo
 * shows the model's mcs_dwell strings, and the static dwellIndex and dwellString methods convert
 * between those strings and dwell indexes, where one index step is 10 ms. Choosing an item sends
 * the index to the actions object and returns focus to the main window, while setDwellInput and
 * setInitialDwell select items from an index.
 */
package galnevia;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class MCSToolBarAdd extends ToolBarAdd {
    JComboBox dwell_time_combo;
    JLabel start_time_label;
    
    public MCSToolBarAdd(SpectrumMVC mvc) {
        super(mvc);
        
        minimum_width = 400;
        Dimension combo_size = new Dimension(140,30);
        
        // The combo is 80 by 30 in both branches; only the toolbar's maximum and preferred widths
        // grow on Mac.
        if ( System.getProperty("os.name").startsWith("Mac")) {
            setMinimumSize(new Dimension(minimum_width,30));
            setMaximumSize(new Dimension(450,30));
            setPreferredSize(new Dimension(450,30));
            
            combo_size = new Dimension(80,30);
        } else {
            setMinimumSize(new Dimension(minimum_width,30));
            setMaximumSize(new Dimension(400,30));
            setPreferredSize(new Dimension(400,30));
            
            combo_size = new Dimension(80,30);
        }
        
        JLabel dwell_label = new JLabel("Dwell Time:");
        JLabel start_label = new JLabel("Start Time:");
        start_time_label = new JLabel("--");
        
        dwell_time_combo = new JComboBox(spectrum_mvc.model.mcs_dwell);
        dwell_time_combo.setMinimumSize(combo_size);
        dwell_time_combo.setMaximumSize(combo_size);
        dwell_time_combo.setPreferredSize(combo_size);
        
        // The initial selection is made before the listener is attached, so it does not send a
        // dwell change back to the actions object.
        setInitialDwell();
        
        dwell_time_combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processDwellSelection();
            }
        });
           
        add(Box.createHorizontalStrut(5));
        add(dwell_label);
        add(Box.createHorizontalStrut(5));
        add(dwell_time_combo);
        add(Box.createHorizontalStrut(10));
        add(start_label);
        add(Box.createHorizontalStrut(5));
        add(start_time_label);
        add(Box.createHorizontalStrut(5));
    }
    
    public void issueTime() {
        start_time_label.setText(spectrum_mvc.actions.getTime(ActionControl.MCS_TIME));
    }
    
    protected void processDwellSelection() {
        spectrum_mvc.actions.setDwellIndex(dwellIndex((String)dwell_time_combo.getSelectedItem()),false);
        
        spectrum_mvc.gui.regainFocus();
    }
    
    /**
     * The dwell index of a combo item, shared with the Mossbauer add-in.
     */
    static int dwellIndex(String s) {
        // Example: "500 ms" gives 500/10 = 50, and "2 sec" gives 2000/10 = 200. Text with no
        // number or no unit word throws, the exception is caught, and the method returns 1.
        int dwell_index = 1;
        
        String[] split = s.split(" ");
        
        //Handle all errors as if it wasn't selected
        try {
            int time = new Integer(split[0]);
            if ( split[1].equals("sec") ) {
                time = time * 1000;
            }
            
            // Integer division truncates, so "15 ms" gives 1.
            dwell_index = time/10;
        } catch ( Exception e ) {
            
        }
        
        return dwell_index;
    }
    
    public void setInitialDwell() {
        // On a non-editable JComboBox, a string that is not in the list leaves the current
        // selection unchanged.
        dwell_time_combo.setSelectedItem(dwellString(spectrum_mvc.actions.getDwellTime()));
    }
    
    /**
     * The combo item of a dwell index, shared with the Mossbauer add-in.
     */
    static String dwellString(int dwell_index) {
        String s = null;
        // Example: 50 gives "500 ms" and 200 gives "2 sec". 150 gives "1 sec" because the seconds
        // are truncated, so that index does not survive the round trip.
        int time = dwell_index*10;
        
        if ( time >= 1000 ) {
            time = time / 1000;
            s =  time + " sec";
        } else {
            s = time + " ms";
        }

        return s;
    }
    
    public void setStartTime(String s) {
        start_time_label.setText(s);
    }
    
    public void toggleDwellInput(boolean b) {
        dwell_time_combo.setEnabled(b);
    }
    
    public void setDwellInput(Integer dwell) {
        // A null dwell is ignored and the current selection stays as it is.
        if ( dwell == null ) return;
        
        dwell_time_combo.setSelectedItem(dwellString(dwell));
    }
}
