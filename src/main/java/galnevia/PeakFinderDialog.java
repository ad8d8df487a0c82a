/*
 * Builds a small window of five sliders that edits the peak-finding settings held by the spectrum
 * model, and writes each slider change back to that model at once. The constructor builds the
 * panel through createPanel, which reads the current model values and converts each to slider
 * units, then shows the window beside the main one. Each slider has this object as its change
 * listener, so moving one runs validateAndApplyData, which relabels the sliders, converts the
 * values back, stores them and asks the spectrum panel to repaint. Save repeats that step and
 * closes; Cancel only closes.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*
 * This dialog is used to tweak the parameters of the 
 * peak finding algorythm.
 */

public class PeakFinderDialog extends MCADialog implements DocumentListener, ChangeListener {
    SpectrumMVC spectrum_mvc;
    JDialog peak_dialog;
    /**
     * Width in pixels shared by every row, by the slider width (45% of it, 45*366/100 = 164.7,
     * cast to 164) and by the dialog's offset from the main window's right edge.
     */
    int length = 366;
    JSlider peak_fall_slider, smooth_range_slider, peak_rise_slider, min_count_slider, skip_back_slider;
    JTextField skip_back_field;
    JLabel peak_fall_label, peak_rise_label, smooth_range_label, min_count_label, skip_back_label;
    Border natural_border, invalid_border = BorderFactory.createLineBorder(Color.RED);

    public PeakFinderDialog (SpectrumMVC mvc) {
        spectrum_mvc = mvc;
        Dimension dialog_size = new Dimension(361, 265);

        // The dialog is owned by the main window held in spectrum_mvc.gui, so that window must
        // exist before this constructor runs.
        peak_dialog = new JDialog(spectrum_mvc.gui, "Measurement Dialog");
        peak_dialog.setMaximumSize(dialog_size);
        peak_dialog.setPreferredSize(dialog_size);
        peak_dialog.setMinimumSize(dialog_size);

        peak_dialog.getContentPane().add(createPanel());
        // Places the dialog's left edge 366 pixels left of the main window's right edge and 100
        // pixels below its top; with a width of 361 the dialog ends 5 pixels inside that edge.
        peak_dialog.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getWidth() - length, 
                spectrum_mvc.gui.getLocation().y + 100);
        peak_dialog.pack();
        peak_dialog.setVisible(true);
    }

    @Override protected JPanel createPanel () {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
        p.setBackground(Color.LIGHT_GRAY);
        p.setBorder(BorderFactory.createRaisedBevelBorder());
        Dimension line_size = new Dimension(length, 30);
        Dimension field_dimension = new Dimension((int)(45*length/100.0), 28);
        Dimension button_dimension = new Dimension(80, 23);

        JPanel title_panel = createLayoutPanel(BoxLayout.LINE_AXIS, new Dimension(length, 38));
        JLabel label = new JLabel();
        label.setFont(new Font("Tahoma", Font.BOLD, 22));
        label.setText("Peak Finder Settings");
        title_panel.add(Box.createHorizontalGlue());
        title_panel.add(label);
        title_panel.add(Box.createHorizontalGlue());

        // Peak fall slider
        int fall = (int)Math.round(spectrum_mvc.spectrum_model.getPeakFall()*100);
        // The model keeps the fall as a fraction, so 0.5 shows as 50; Math.round returns a long,
        // hence the cast. A converted value outside 1..99 makes the JSlider constructor throw
        // IllegalArgumentException.
        peak_fall_slider = createSlider(field_dimension, 1, 99, fall);
        peak_fall_label = new JLabel("Fall " + fall + "% of Peak");
        JPanel peak_fall_panel = createLine(peak_fall_label, peak_fall_slider, line_size);

        // Peak rise slider
        int rise = (int)Math.round((spectrum_mvc.spectrum_model.getPeakRise()-1.0)*100);
        // Rise is stored as a multiplier above one, so 1.25 shows as 25, and 1.075 gives 7.5,
        // which rounds to 8.
        peak_rise_slider = createSlider(field_dimension, 1, 99, rise);
        peak_rise_label = new JLabel("Rise " + rise + "% of Min");
        JPanel peak_rise_panel = createLine(peak_rise_label, peak_rise_slider, line_size);

        // Smoothing range slider
        int smooth_range = spectrum_mvc.spectrum_model.getPeakSmoothingWindow();
        // The smoothing window is shown in channels with no conversion, and unlike the other
        // sliders it may be 0.
        smooth_range_slider = createSlider(field_dimension, 0, 20, smooth_range);
        smooth_range_label = new JLabel("Smooth: " + smooth_range + " Channels");
        JPanel smooth_range_panel = createLine(smooth_range_label, smooth_range_slider, line_size);

        // Minimum counts / channel slider
        int min_counts = spectrum_mvc.spectrum_model.getPeakMinCounts();
        min_count_slider = createSlider(field_dimension, 1, 64, min_counts);
        min_count_label = new JLabel("Min " + min_counts + " Counts / Channel");
        JPanel min_count_panel = createLine(min_count_label, min_count_slider, line_size);

        // Skip back slider
        int skip_back = spectrum_mvc.spectrum_model.getPeakSkipBack();
        skip_back_slider = createSlider(field_dimension, 1, 80, skip_back);
        skip_back_label = new JLabel("Skip " + skip_back + " Channels");
        JPanel skip_back_panel = createLine(skip_back_label, skip_back_slider, line_size);

        // Save applies the values once more and closes the dialog.
        JButton save_button = createButton("Save", button_dimension);
        save_button.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                processDialog();
            }
        });
        JButton cancel_button = createButton("Cancel", button_dimension);
        // Cancel only closes the dialog; values already written to the model while sliding are not
        // restored.
        cancel_button.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                dispose();
            }
        });

        JPanel button_panel = createLayoutPanel(BoxLayout.LINE_AXIS, line_size);
        button_panel.add(Box.createHorizontalGlue());
        button_panel.add(save_button);
        button_panel.add(Box.createHorizontalGlue());
        button_panel.add(cancel_button);
        button_panel.add(Box.createHorizontalGlue());
        JSeparator hsep = new JSeparator();
        hsep.setMaximumSize(new Dimension(length, 2));

        p.add(title_panel);
        p.add(Box.createVerticalStrut(3));
        p.add(hsep);
        p.add(Box.createVerticalStrut(3));
        p.add(peak_fall_panel);
        p.add(Box.createVerticalStrut(2));
        p.add(peak_rise_panel);
        p.add(Box.createVerticalStrut(2));
        p.add(smooth_range_panel);
        p.add(Box.createVerticalStrut(2));
        p.add(min_count_panel);
        p.add(Box.createVerticalStrut(2));
        p.add(skip_back_panel);
        p.add(Box.createVerticalStrut(2));
        p.add(button_panel);

        return p;
    }

    /**
     * Builds one row: a bold label on the left, glue, then the control on the right, with 5-pixel
     * margins, capped at size d.
     */
    protected JPanel createLine (String title, JComponent c, Dimension d) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        p.setBackground(Color.LIGHT_GRAY);
        p.setPreferredSize(d);
        p.setMaximumSize(d); 

        JLabel label = new JLabel(title);
        label.setFont(new Font("Tahoma", Font.BOLD, 14));

        p.add(Box.createHorizontalStrut(5));
        p.add(label);
        p.add(Box.createHorizontalGlue());
        p.add(c);
        p.add(Box.createHorizontalStrut(5));
        return p;
    }

    /**
     * Same row layout as the String overload, but keeps the caller's label so validateAndApplyData
     * can later rewrite its text.
     */
    protected JPanel createLine (JLabel label, JComponent c, Dimension d) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        p.setBackground(Color.LIGHT_GRAY);
        p.setPreferredSize(d);
        p.setMaximumSize(d); 

        label.setFont(new Font("Tahoma", Font.BOLD, 14));

        p.add(Box.createHorizontalStrut(5));
        p.add(label);
        p.add(Box.createHorizontalGlue());
        p.add(c);
        p.add(Box.createHorizontalStrut(5));
        return p;
    }

    /**
     * A right-aligned text field fixed at size d; no listener is attached here, so edits reach
     * validateAndApplyData only if a caller registers this object as its DocumentListener.
     */
    protected JTextField createField (Dimension d) {
        JTextField f = new JTextField();
        f.setPreferredSize(d);
        f.setMaximumSize(d);
        f.setHorizontalAlignment(JTextField.RIGHT);
        return f;
    }

    protected JSlider createSlider (Dimension d, int start, int end, int initial_value) {
        JSlider j = new JSlider(start, end, initial_value);
        j.setPreferredSize(d);
        j.setMaximumSize(d);
        // The listener is added after the constructor has set the initial value, so building the
        // panel fires no change event and writes nothing to the model.
        j.addChangeListener(this);
        j.setOpaque(false);
        return j;
    }

    /**
     * Closes the JDialog built in the constructor.
     */
    public void dispose () {
        peak_dialog.dispose();
    }

    /**
     * Closes the window and repaints only when the current values are accepted.
     */
    public void processDialog () {
        if (validateAndApplyData()) {
            dispose();
            spectrum_mvc.gui.mca_panel.requestRepaint();
        }
    }

    /**
     * Every kind of document edit takes the same path as a slider move.
     */
    public void changedUpdate (DocumentEvent e) {
        validateAndApplyData();
    }

    public void insertUpdate (DocumentEvent e) {
        validateAndApplyData();
    }

    public void removeUpdate (DocumentEvent e) {
        validateAndApplyData();
    }

    /**
     * Each slider movement, including every step of a drag, writes the settings to the model.
     */
    public void stateChanged (ChangeEvent e) {
        if (validateAndApplyData()) {

        }
    }
    
    /**
     * Reads all five sliders, rewrites the five labels to match, then stores the values in the
     * model and repaints.
     */
    protected boolean validateAndApplyData () {
        boolean return_value = true;

        int smooth_range = smooth_range_slider.getValue();
        int rise = peak_rise_slider.getValue();
        int min_count = min_count_slider.getValue();
        int skip_back = skip_back_slider.getValue();
        int peak_fall = peak_fall_slider.getValue();
        
        peak_fall_label.setText("Fall " + peak_fall + "% of Peak");
        if (peak_rise_label != null)
            peak_rise_label.setText("Rise " + rise + "% of Min");
        if (smooth_range_label != null)
            smooth_range_label.setText("Smooth: " + smooth_range + " Channels");
        if (min_count_label != null)
            min_count_label.setText("Min " + min_count + " Counts / Channel"); 
        if (skip_back_label != null)
            skip_back_label.setText("Skip " + skip_back + " Channels");

        if (return_value) {
            spectrum_mvc.spectrum_model.setPeakMinCounts(min_count);
            spectrum_mvc.spectrum_model.setPeakSmoothingWindow(smooth_range);
            spectrum_mvc.spectrum_model.setPeakSkipBack(skip_back);
            // Undoes the conversions from createPanel: a fall of 50 becomes 0.50 and a rise of 25
            // becomes 1.25.
            spectrum_mvc.spectrum_model.setPeakFall(peak_fall/100.0);
            spectrum_mvc.spectrum_model.setPeakRise(rise/100.0+1.0);
            // Repainting here lets the spectrum view show the effect of each slider change while
            // the dialog stays open.
            spectrum_mvc.gui.mca_panel.requestRepaint();
        }

        return return_value;
    }
}
