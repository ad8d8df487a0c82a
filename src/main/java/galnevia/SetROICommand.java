package galnevia;

/**
 * Setting ROI roi over channels start to end (inclusive). Undo clears it, redo sets it again.
 * Must stay compatible with ActionControl.setNextROI and setROIByROINumber.
 */
public class SetROICommand implements Command {
	SpectrumMVC spectrum_mvc;
	int start;
	int end;
	int roi;

	public SetROICommand(SpectrumMVC mvc, int start, int end, int roi) {
		spectrum_mvc = mvc;
		this.start = start;
		this.end = end;
		this.roi = roi;
	}

	public void undo() {
		spectrum_mvc.actions.clearROI(roi, false);
	}

	public void redo() {
		setROI(spectrum_mvc, roi, start, end);
	}

	/**
	 * Sets a known ROI number: in the device, or in the model for a file-view spectrum (type 2).
	 */
	static void setROI(SpectrumMVC mvc, int roi, int start, int end) {
		if (roi < 1 || end < start) return;
		if (mvc.spectrum_type == 2) {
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
