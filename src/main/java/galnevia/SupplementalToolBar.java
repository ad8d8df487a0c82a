package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Display of features for the toolbar
 * Hold supplemental toolbar insets
 * Allows input in all the toolbar JPanels
 */
public class SupplementalToolBar extends JPanel implements KeyListener, ComponentListener {

	SpectrumMVC spectrum_mvc;
	Dimension tool_bar_size;	// Size of the toolbar
	VoltageToolBarAdd volts;
	GainToolBarAdd gains;
	TimeToolBarAdd time;
	MCSToolBarAdd mcs;
	MossToolBarAdd moss;
	TempToolBarAdd temp;

	
	/**
	 * All add-ins are created even when not added, so updateAdds and componentResized never meet a
	 * null field. The MiniMCA and PCI 8K card show only the time add-in.
	 */
	public SupplementalToolBar(SpectrumMVC mvc, int device_type)	{
		spectrum_mvc = mvc;
		
		// Set the display to be generic
		this.setOpaque(true);
		this.setBackground(Color.LIGHT_GRAY);

		// The preferred width of 0 leaves the width to the parent layout. The minimum width is
		// 800.
		setPreferredSize(new Dimension(0, 30));
		setMinimumSize(new Dimension(800, 30));

		addComponentListener(this);
		
		// Create the entire set of toolbar add-ins
		volts = new VoltageToolBarAdd(spectrum_mvc);
		gains = new GainToolBarAdd(spectrum_mvc);
		time = new TimeToolBarAdd(spectrum_mvc);			
		mcs = new MCSToolBarAdd(spectrum_mvc);
		moss = new MossToolBarAdd(spectrum_mvc);
		temp = new TempToolBarAdd(spectrum_mvc);

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		// Interpret all the items needed forthat device
		if(device_type == MCAController.MINIMCA)	{
			add(time);
		}
		else if(device_type == MCAController.PCI8K_CARD)	{
			add(time);
		}
		else	{
			add(volts);
			add(Box.createHorizontalStrut(5));
			add(gains);
			add(Box.createHorizontalStrut(5));
			add(time);
			add(mcs);
			add(moss);
			if(Main.allow_temperature_stabilization)	{
				add(Box.createHorizontalStrut(5));
				add(temp);
			}
		}
		
		
		// Add listeners
		addKeyListener(this);
		// Sets the initial visibility from the device's current mode and temperature.
		updateAdds();
	}
	
	
	public void keyTyped(KeyEvent e) {
	}

	
	public void keyPressed(KeyEvent e) {
		System.out.println("Key press from Sup Tool Bar");
		spectrum_mvc.actions.processKeyPress(e);
	}

	
	public void keyReleased(KeyEvent e) {
	}	
	
	
	/**
	 * Modes 0, 3 and 4 show time, 1 and 2 show MCS, 5 and 6 show Mossbauer. Other modes leave
	 * visibility unchanged. A temperature of 1000 hides the temperature add-in.
	 */
	public void updateAdds()	{
		int mode = spectrum_mvc.actions.getMode();
		int t = spectrum_mvc.actions.getTemperature();
		
		switch(mode)	{
		case 0:
		case 3:
		case 4:
			{ time.showToolBarAdd(true);
			mcs.showToolBarAdd(false);
			moss.showToolBarAdd(false);
			}
			break;
			
		case 1:
		case 2:
			{ time.showToolBarAdd(false);
			mcs.showToolBarAdd(true);
			moss.showToolBarAdd(false);
			}
			break;
			
		case 5:
		case 6:
			{ time.showToolBarAdd(false);
			mcs.showToolBarAdd(false);
			moss.showToolBarAdd(true);
			}		
			break;
		}
		
		// A temperature of 1000 means stabilization is off
		if(t != 1000)	{
			temp.showToolBarAdd(true);
			temp.updateTemp(t);
		}
		else	{
			temp.showToolBarAdd(false);
		}
	}

	
    /**
     * Same mode mapping as updateAdds for a saved spectrum, with null treated as mode 0. The
     * temperature add-in is not touched.
     */
    public void setAddsByMode(Integer mode)	{
        
    	if (mode == null)		mode = 0;
        
        switch(mode)	{
        case 0:
        case 3:
        case 4:
            { time.showToolBarAdd(true);
            mcs.showToolBarAdd(false);
            moss.showToolBarAdd(false);
            }
            break;

        case 1:
        case 2:
            { time.showToolBarAdd(false);
            mcs.showToolBarAdd(true);
            moss.showToolBarAdd(false);
            }
            break;

        case 5:
        case 6:
            { time.showToolBarAdd(false);
            mcs.showToolBarAdd(false);
            moss.showToolBarAdd(true);
            }       
            break;
        }
    }

    
	public void componentHidden(ComponentEvent e) {
		
	}

	
	public void componentMoved(ComponentEvent e) {
		
	}

	
	/**
	 * Sums volts with the first visible of time, MCS or Mossbauer, plus gains. While gains is
	 * hidden its real width is unknown, so minimum widths are summed instead. Example: a width of
	 * 900 against a sum of 950 hides gains, and gains returns only once the minimum widths fit.
	 */
	public void componentResized(ComponentEvent e) {
		// A hidden bar is laid out 0 wide; the gains keep their state until it shows again.
		if(!isVisible())	return;
		// Get the new size of the component
		int width = e.getComponent().getSize().width;
		int add_size = 0;
		
		// Get the presence of the primary adds
		Dimension d = volts.getSize();
		add_size = d.width;
		
		if(time.isVisible())	{
			d = time.getSize();
			add_size += d.width;
		}
		else if(mcs.isVisible())	{
			d = mcs.getSize();
			add_size += d.width;
		}
		else if(moss.isVisible())	{
			d = moss.getSize();
			add_size += d.width;
		}
		
		// Check gain size is available
		if(gains.isVisible())	{
			d = gains.getSize();
			add_size += d.width;
		}
		else	{
			add_size = volts.minimum_width;
			add_size += gains.minimum_width;
			
			if(time.isVisible())				add_size += time.minimum_width;
			else if(mcs.isVisible())			add_size += mcs.minimum_width;
			else if(moss.isVisible())			add_size += moss.minimum_width;
		}

		// Prune down (hide) until the space is acceptable
		if(add_size > width)	{
			// Hide the gain
			if(gains.isVisible())	gains.setVisible(false);
		}
		// Show items if possible
		else	{
			// Show the gain
			if(!gains.isVisible())	gains.setVisible(true);
		}
	}

	
	public void componentShown(ComponentEvent e) {
		
	}
}
