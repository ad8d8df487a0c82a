package galnevia;

/**
 * Clearing one ROI. ActionControl.clearROI passes the first channel of the cleared run and the
 * first channel past it. Undo sets the ROI again while its channels are free, redo clears it
 * again while it still stands there.
 * Must stay compatible with ActionControl.clearROI.
 */
public class ClearROICommand implements Command {
	SpectrumMVC spectrum_mvc;
	int start;
	int end;
	int roi;

	public ClearROICommand(SpectrumMVC mvc, int first, int past_last) {
		spectrum_mvc = mvc;
		start = first;
		end = past_last - 1;
		// A live spectrum is re-read only after this command is made, so the model still holds
		// the cleared number; a file-view spectrum is already cleared, and 0 is kept then.
		roi = (first >= 0) ? spectrum_mvc.spectrum_model.getROIOfChannel(first) : 0;
	}

	public void undo() {
		if (start < 0 || end < start || !SetROICommand.holds(spectrum_mvc, 0, start, end)) return;
		if (roi < 1 || spectrum_mvc.spectrum_model.getActiveROIs()[roi - 1]) {
			roi = spectrum_mvc.spectrum_model.getNextROINumber();
		}
		SetROICommand.setROI(spectrum_mvc, roi, start, end);
	}

	public void redo() {
		if (roi > 0 && SetROICommand.holds(spectrum_mvc, roi, start, end)) {
			spectrum_mvc.actions.clearROI(roi, false);
		}
	}
}
