package galnevia;

/**
 * The inputs of a radon canister measurement, kept with the spectrum.
 */
public class RadonModel {
	double net_cpm;
	double exposure_time;
	double detector_efficiency;
	double cannister_calibration_factor;
	double time_until_count;
}
