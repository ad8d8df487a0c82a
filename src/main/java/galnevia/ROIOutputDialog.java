package galnevia;

import java.awt.Font;
import java.awt.geom.Point2D;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The report of every ROI of the spectrum: channels, gross and net counts, centroid and FWHM.
 * The centroid and FWHM are in the calibration units when the calibration is shown.
 */
public class ROIOutputDialog extends MCADialog {
	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JTextArea text;

	public ROIOutputDialog(SpectrumMVC mvc) {
		spectrum_mvc = mvc;

		dialog = new JDialog(spectrum_mvc.gui, "ROI Report");
		dialog.getContentPane().add(createPanel());
		dialog.pack();
		dialog.setLocation(spectrum_mvc.gui.getLocation().x + 50, spectrum_mvc.gui.getLocation().y + 100);
		dialog.setVisible(true);
	}

	protected JPanel createPanel() {
		text = new JTextArea(12, 80);
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setText(makeReport());

		return createFramedPanel(new JScrollPane(text), createFlowLine(
				createActionButton("Refresh", e -> text.setText(makeReport())),
				createActionButton("Close", e -> dispose())));
	}

	protected void dispose() {
		dialog.dispose();
	}

	/**
	 * One line per ROI, in the order of getAllROIData (entry 0 there is a blank, skipped).
	 */
	protected String makeReport() {
		SpectrumModel sm = spectrum_mvc.spectrum_model;
		boolean cal = sm.isShowingCalibration();
		String units = cal ? sm.getCalibrationUnits() : "channel";
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%-4s %7s %7s %12s %12s %14s %12s%n", "ROI", "Start", "End", "Gross",
				"Net", "Centroid", "FWHM"));
		sb.append(String.format("%-4s %7s %7s %12s %12s %14s %12s%n", "", "", "", "", "", "(" + units + ")",
				"(" + units + ")"));

		ROIData[] rois = (spectrum_mvc.model.getSpectrum() == null) ? null : spectrum_mvc.actions.getAllROIData(17);
		int count = 0;
		if (rois != null) {
			for (int i = 1; i < rois.length; i++) {
				ROIData r = rois[i];
				if (r.roi_number == 0) continue;
				double centroid = sm.getPerciseChannelValue(
						spectrum_mvc.actions.getCentroid(spectrum_mvc.actions.makePoly(r.start_channel, r.end_channel)));
				String fwhm = "--";
				if (r.fwhm_high != r.fwhm_low) {
					fwhm = String.format("%.2f", sm.getPerciseFWHMValue(new Point2D.Double(r.fwhm_high, r.fwhm_low)));
				}
				sb.append(String.format("%-4d %7d %7d %12d %12d %14.2f %12s%n", r.roi_number, r.start_channel,
						r.end_channel, r.gross, r.net, centroid, fwhm));
				count++;
			}
		}
		if (count == 0) {
			sb.append("No ROIs are set.\n");
		}
		return sb.toString();
	}
}
