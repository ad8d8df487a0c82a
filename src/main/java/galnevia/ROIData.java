package galnevia;

import java.awt.Color;

/**
 * The values of one region of interest, as ActionControl.getROIData and getAllROIData fill them.
 * Channels are inclusive; centroid and fwhm are in energy units when the calibration is shown.
 */
public class ROIData {
	int roi_number;
	int start_channel;
	int end_channel;
	long gross;
	long net;
	double centroid;
	double raw_centroid;
	double fwhm;
	double fwhm_low;
	double fwhm_high;
	Color color;
	boolean clear;
}
