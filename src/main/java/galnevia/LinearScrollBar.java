package galnevia;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Vertical bar at the right of the spectrum that sets the linear y-scale, shown only in linear
 * mode. Values run 0 (top, scale 2^24) to 180 (bottom, scale 2^6), 10 per doubling, the same
 * mapping as the Up/Down keys in ActionControl.processKeyPress.
 */
public class LinearScrollBar extends JScrollBar implements AdjustmentListener {

	final static int MIN_EXPONENT = 6;
	final static int MAX_EXPONENT = 24;
	final static int STEPS = 10;	// Scroll values per doubling of the scale

	SpectrumMVC spectrum_mvc;

	public LinearScrollBar(SpectrumMVC mvc) {
		super(JScrollBar.VERTICAL, 0, STEPS, 0, (MAX_EXPONENT - MIN_EXPONENT) * STEPS + STEPS);
		spectrum_mvc = mvc;
		setFocusable(false);
		setUnitIncrement(1);
		setBlockIncrement(STEPS);

		// Start from the model's present scale
		if (mvc.model != null) {
			int scale = mvc.model.getLinearScale();
			double l = scale > 0 ? Math.log(scale) / Math.log(2) : MIN_EXPONENT;
			setValue(toValue(l));
		}
		addAdjustmentListener(this);
	}

	static int toValue(double exponent) {
		if (exponent < MIN_EXPONENT)	exponent = MIN_EXPONENT;
		if (exponent > MAX_EXPONENT)	exponent = MAX_EXPONENT;
		return (int)Math.round((MAX_EXPONENT - exponent) * STEPS);
	}

	static double toExponent(int value) {
		return MAX_EXPONENT - (double)value / STEPS;
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (spectrum_mvc.model == null || spectrum_mvc.gui == null)	return;
		spectrum_mvc.model.setLinearScale(toExponent(getValue()));
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}
}
