package galnevia;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a window's spectrum page, its data page (acquisition and ROI table) or its radon report,
 * and shows them in a preview first. ActionControl is the Printable that the printer job calls;
 * it hands each page on to print(Graphics, PageFormat, int).
 */
public class PrintSpectrumControl {
	static final int SPECTRUM_PAGE = 0;
	static final int DATA_PAGE = 1;
	static final int RADON_PAGE = 2;

	SpectrumMVC spectrum_mvc;
	PageFormat page_format;
	int page_type = SPECTRUM_PAGE;

	public PrintSpectrumControl(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		page_format = PrinterJob.getPrinterJob().defaultPage();
	}

	/** Lets the user set the page format the later prints and previews use. */
	public void printSetup() {
		page_format = PrinterJob.getPrinterJob().pageDialog(page_format);
	}

	/** Prints the spectrum page, or with data the data page, after the print dialog. */
	public void printSpectrum(boolean data) {
		page_type = data ? DATA_PAGE : SPECTRUM_PAGE;
		printPage();
	}

	public void printRadon() {
		page_type = RADON_PAGE;
		printPage();
	}

	/** A cancelled print dialog prints nothing. */
	protected void printPage() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(spectrum_mvc.actions, page_format);
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				Throwable t = (e.getCause() != null) ? e.getCause() : e;
				spectrum_mvc.dialogs.warningDialog("Printing failed:\n" + t.getMessage(), "Print");
			}
		}
	}

	public void printPreview() {
		page_type = SPECTRUM_PAGE;
		preview();
	}

	public void dataPrintPreview() {
		page_type = DATA_PAGE;
		preview();
	}

	/** Draws the page into an image of the page's size and shows it. */
	protected void preview() {
		int width = (int) page_format.getWidth();
		int height = (int) page_format.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		print(g, page_format, 0);
		g.dispose();
		spectrum_mvc.dialogs.printPreviewDialog(image, width, height);
	}

	public int print(Graphics g, PageFormat pf, int page) {
		if (page > 0) return Printable.NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		int width = (int) pf.getImageableWidth();
		int height = (int) pf.getImageableHeight();

		ArrayList<String> lines = new ArrayList<String>();
		int text_top = 0;
		if (page_type == SPECTRUM_PAGE) {
			// MCAPanel draws its print axis 1.6 times as wide and 3/4 as high as it is given, so
			// it is drawn at 1/1.6 scale: the spectrum fills the width and the top 3/4 of the page.
			// The y labels stand left of the axis, so the axis starts a margin in.
			int margin = 24;
			Graphics2D spectrum = (Graphics2D) g2.create();
			spectrum.translate(margin, 0);
			spectrum.scale(1 / 1.6, 1 / 1.6);
			spectrum.clipRect((int) (-margin * 1.6), 0, (int) (width * 1.6), (int) (height * 1.2));
			MCAPanel panel = spectrum_mvc.gui.mca_panel;
			panel.drawAxis(spectrum, true, width - margin, (int) (height * 1.6));
			panel.drawDots(spectrum, 0, false, true);
			spectrum.dispose();
			text_top = (int) (height * 0.78);
			lines.add(spectrum_mvc.gui.getTitle());
			addAcquisitionLines(lines);
		} else if (page_type == DATA_PAGE) {
			lines.add(spectrum_mvc.gui.getTitle());
			addAcquisitionLines(lines);
			lines.add("");
			addROILines(lines);
		} else {
			addRadonLines(lines);
		}

		g2.setColor(Color.BLACK);
		g2.setFont(new Font("Monospaced", Font.PLAIN, 9));
		int line_height = g2.getFontMetrics().getHeight();
		int y = text_top + line_height;
		for (String s : lines) {
			g2.drawString(s, 0, y);
			y += line_height;
		}
		return Printable.PAGE_EXISTS;
	}

	protected void addAcquisitionLines(ArrayList<String> lines) {
		ActionControl a = spectrum_mvc.actions;
		lines.add("Live Time: " + a.getElapsedLiveTime() + " s   Real Time: " + a.getElapsedRealTime() + " s");
		if (a.mca_control.isConnected()) {
			lines.add("High Voltage: " + a.getHighVoltage() + " V   Coarse Gain: " + a.getHumanReadCoarseGain()
					+ "   LLD: " + a.getHumanReadLLDR() + "   ULD: " + a.getHumanReadULDR());
		}
		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
			lines.add("Calibrated in " + spectrum_mvc.spectrum_model.getCalibrationUnits());
		}
	}

	/** One row per ROI: the gross and net counts of getAllROIData, as the bottom panel shows them. */
	protected void addROILines(ArrayList<String> lines) {
		lines.add(String.format("%-5s %8s %8s %12s %12s %12s %10s", "ROI", "Start", "End", "Gross", "Net", "Centroid", "FWHM"));
		if (spectrum_mvc.model.getSpectrum() == null) return;
		ROIData[] rois = spectrum_mvc.actions.getAllROIData(17);
		if (rois == null) return;
		for (int i = 1; i < rois.length; i++) {
			ROIData r = rois[i];
			if (r.roi_number == 0) continue;
			lines.add(String.format("%-5d %8d %8d %12d %12d %12s %10s", r.roi_number, r.start_channel, r.end_channel,
					r.gross, r.net, r.centroid, r.fwhm));
		}
	}

	protected void addRadonLines(ArrayList<String> lines) {
		RadonModel r = spectrum_mvc.spectrum_model.getRadonModel();
		lines.add("Radon Measurement");
		if (r == null) return;
		addRadonFigures(lines, r);
	}

	/** The inputs and the result of r, a line each: the radon page's and the saved report's. */
	protected void addRadonFigures(List<String> lines, RadonModel r) {
		lines.add("Net Counts per Minute: " + r.net_cpm);
		lines.add("Exposure Time (hours): " + r.exposure_time / 60);
		lines.add("Detector Efficiency: " + r.detector_efficiency);
		lines.add("Canister Calibration Factor: " + r.cannister_calibration_factor);
		lines.add("Time Until Count (hours): " + r.time_until_count / 60);
		lines.add("Radon (pCi/L): " + ActionControl.trimToSignificantDigits(spectrum_mvc.actions.calculateRadon(r), 4));
	}
}
