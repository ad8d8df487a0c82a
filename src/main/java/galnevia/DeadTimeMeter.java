package galnevia;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dead-time meter of the top toolbar: the percentage of the real time that the instrument was
 * busy, as ActionControl.calculateDeadTime posts it.
 */
public class DeadTimeMeter extends JPanel {

	JProgressBar meter;

	public DeadTimeMeter() {
		setOpaque(false);
		setLayout(new BorderLayout());

		meter = new JProgressBar(0, 100);
		meter.setStringPainted(true);
		meter.setFocusable(false);
		meter.setPreferredSize(new Dimension(140, 20));
		meter.setMaximumSize(new Dimension(140, 20));
		add(meter, BorderLayout.CENTER);
		setMaximumSize(new Dimension(140, 22));

		updateMeter(0);
	}

	/**
	 * Shows d percent, clamped to 0..100.
	 */
	public void updateMeter(int d) {
		if (d < 0)		d = 0;
		if (d > 100)	d = 100;
		meter.setValue(d);
		meter.setString("Dead Time: " + d + "%");
	}

	public int getMeterValue() {
		return meter.getValue();
	}
}
