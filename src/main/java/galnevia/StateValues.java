package galnevia;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Hardware, measurement, save and GUI states of one window: the open device and the comm objects
 * of each device family, the last spectrum read, the view (zoom, scale, grid, pixel size) and the
 * flags the menus and dialogs read back.
 */
public class StateValues {
	SpectrumMVC spectrum_mvc;

	/** The comm object of the open device, null when none is open. */
	GenericComm device;
	/** One comm object per device family, made on first use. */
	UCS30Comm ucs30;
	UCS20Comm ucs20;
	PCIComm pci;
	MiniMCAComm minimca;
	RA100Comm ra100;
	DeviceMonitorThread monitor_thread;

	/** Raised while a device is opened and its HEX file loaded; the window waits for it. */
	volatile boolean loading_hex = false;
	boolean temp_stabilization = false;

	Color bg_color = Color.BLUE;
	boolean log = true;
	boolean draw_grid = false;

	/** Dwell times offered by the MCS add-in. */
	String[] mcs_dwell = {"10 ms", "20 ms", "50 ms", "100 ms", "200 ms", "500 ms", "1 sec", "2 sec", "5 sec", "10 sec"};
	/** Preset kinds offered by the time add-in. */
	static String[] preset_items = {"Live", "Real"};

	/** Channel counts indexed by the device's conversion gain number. */
	static final Integer[] CONVERSION_GAINS = {256, 512, 1024, 2048, 4096, 8192};

	String device_name;
	Integer serial_number;
	int device_mode = 0;

	long[] spectrum;
	long[] background_spectrum;
	double bg_live_time = 0;
	boolean saved_spectrum = false;
	String spectrum_name;

	int current_conversion_gain = 1024;
	Integer max_conversion_gain;
	int zoom_value = 1024;
	int linear_scale = 256;
	int pixel_size = 2;
	int selected_channel = -1;
	int integral_roi = 0;

	boolean roi_state = true;
	boolean roi_shaping = false;
	boolean neg_voltage = false;
	boolean show_background = true;
	boolean show_main = true;
	boolean display_isotopes = true;
	boolean energy_calibration_mode = false;
	String calibration_unit_type = "keV";
	double active_centroid = 0;

	IsotopeData[] isotope_library;
	Point2D.Double[] cal_points = new Point2D.Double[3];

	/** Last live and real times and the running dead time filter. */
	double last_live = 0, last_real = 0, dead_time = 0;

	public StateValues(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		spectrum = new long[2 * current_conversion_gain];
	}

	/*** Device families ***/

	public UCS30Comm getUCS30Comm() {
		if (ucs30 == null) ucs30 = new UCS30Comm();
		return ucs30;
	}

	public UCS20Comm getUCS20Comm() {
		if (ucs20 == null) ucs20 = new UCS20Comm();
		return ucs20;
	}

	public PCIComm getPCIComm() {
		if (pci == null) pci = new PCIComm();
		return pci;
	}

	public MiniMCAComm getMiniMCAComm() {
		if (minimca == null) minimca = new MiniMCAComm();
		return minimca;
	}

	public RA100Comm getRA100Comm() {
		if (ra100 == null) ra100 = new RA100Comm();
		return ra100;
	}

	public GenericComm getDevice() {
		return device;
	}

	public void setDevice(GenericComm g) {
		device = g;
	}

	public String getDeviceName() {
		return device_name;
	}

	public void setDeviceName(String s) {
		device_name = s;
	}

	public Integer getSerialNumber() {
		return serial_number;
	}

	public void setSerialNumber(Integer sn) {
		serial_number = sn;
	}

	/** The acquisition mode of the device: 0, 3, 4 PHA, 1, 2 MCS, 5, 6 Mossbauer. */
	public int getDeviceMode() {
		return device_mode;
	}

	public void setState(int mode) {
		device_mode = mode;
	}

	/*** Conversion gain, discriminators and instrument flags ***/

	public Integer[] getConversionGainArray() {
		return CONVERSION_GAINS;
	}

	public int getCurrentConversionGain() {
		return current_conversion_gain;
	}

	/** A new gain also resizes the spectrum, so the drawing never reads past its end. */
	public void setCurrentConversionGain(int cg) {
		if (cg <= 0) return;
		current_conversion_gain = cg;
		if (spectrum == null || spectrum.length < 2 * cg) {
			long[] s = new long[2 * cg];
			if (spectrum != null) System.arraycopy(spectrum, 0, s, 0, spectrum.length);
			spectrum = s;
		}
	}

	public Integer getMaxConverstionGain() {
		return max_conversion_gain;
	}

	public void setMaxConversionGain(Integer cg) {
		max_conversion_gain = cg;
	}

	/** The lowest lower-level discriminator value the dialogs and the panel accept. */
	public int getLLDRMinimum() {
		return 1;
	}

	public boolean getNegVoltageFlag() {
		return neg_voltage;
	}

	public void setNegVoltageFlag(boolean b) {
		neg_voltage = b;
	}

	public void setROIShaping(boolean b) {
		roi_shaping = b;
	}

	/** Only the UCS30 takes a voltage and an input polarity (MCAController sends VPOL, IPOL). */
	public boolean isVoltagePolarityOn() {
		return spectrum_mvc.actions.mca_control.getDeviceType() == MCAController.UCS30;
	}

	/** The MiniMCA and the PCI 8K card take no gains. */
	public boolean isGainOn() {
		int type = spectrum_mvc.actions.mca_control.getDeviceType();
		return type != MCAController.MINIMCA && type != MCAController.PCI8K_CARD;
	}

	public boolean isDiscriminatorOn() {
		return true;
	}

	public boolean isAmpInPolarityOn() {
		return isVoltagePolarityOn();
	}

	/** Peak-time shaping, as the instrument's options report. */
	public boolean isPeakTimeOn() {
		return roi_shaping;
	}

	/*** Spectrum data ***/

	public long[] getSpectrum() {
		return spectrum;
	}

	public void setSpectrum(long[] s) {
		spectrum = s;
	}

	/** The count and ROI number of one channel, or null outside the spectrum. */
	public long[] getChannel(int channel) {
		if (spectrum == null || channel < 0 || 2 * channel + 1 >= spectrum.length) return null;
		return new long[] {spectrum[2 * channel], spectrum[2 * channel + 1]};
	}

	public long[] getBackgroundSpectrum() {
		return background_spectrum;
	}

	public void setBackgroundSpectrum(long[] s) {
		background_spectrum = s;
	}

	public boolean isBackgroundSpectrumLoaded() {
		return background_spectrum != null;
	}

	public void clearBackground() {
		background_spectrum = null;
		bg_live_time = 0;
	}

	public double getBGLiveTime() {
		return bg_live_time;
	}

	public void setBGLiveTime(double d) {
		bg_live_time = d;
	}

	public double getMainSpectrumLiveTime() {
		return spectrum_mvc.actions.getElapsedLiveTime();
	}

	/** True for a window that shows a saved spectrum rather than a device. */
	public boolean getSavedSpectrumState() {
		return saved_spectrum;
	}

	public void setSavedSpectrumState(boolean b) {
		saved_spectrum = b;
	}

	public String getSpectrumName() {
		return spectrum_name;
	}

	public void setSpectrumName(String s) {
		spectrum_name = s;
	}

	/** Stores an ROI of a file-view spectrum in the spectrum itself. */
	public void setFileViewROI(int start, int end, int roi) {
		setROIIn(spectrum, start, end, roi);
	}

	public void setFileViewROIBackground(int start, int end, int roi) {
		setROIIn(background_spectrum, start, end, roi);
	}

	private void setROIIn(long[] s, int start, int end, int roi) {
		if (s == null) return;
		for (int c = Math.max(start, 0); c <= end && 2 * c + 1 < s.length; c++) {
			s[2 * c + 1] = roi;
		}
	}

	public int getIntegralROI() {
		return integral_roi;
	}

	public void setIntegralROI(int roi) {
		integral_roi = roi;
	}

	/*** Dead time ***/

	/**
	 * The dead time in percent over the time since the last reading, smoothed with the readings
	 * before it.
	 */
	public double getDeadTime(double live, double real) {
		double d_real = real - last_real;
		double d_live = live - last_live;
		last_live = live;
		last_real = real;
		if (d_real > 0) {
			double now = 100.0 * (d_real - d_live) / d_real;
			if (now < 0) now = 0;
			dead_time = (dead_time + now) / 2;
		}
		return dead_time;
	}

	public void clearDeadTime() {
		last_live = 0;
		last_real = 0;
		dead_time = 0;
	}

	/*** View ***/

	public boolean getLog() {
		return log;
	}

	public void setLog(boolean b) {
		log = b;
	}

	public int getLinearScale() {
		return linear_scale;
	}

	public void setLinearScale(int scale) {
		linear_scale = scale;
	}

	/** Sets the linear scale to 2 to the given power, as the Up and Down keys step it. */
	public void setLinearScale(double power) {
		linear_scale = (int) Math.pow(2, power);
	}

	/** Labels of the y axis from its bottom to its top. */
	public String[] yAxisLabels() {
		if (log) {
			return new String[] {"0", "10", "100", "1K", "10K", "100K", "1M", "10M"};
		}
		String[] labels = new String[5];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = Integer.toString(linear_scale * i / 4);
		}
		return labels;
	}

	public void setGridStat(Boolean b) {
		draw_grid = b;
	}

	public int getPixelSize() {
		return pixel_size;
	}

	public void setPixelSize(int i) {
		pixel_size = i;
	}

	public int getSelectedChannel() {
		return selected_channel;
	}

	public void setSelectedChannel(int i) {
		selected_channel = i;
	}

	/** The number of channels shown. */
	public int getZoomValue() {
		return zoom_value;
	}

	public void setZoomLevel(Integer range) {
		zoom_value = range;
	}

	public boolean isZoomed() {
		return zoom_value < current_conversion_gain;
	}

	/** Halves the channels shown, down to 16; returns the new range. */
	public int zoomIn() {
		if (zoom_value > 16) zoom_value = zoom_value / 2;
		return zoom_value;
	}

	/** Doubles the channels shown, up to the whole spectrum; returns the new range. */
	public int zoomOut() {
		zoom_value = Math.min(zoom_value * 2, current_conversion_gain);
		return zoom_value;
	}

	public boolean isShowingBackground() {
		return show_background;
	}

	public void setShowBackgroundState(boolean b) {
		show_background = b;
	}

	public boolean isShowingMainSpectrum() {
		return show_main;
	}

	public void setShowMainSpectrumState(boolean b) {
		show_main = b;
	}

	/*** ROIs ***/

	public boolean allowROI() {
		return roi_state;
	}

	public void setROIState(boolean b) {
		roi_state = b;
	}

	/*** Calibration ***/

	public boolean getEnergyCalibrationMode() {
		return energy_calibration_mode;
	}

	public void setEnergyCalibrationMode(boolean b) {
		energy_calibration_mode = b;
	}

	public String getCalibrationUnitType() {
		return calibration_unit_type;
	}

	public void setCalibrationUnitType(String s) {
		calibration_unit_type = s;
	}

	public double getActiveCentroid() {
		return active_centroid;
	}

	public void setActiveCentroid(double d) {
		active_centroid = d;
	}

	/** Stores calibration point n (counted from 1) as channel and energy. */
	public void setDoubleCalPoint(int n, int channel, double energy) {
		cal_points[n - 1] = new Point2D.Double(channel, energy);
	}

	public Point2D.Double[] getDoubleCalPoints() {
		return cal_points;
	}

	public void clearDoubleCalPoints() {
		cal_points = new Point2D.Double[3];
	}

	public void clearCalPoints() {
		active_centroid = 0;
	}

	/*** Isotopes ***/

	public IsotopeData[] getIsotopeLibrary() {
		return isotope_library;
	}

	public void setIsotopeLibrary(IsotopeData[] iso) {
		isotope_library = iso;
	}

	/** Selects or clears one isotope; returns its name, or null for a bad index. */
	public String setIsotopeSelectedState(int index, boolean b) {
		if (isotope_library == null || index < 0 || index >= isotope_library.length) return null;
		isotope_library[index].setSelected(b);
		return isotope_library[index].getName();
	}

	/** Isotope markers are drawn in PHA modes, when a library is loaded. */
	public boolean isDisplayingIsotopes() {
		return display_isotopes && isotope_library != null;
	}

	public void setIsotopeDisplayState(boolean b) {
		display_isotopes = b;
	}
}
