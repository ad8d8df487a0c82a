/*
 * Builds the top bar of a spectrum window and routes its buttons to the run, view and ROI
 * handlers. Every button shares this object as its listener, so actionPerformed tells them apart
 * by event source and then returns focus to the window. The four flags enabled, live, pha_mode and
 * roi_allowed are combined in updateEnables, which each setter calls after changing its flag.
 * setLinLogState and setCalibrated only change what is shown.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Top button bar: run start/stop, erase, zoom, log/linear, ROI entry, the calibration state and
 * the dead-time meter. Every button calls its ActionControl or DialogView handler.
 */
public class TopToolBar extends JPanel implements ActionListener {

	SpectrumMVC spectrum_mvc;
	boolean live;			// Run controls exist only for a live (device) window
	/**
	 * These three flags start true and are changed by the setters below; updateEnables reads all
	 * of them.
	 */
	boolean pha_mode = true;
	boolean roi_allowed = true;
	boolean enabled = true;

	JButton start, stop, erase, zoom_in, zoom_out, roi;
	JToggleButton log;
	JLabel calibrated;
	DeadTimeMeter dead_tool;

	public TopToolBar(SpectrumMVC mvc, boolean live_open) {
		spectrum_mvc = mvc;
		live = live_open;

		setOpaque(true);
		setBackground(Color.LIGHT_GRAY);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setPreferredSize(new Dimension(0, 30));

		start = makeButton("Start", "Start acquisition");
		stop = makeButton("Stop", "Stop acquisition");
		erase = makeButton("Erase", "Erase the spectrum");
		add(Box.createHorizontalStrut(10));
		zoom_in = makeButton("Zoom In", "Zoom in (Shift+Up)");
		zoom_out = makeButton("Zoom Out", "Zoom out (Shift+Down)");
		log = new JToggleButton("Log");
		setupButton(log, "Logarithmic / linear scale (Ctrl+L)");
		// With no model yet the toggle starts in the Log state; otherwise it mirrors the model's
		// log flag. log must already exist here.
		setLinLogState(spectrum_mvc.model == null || spectrum_mvc.model.getLog());
		add(Box.createHorizontalStrut(10));
		roi = makeButton("ROI...", "Set a region of interest");
		add(Box.createHorizontalStrut(10));

		calibrated = new JLabel();
		add(calibrated);
		// Sets the label's first text and colour.
		setCalibrated(false);

		add(Box.createHorizontalGlue());
		dead_tool = new DeadTimeMeter();
		add(dead_tool);
		add(Box.createHorizontalStrut(5));

		// Runs once all the buttons exist, since it touches each of them. With live false, Start,
		// Stop and Erase are disabled from the start.
		updateEnables();
	}

	private JButton makeButton(String text, String tip) {
		JButton b = new JButton(text);
		setupButton(b, tip);
		return b;
	}

	private void setupButton(AbstractButton b, String tip) {
		b.setToolTipText(tip);
		// Keys must keep reaching the frame's key listener
		b.setFocusable(false);
		b.setMargin(new java.awt.Insets(2, 6, 2, 6));
		b.addActionListener(this);
		// Each button is added as it is set up, so the order of the makeButton calls in the
		// constructor is the order on screen, with struts between the groups.
		add(b);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		ActionControl actions = spectrum_mvc.actions;

		// For the log toggle, Swing has already flipped the selection by the time this runs, so
		// isSelected gives the new state. A source not listed reaches only the focus call.
		if (src == start)			actions.startRun();
		else if (src == stop)		actions.stopRun();
		else if (src == erase)		actions.eraseConfirm();
		else if (src == zoom_in)	actions.zoomIn();
		else if (src == zoom_out)	actions.zoomOut();
		else if (src == log)		actions.setLogState(log.isSelected());
		else if (src == roi)		spectrum_mvc.dialogs.roiDialog();

		// Skipped while no window is set on the MVC.
		if (spectrum_mvc.gui != null)	spectrum_mvc.gui.regainFocus();
	}

	/**
	 * Shows the log (b true) or linear state without calling the handler again.
	 */
	public void setLinLogState(boolean b) {
		log.setSelected(b);
		log.setText(b ? "Log" : "Linear");
	}

	public void setCalibrated(boolean b) {
		if (b) {
			calibrated.setText(" Calibrated ");
			calibrated.setForeground(new Color(0, 110, 0));
		} else {
			calibrated.setText(" Not Calibrated ");
			calibrated.setForeground(Color.DARK_GRAY);
		}
	}

	/** PHA modes allow ROIs and calibration; MCS and Mossbauer modes do not. */
	public void setPHAMode(boolean b) {
		pha_mode = b;
		// Outside PHA mode the calibration label is hidden, and updateEnables then disables ROI.
		calibrated.setVisible(b);
		updateEnables();
	}

	public void toggleROI(boolean b) {
		roi_allowed = b;
		updateEnables();
	}

	public void setEnableState(boolean b) {
		enabled = b;
		updateEnables();
	}

	private void updateEnables() {
		start.setEnabled(enabled && live);
		stop.setEnabled(enabled && live);
		erase.setEnabled(enabled && live);
		zoom_in.setEnabled(enabled);
		zoom_out.setEnabled(enabled);
		log.setEnabled(enabled);
		// ROI needs all three flags: for example enabled true, pha_mode true and roi_allowed false
		// leaves ROI disabled while zoom and log stay enabled.
		roi.setEnabled(enabled && pha_mode && roi_allowed);
	}
}
