package galnevia;

/**
 * Setting ROI roi over channels start to end (inclusive). Undo clears it while it still stands
 * there, and the command is spent when it does not; redo sets it again while its number and
 * channels are free.
 * Must stay compatible with ActionControl.setNextROI and setROIByROINumber.
 */
public class SetROICommand implements Command {
	SpectrumMVC spectrum_mvc;
	int start;
	int end;
	int roi;
	boolean gone = false;

	public SetROICommand(SpectrumMVC mvc, int start, int end, int roi) {
		spectrum_mvc = mvc;
		this.start = start;
		this.end = end;
		this.roi = roi;
	}

	public void undo() {
		gone = !holds(spectrum_mvc, roi, start, end);
		if (!gone) spectrum_mvc.actions.clearROI(roi, false);
	}

	public void redo() {
		if (!gone && !spectrum_mvc.spectrum_model.getActiveROIs()[roi - 1] && holds(spectrum_mvc, 0, start, end)) {
			setROI(spectrum_mvc, roi, start, end);
		}
	}

	/**
	 * True when every channel first to last carries ROI number roi (0: no ROI).
	 */
	static boolean holds(SpectrumMVC mvc, int roi, int first, int last) {
		long[] s = mvc.model.getSpectrum();
		if (s == null || first < 0 || 2 * last + 1 >= s.length) return false;
		for (int c = first; c <= last; c++) {
			if (s[2 * c + 1] != roi) return false;
		}
		return true;
	}

	/**
	 * Sets a known ROI number: in the device, or in the model for a file-view spectrum.
	 */
	static void setROI(SpectrumMVC mvc, int roi, int start, int end) {
		if (roi < 1 || end < start) return;
		if (mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {
			if (!mvc.model.allowROI()) return;
			mvc.model.setFileViewROI(start, end, roi);
			mvc.spectrum_model.claimROI(roi);
			mvc.gui.mca_panel.requestRepaint();
			mvc.actions.postChannelInfo();
		} else {
			mvc.actions.setROIByROINumber(roi, start, end, true);
		}
	}
}
