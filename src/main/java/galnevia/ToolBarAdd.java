package galnevia;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Base of the supplemental toolbar add-ins: a transparent row laid out left to right.
 * minimum_width is what SupplementalToolBar sums when it decides whether the gains fit.
 */
public class ToolBarAdd extends JPanel {

	SpectrumMVC spectrum_mvc;
	int minimum_width = 0;
	
	
	public ToolBarAdd(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		
		setOpaque(false);
		setBackground(Color.LIGHT_GRAY);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
	}
	
	
	/**
	 * Shows or hides the add-in and lays the toolbar out again.
	 */
	public void showToolBarAdd(boolean b) {
		setVisible(b);
		revalidate();
		repaint();
	}
}
