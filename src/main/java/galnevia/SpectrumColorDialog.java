/*
 * Maps ColorDialog's three colour rows to the SpectrumModel's background, axis and spectrum
 * colours by index. Any index other than 0 or 1 falls to the spectrum colour, in both getColor and
 * setColor.
 */
package galnevia;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * Picks the background, axis and spectrum colours in the SpectrumModel.
 */
public class SpectrumColorDialog extends ColorDialog {
	static final int BACKGROUND = 0;
	static final int AXIS = 1;
	static final int SPECTRUM = 2;

	public SpectrumColorDialog(SpectrumMVC mvc) {
		super(mvc, "Spectrum Colors", new String[] {"Background", "Axis", "Spectrum"});
	}

	/**
	 * Adds no buttons to the row.
	 */
	protected void addButtons(JPanel buttons) {
	}

	protected Color getColor(int index) {
		if (index == BACKGROUND) return spectrum_mvc.spectrum_model.getBackgroundColor();
		if (index == AXIS) return spectrum_mvc.spectrum_model.getAxisColor();
		return spectrum_mvc.spectrum_model.getSpectrumColor();
	}

	protected void setColor(int index, Color c) {
		if (index == BACKGROUND) spectrum_mvc.spectrum_model.setBackgroundColor(c);
		else if (index == AXIS) spectrum_mvc.spectrum_model.setAxisColor(c);
		else spectrum_mvc.spectrum_model.setSpectrumColor(c);
	}
}
