package galnevia;

import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/*
 * The menu shown by a right click on the spectrum (MCAPanel): the run, the ROIs, zoom and the
 * calibration of the window, through the same handlers as the menu bar.
 */
public class MCAPopupMenu extends JPopupMenu {

	SpectrumMVC spectrum_mvc;

	JMenuItem run_item, erase_item, set_roi, clear_roi, clear_all_roi, roi_dialog, cal_2, cal_3;
	JCheckBoxMenuItem cal_check;

	public MCAPopupMenu(SpectrumMVC mvc) {

		spectrum_mvc = mvc;

		run_item = item("Start", e -> MCAXMenu.startStop(spectrum_mvc));
		erase_item = item("Erase", e -> spectrum_mvc.actions.eraseConfirm());
		addSeparator();
		set_roi = item("Set ROI", e -> spectrum_mvc.actions.allowROIDraw());
		clear_roi = item("Clear ROI", e -> MCAXMenu.clearSelectedROI(spectrum_mvc));
		clear_all_roi = item("Clear All ROIs", e -> spectrum_mvc.actions.clearAllROI());
		roi_dialog = item("Set ROI by Channels...", e -> spectrum_mvc.dialogs.roiDialog());
		clear_roi.setEnabled(false);
		addSeparator();
		item("Zoom In", e -> spectrum_mvc.actions.zoomIn());
		item("Zoom Out", e -> spectrum_mvc.actions.zoomOut());
		addSeparator();
		cal_2 = item("2-Point Calibration...", e -> spectrum_mvc.actions.newCalibration(2));
		cal_3 = item("3-Point Calibration...", e -> spectrum_mvc.actions.newCalibration(3));
		cal_check = new JCheckBoxMenuItem("Calibration On");
		cal_check.addActionListener(e -> spectrum_mvc.actions.toggleCalibration(cal_check.isSelected()));
		add(cal_check);

		// The calibration view is switched from several places; show its state on each opening.
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				cal_check.setSelected(spectrum_mvc.spectrum_model.isShowingCalibration());
				boolean pha = spectrum_mvc.actions.isPHAMode();
				cal_2.setEnabled(pha);
				cal_3.setEnabled(pha);
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
			public void popupMenuCanceled(PopupMenuEvent e) { }
		});

		setPopupEnableState(spectrum_mvc.spectrum_type != SpectrumMVC.FILE_VIEW_MODE);
		toggleCalibrationEnable(spectrum_mvc.spectrum_model != null
				&& spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE);
	}

	protected JMenuItem item(String text, ActionListener a) {

		JMenuItem i = new JMenuItem(text);
		i.addActionListener(a);
		add(i);
		return i;
	}

	/*
	 * b is true when a device is open.
	 */
	public void setPopupEnableState(boolean b) {

		run_item.setEnabled(b);
		erase_item.setEnabled(b);
	}

	/*
	 * b is true while a run goes on.
	 */
	public void setRunState(boolean b) {

		run_item.setText(b ? "Stop" : "Start");
	}

	public void enableClearROI(boolean b) {

		clear_roi.setEnabled(b);
	}

	public void toggleROIState(boolean b) {

		set_roi.setEnabled(b);
		clear_all_roi.setEnabled(b);
		roi_dialog.setEnabled(b);
		if (!b) clear_roi.setEnabled(false);
	}

	public void toggleCalibrationEnable(boolean b) {

		cal_check.setEnabled(b);
	}
}
