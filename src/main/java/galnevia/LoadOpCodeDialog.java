/*
 * Shows an undecorated 150 by 100 window with a centred two-line loading message over the main
 * window. The constructor builds and shows the window immediately, and the caller closes it with
 * dispose.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoadOpCodeDialog {
    SpectrumMVC spectrum_mvc;
    JFrame oc_dialog;
    Dimension dialog_size;
    
    public LoadOpCodeDialog(SpectrumMVC mvc) {
        spectrum_mvc = mvc;
        dialog_size = new Dimension(150,100);
        
        oc_dialog = new JFrame();
        oc_dialog.setMaximumSize(dialog_size);
        oc_dialog.setPreferredSize(dialog_size);
        oc_dialog.setMinimumSize(dialog_size);
        
        oc_dialog.getContentPane().add(createPanel());
        
        // setUndecorated has to be called before pack makes the frame displayable; otherwise it
        // throws IllegalComponentStateException.
        oc_dialog.setUndecorated(true);
        oc_dialog.setLocationRelativeTo(spectrum_mvc.gui);
        oc_dialog.pack();
        oc_dialog.setVisible(true);
        oc_dialog.toFront();
        oc_dialog.repaint();
    }
    
    protected JPanel createPanel() {
        JPanel p = new JPanel();
        p.setBackground(Color.LIGHT_GRAY);
        p.setBorder(BorderFactory.createRaisedBevelBorder());
        p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
        
        JLabel oc_label = new JLabel("Loading Hex File");
        JLabel wait_label = new JLabel("Please Wait");
        
        JPanel line1_panel = createLine();
        line1_panel.add(Box.createHorizontalGlue());
        line1_panel.add(oc_label);
        line1_panel.add(Box.createHorizontalGlue());
        
        JPanel line2_panel = createLine();
        line2_panel.add(Box.createHorizontalGlue());
        line2_panel.add(wait_label);
        line2_panel.add(Box.createHorizontalGlue());
        
        // The vertical glue above and below the two rows centres them vertically, and the
        // horizontal glue in each row centres the text.
        p.add(Box.createVerticalGlue());
        p.add(line1_panel);
        p.add(line2_panel);
        p.add(Box.createVerticalGlue());
        
        return(p);
    }
    
    protected JPanel createLine() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        
        return(p);
    }
    
    public void dispose() {
        oc_dialog.dispose();
    }
    
    private void BringToFront() {
        // The raise is queued on the event dispatch thread, and the null check covers a call made
        // before the frame exists.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (oc_dialog != null) {
                    System.out.println("AAAARRRRRRRRGGGGGGGGGG");
                    oc_dialog.toFront();
                    oc_dialog.repaint();
                }
            }
        });
    }
    
    protected void createAndShowGUI() {
        // Calls pack again and shows the already-built frame.
        oc_dialog.pack();
        oc_dialog.setVisible(true);
        System.out.println("All done here! --------------");
    }
}
