package galnevia;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

/*
 * The FileControl class reads and writes every file of the program: spectra (plain text, the
 * counts and ROI number of each channel after the SpectrumModel saved fields, calibration and
 * colours), setups (instrument settings and ROIs), the per-instrument config file, the usage file
 * of instruments in use, the hex file sent to an instrument, the isotope library, the activity
 * library and the radon report.
 *
 * Spectrum, setup and config files are "key=value" lines under a header line; a spectrum ends
 * with a DATA line followed by one "count roi" line per channel.
 */
public class FileControl {

	SpectrumMVC spectrum_mvc;

	static final String SPECTRUM_HEADER = "MCA SPECTRUM";
	static final String SETUP_HEADER = "MCA SETUP";

	/** The files read at start, relative to the working directory. */
	File activity_file = new File("lib/isotope_activity.txt");
	/** The isotope library last opened; saveIsotopeLibrary() writes back to it. */
	File isotope_file = null;

	/** The folder the file choosers start in; shared by all windows. */
	static File last_directory = null;
	/** Serializes the usage file between the windows of this process. */
	static final Object usage_lock = new Object();

	public FileControl(SpectrumMVC mvc) {

		spectrum_mvc = mvc;
	}

	/** Settings folder of the user: the usage file and the config files live here. */
	static File userFolder() {

		File dir = new File(System.getProperty("user.home"), ".galnevia");
		dir.mkdirs();
		return dir;
	}

	/** The file extension of multiple-run file type file_ext (ThreadControl.MULTI_RUN_TYPES). */
	static String extension(int file_ext) {

		if (file_ext < 0 || file_ext >= ThreadControl.MULTI_RUN_TYPES.length) file_ext = 0;
		return "." + ThreadControl.MULTI_RUN_TYPES[file_ext];
	}

	/** Spectrum files **/

	/*
	 * Method: genericSave()
	 *
	 * Asks for a file and saves the spectrum with the instrument's present settings.
	 */
	public void genericSave() {

		File f = chooseFile(true, "Save Spectrum", extension(0));
		if (f != null) saveSpectrum(f);
	}

	/*
	 * Method: saveSpectrum(File f)
	 *
	 * Writes the spectrum to f; for a live window the saved fields are first taken from the
	 * instrument. Returns false (and tells the user) when the file cannot be written.
	 */
	public boolean saveSpectrum(File f) {

		SpectrumModel sm = spectrum_mvc.spectrum_model;
		StateValues sv = spectrum_mvc.model;
		ActionControl a = spectrum_mvc.actions;

		if (a.mca_control.isConnected()) {

			a.updateSpectrum();
			sm.setSavedAcquisitionMode(a.getMode());
			sm.setSavedHighVoltage(a.getHighVoltage() / 2);
			sm.setSavedConversionGain(sv.getCurrentConversionGain());
			sm.setSavedCoarseGain(a.getCoarseGain());
			sm.setSavedFineGain(a.getFineGain());
			sm.setSavedUpperLevelDiscriminator(a.getULDR());
			sm.setSavedLowerLevelDiscriminator(a.getLLDR());
			sm.setSavedPresetRealTime(a.getPresetRealTime());
			sm.setSavedPresetLiveTime(a.getPresetLiveTime());
			sm.setSavedPresetIntegralCounts(a.getPresetIntegral());
			sm.setSavedIntegralROI(sv.getIntegralROI());
			sm.setSavedDwellTime(a.getDwellTime());
			sm.setSavedPresetPasses(a.getPresetPasses());
			sm.setSavedElapsedPasses(a.getElapsedPasses());
			sm.setSavedVoltagePolarity(a.getVoltagePolarity());
			sm.setSavedInputPolarity(a.getVoltageInputPolarity());
			sm.setSavedPeakTimeShaping(a.getPeakTimeShaping());
			sm.setSavedStartTime(sm.getStartTime());
			sm.setSavedEndTime(a.getTime(ActionControl.SAVE_TIME));
			long live = Math.round(a.getElapsedLiveTime() * 100);
			long real = Math.round(a.getElapsedRealTime() * 100);
			sm.setSavedElapsedLiveTime((int)(live / 100), (int)(live % 100));
			sm.setSavedElapsedRealTime((int)(real / 100), (int)(real % 100));
		}

		long[] data = sv.getSpectrum();

		return writeFile(f, f.getName(), out -> {

			out.println(SPECTRUM_HEADER);
			out.println("device=" + sv.getDeviceName());
			out.println("serial=" + sv.getSerialNumber());
			out.println("mode=" + sm.getSavedAcquisitionMode());
			out.println("high_voltage=" + sm.getSavedHighVoltage());
			out.println("conversion_gain=" + sm.getSavedConversionGain());
			out.println("coarse_gain=" + sm.getSavedCoarseGain());
			out.println("fine_gain=" + sm.getSavedFineGain());
			out.println("uldr=" + sm.getSavedUpperLevelDiscriminator());
			out.println("lldr=" + sm.getSavedLowerLevelDiscriminator());
			out.println("preset_real=" + sm.getSavedPresetRealTime());
			out.println("preset_live=" + sm.getSavedPresetLiveTime());
			out.println("preset_integral=" + sm.getSavedPresetIntegralCounts());
			out.println("integral_roi=" + sm.getSavedIntegralROI());
			out.println("dwell=" + sm.getSavedDwellTime());
			out.println("preset_passes=" + sm.getSavedPresetPasses());
			out.println("elapsed_passes=" + sm.getSavedElapsedPasses());
			out.println("voltage_polarity=" + sm.getSavedVoltagePolarity());
			out.println("input_polarity=" + sm.getSavedInputPolarity());
			out.println("peak_time=" + sm.getSavedPeakTimeShaping());
			out.println("start_time=" + sm.getSavedStartTime());
			out.println("end_time=" + sm.getSavedEndTime());
			out.println("live_time=" + sm.saved_elapsed_live_time_seconds + "," + sm.saved_elapsed_live_time_hundreths);
			out.println("real_time=" + sm.saved_elapsed_real_time_seconds + "," + sm.saved_elapsed_real_time_hundreths);
			out.println("calibration=" + sm.getCalibrationState() + "," + sm.isShowingCalibration());
			out.println("linear=" + sm.slope + "," + sm.intercept);
			out.println("quadratic=" + sm.a + "," + sm.b + "," + sm.c);
			out.println("cal_channels=" + sm.calibration_channel_1 + "," + sm.calibration_channel_2 + "," + sm.calibration_channel_3);
			out.println("cal_energies=" + sm.calibration_energy_1 + "," + sm.calibration_energy_2 + "," + sm.calibration_energy_3);
			out.println("units=" + sv.getCalibrationUnitType());
			out.println("colors=" + rgb(sm.background_color) + "," + rgb(sm.spectrum_color) + "," + rgb(sm.axis_color));
			StringBuilder roi_colors = new StringBuilder();
			for (Color c : sm.roi_colors) roi_colors.append(roi_colors.length() == 0 ? "" : ",").append(rgb(c));
			out.println("roi_colors=" + roi_colors);
			out.println("DATA");
			for (int i = 0; i + 1 < data.length; i += 2) out.println(data[i] + " " + data[i + 1]);
		});
	}

	/*
	 * Method: openSpectrum(int load_type)
	 *
	 * Asks for a spectrum file and loads it as ActionControl's load type says.
	 */
	public void openSpectrum(int load_type) {

		File f = chooseFile(false, load_type == ActionControl.BACKGROUND_LOAD ? "Open Background Spectrum" : "Open Spectrum", null);
		if (f != null) openSpectrum(f, load_type);
	}

	/*
	 * Method: openSpectrum(String file_name)
	 *
	 * Opens the named spectrum file in a new window.
	 */
	public void openSpectrum(String file_name) {

		openSpectrum(new File(file_name), ActionControl.NEW_SPECTRUM_MVC);
	}

	/*
	 * NEW_SPECTRUM_MVC opens a file-view window; SPECTRUM_LOAD shows the spectrum in this window
	 * (in a new one while this window holds an instrument); BACKGROUND_LOAD makes it this window's
	 * background spectrum. A file that is not a spectrum is refused and nothing opens.
	 */
	protected void openSpectrum(File f, int load_type) {

		ArrayList<String> data = new ArrayList<String>();
		HashMap<String, String> keys = readKeys(f, SPECTRUM_HEADER, data);
		long[] spectrum = keys == null ? null : parseChannels(data);

		if (spectrum == null) {

			spectrum_mvc.dialogs.warningDialog(f.getName() + " is not a spectrum file.", "Unable to Open");
			return;
		}

		if (load_type == ActionControl.BACKGROUND_LOAD) {

			spectrum_mvc.model.setBackgroundSpectrum(spectrum);
			spectrum_mvc.model.setBGLiveTime(liveTime(keys.get("live_time")));
			spectrum_mvc.model.setShowBackgroundState(true);
			spectrum_mvc.gui.mca_panel.requestRepaint();
			return;
		}

		boolean here = load_type == ActionControl.SPECTRUM_LOAD && spectrum_mvc.gui != null
				&& !spectrum_mvc.actions.mca_control.isConnected();
		SpectrumMVC view = here ? spectrum_mvc : new SpectrumMVC(spectrum_mvc.md_mvc);

		StateValues sv = new StateValues(view);
		SpectrumModel sm = new SpectrumModel(view);
		fillModels(keys, spectrum, sv, sm);
		sv.setSpectrumName(f.getName());

		if (here) {

			view.spectrum_type = SpectrumMVC.FILE_VIEW_MODE;
			view.setModels(sv, sm, f.getName());
			view.gui.complex_bar.sup_tool.volts.setHighVoltageValue(sm.getSavedHighVoltage() * 2);
			view.gui.complex_bar.sup_tool.gains.setCoarseGain(sm.getSavedCoarseGain());
			view.gui.complex_bar.sup_tool.gains.setFineGain(sm.getSavedFineGain());
			view.gui.complex_bar.sup_tool.time.updateLiveTime(sm.getSavedElapsedLiveTime());
			view.gui.complex_bar.sup_tool.time.updateRealTime(sm.getSavedElapsedRealTime());

		} else {

			view.setModelsAndLaunch(sv, sm, f.getName());
		}
	}

	/* Moves what a spectrum file holds into the models of a file-view window. */
	private void fillModels(HashMap<String, String> k, long[] spectrum, StateValues sv, SpectrumModel sm) {

		int channels = spectrum.length / 2;

		sv.setSavedSpectrumState(true);
		sv.setMaxConversionGain(channels);
		sv.setCurrentConversionGain(channels);
		sv.setZoomLevel(channels);
		sv.setSpectrum(spectrum);
		sv.setState(num(k, "mode"));
		sv.setDeviceName(k.get("device"));
		sv.setSerialNumber(num(k, "serial"));
		if (k.get("units") != null) sv.setCalibrationUnitType(k.get("units"));

		sm.setSavedAcquisitionMode(num(k, "mode"));
		sm.setSavedHighVoltage(num(k, "high_voltage"));
		sm.setSavedConversionGain(channels);
		sm.setSavedCoarseGain(num(k, "coarse_gain"));
		sm.setSavedFineGain(num(k, "fine_gain"));
		sm.setSavedUpperLevelDiscriminator(num(k, "uldr"));
		sm.setSavedLowerLevelDiscriminator(num(k, "lldr"));
		sm.setSavedPresetRealTime(num(k, "preset_real"));
		sm.setSavedPresetLiveTime(num(k, "preset_live"));
		sm.setSavedPresetIntegralCounts(num(k, "preset_integral"));
		sm.setSavedIntegralROI(num(k, "integral_roi"));
		sm.setSavedDwellTime(num(k, "dwell"));
		sm.setDwellTime(num(k, "dwell"));
		sm.setSavedPresetPasses(num(k, "preset_passes"));
		sm.setSavedElapsedPasses(num(k, "elapsed_passes"));
		sm.setSavedVoltagePolarity(num(k, "voltage_polarity"));
		sm.setSavedInputPolarity(num(k, "input_polarity"));
		sm.setSavedPeakTimeShaping(num(k, "peak_time"));
		sm.setSavedStartTime(text(k, "start_time"));
		sm.setSavedEndTime(text(k, "end_time"));
		sm.setStartTime(text(k, "start_time"));
		int[] t = ints(k.get("live_time"), 2);
		sm.setSavedElapsedLiveTime(t[0], t[1]);
		t = ints(k.get("real_time"), 2);
		sm.setSavedElapsedRealTime(t[0], t[1]);

		double[] d = doubles(k.get("linear"), 2);
		sm.slope = d[0];
		sm.intercept = d[1];
		d = doubles(k.get("quadratic"), 3);
		sm.a = d[0];
		sm.b = d[1];
		sm.c = d[2];
		t = ints(k.get("cal_channels"), 3);
		d = doubles(k.get("cal_energies"), 3);
		sm.setChannelAndEnergyValues(t[0], t[1], t[2], d[0], d[1], d[2]);
		String cal = k.get("calibration");
		if (cal != null) {
			sm.calibartion_state = ints(cal, 1)[0];
			sm.show_calibration = cal.endsWith("true") && sm.calibartion_state != SpectrumModel.NOT_CALIBRATE;
		}

		t = ints(k.get("colors"), 3);
		if (k.get("colors") != null) {
			sm.background_color = new Color(t[0]);
			sm.spectrum_color = new Color(t[1]);
			sm.axis_color = new Color(t[2]);
		}
		if (k.get("roi_colors") != null) {
			t = ints(k.get("roi_colors"), sm.roi_colors.length);
			for (int i = 0; i < t.length; i++) sm.roi_colors[i] = new Color(t[i]);
		}

		// The ROIs travel in the channels; their numbers are claimed so new ones get free numbers.
		for (int i = 1; i < spectrum.length; i += 2) {
			if (spectrum[i] > 0 && spectrum[i] <= sm.active_roi.length) sm.claimROI((int)spectrum[i]);
		}
	}

	/* The "count roi" lines after DATA; null when there are none or one is not two numbers. */
	private long[] parseChannels(List<String> lines) {

		if (lines.isEmpty()) return null;
		long[] s = new long[lines.size() * 2];

		try {

			for (int c = 0; c < lines.size(); c++) {
				String[] v = lines.get(c).trim().split("\\s+");
				if (v.length != 2) return null;
				s[2 * c] = Long.parseLong(v[0]);
				s[2 * c + 1] = Long.parseLong(v[1]);
			}

		} catch (NumberFormatException e) {

			return null;
		}

		return s;
	}

	/** Setup and config files **/

	/*
	 * Method: saveSetup(File f)
	 *
	 * Saves the instrument's settings and ROIs; a null file asks for one.
	 */
	public boolean saveSetup(File f) {

		ActionControl a = spectrum_mvc.actions;

		if (!a.mca_control.isConnected()) return false;
		if (f == null) f = chooseFile(true, "Save Setup", ".set");
		if (f == null) return false;

		a.updateSpectrum();
		Point[] rois = a.getROIRanges();

		return writeFile(f, f.getName(), out -> {

			out.println(SETUP_HEADER);
			out.println("mode=" + a.getMode());
			out.println("conversion_gain=" + a.getConversionGain());
			out.println("high_voltage=" + a.getHighVoltage());
			out.println("coarse_gain=" + a.getCoarseGain());
			out.println("fine_gain=" + a.getFineGain());
			out.println("lldr=" + a.getLLDR());
			out.println("uldr=" + a.getULDR());
			out.println("preset_live=" + a.getPresetLiveTime());
			out.println("preset_real=" + a.getPresetRealTime());
			out.println("preset_integral=" + spectrum_mvc.model.getIntegralROI() + "," + a.getPresetIntegral());
			out.println("preset_passes=" + a.getPresetPasses());
			out.println("dwell=" + a.getDwellTime());
			for (int i = 0; i < rois.length; i++) {
				if (rois[i] != null) out.println("roi=" + (i + 1) + "," + rois[i].x + "," + rois[i].y);
			}
		});
	}

	/*
	 * Method: openSetup()
	 *
	 * Asks for a setup file and sends its settings and ROIs to the instrument.
	 */
	public void openSetup() {

		if (!spectrum_mvc.actions.mca_control.isConnected()) return;

		File f = chooseFile(false, "Open Setup", null);
		if (f == null) return;

		if (!applySetup(f)) {

			spectrum_mvc.dialogs.warningDialog(f.getName() + " is not a setup file.", "Unable to Open");
		}
	}

	/* Sends a setup or config file to the instrument through ActionControl, which updates the window. */
	protected boolean applySetup(File f) {

		ArrayList<String> rest = new ArrayList<String>();
		HashMap<String, String> k = readKeys(f, SETUP_HEADER, rest);
		if (k == null) return false;

		ActionControl a = spectrum_mvc.actions;

		if (k.get("mode") != null) a.setMode(num(k, "mode"));
		if (num(k, "conversion_gain") > 0) a.setConversionGain(num(k, "conversion_gain"));
		if (k.get("high_voltage") != null) a.setHighVoltage(num(k, "high_voltage"));
		if (k.get("coarse_gain") != null) a.setCoarseGain(num(k, "coarse_gain"));
		if (k.get("fine_gain") != null) a.setFineGain(num(k, "fine_gain"));
		if (k.get("lldr") != null) a.setLLDR(num(k, "lldr"));
		if (k.get("uldr") != null) a.setULDR(num(k, "uldr"));
		if (k.get("dwell") != null && num(k, "dwell") >= 0) a.setDwellIndex(num(k, "dwell"), true);
		if (k.get("preset_passes") != null) a.setPresetPasses(num(k, "preset_passes"));

		// The three presets exclude each other: all are cleared, then the one in use is set.
		int[] integral = ints(k.get("preset_integral"), 2);
		a.setPresetIntegral(integral[0], 0);
		a.setPresetRealTime(0);
		a.setPresetLiveTime(0);
		if (integral[1] != 0) a.setPresetIntegral(integral[0], integral[1]);
		if (num(k, "preset_real") != 0) a.setPresetRealTime(num(k, "preset_real"));
		if (num(k, "preset_live") != 0) a.setPresetLiveTime(num(k, "preset_live"));

		for (String line : rest) {
			if (line.startsWith("roi=")) {
				int[] r = ints(line.substring(4), 3);
				a.setNextROIFromSetupFile(r[0], r[1], r[2]);
			}
		}

		return true;
	}

	/* The config file of the open instrument, named by its device name. */
	File configFile() {

		String name = spectrum_mvc.model.getDeviceName();
		if (name == null) return null;
		return new File(userFolder(), name.replaceAll("[^A-Za-z0-9_-]", "_") + ".cfg");
	}

	/*
	 * Method: writeConfigFile()
	 *
	 * Saves the open instrument's settings, restored by loadConfigFile() on its next open.
	 */
	public void writeConfigFile() {

		File f = configFile();
		if (f != null) saveSetup(f);
	}

	/*
	 * Method: loadConfigFile()
	 *
	 * Restores the open instrument's saved settings and shows them. Returns false when there is no
	 * instrument or no config file, or while the instrument acquires (its own settings then stand).
	 */
	public boolean loadConfigFile() {

		ActionControl a = spectrum_mvc.actions;
		File f = configFile();

		if (!a.mca_control.isConnected() || f == null || !f.exists() || a.isAcquiring()) return false;
		if (!applySetup(f)) return false;

		spectrum_mvc.gui.complex_bar.sup_tool.volts.setVoltageState(a.isVoltageOn());
		spectrum_mvc.gui.mca_panel.updateConversionGain(spectrum_mvc.model.getCurrentConversionGain());
		spectrum_mvc.gui.setTitle(a.getTitle());
		return true;
	}

	/** Usage file of the instruments open in any window **/

	/* Lines "<usage description><TAB><process id>". */
	static File usageFile() {

		return new File(userFolder(), "devices_in_use.txt");
	}

	/* The usage lines, without those of processes that no longer run. */
	static ArrayList<String> readUsage() {

		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(usageFile()))) {

			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.lastIndexOf('\t');
				try {
					long pid = Long.parseLong(line.substring(tab + 1));
					if (ProcessHandle.of(pid).isPresent()) lines.add(line);
				} catch (NumberFormatException e) {
					// Not a usage line: dropped.
				}
			}

		} catch (IOException e) {
			// No usage file: nothing is in use.
		}
		return lines;
	}

	static void writeUsage(List<String> lines) {

		try (PrintWriter out = new PrintWriter(new FileWriter(usageFile()))) {
			for (String line : lines) out.println(line);
		} catch (IOException e) {
			System.out.println("Usage file: " + e.getMessage());
		}
	}

	public void addInstrumentToUsageFile(String device) {

		synchronized (usage_lock) {
			ArrayList<String> lines = readUsage();
			lines.add(device + "\t" + ProcessHandle.current().pid());
			writeUsage(lines);
		}
	}

	/* Removes one entry of this process for the device. */
	public void removeInstrumentFromUsageFile(String device) {

		synchronized (usage_lock) {
			ArrayList<String> lines = readUsage();
			lines.remove(device + "\t" + ProcessHandle.current().pid());
			writeUsage(lines);
		}
	}

	/* The usage descriptions of the instruments open now; empty, never null. */
	public String[] getDevicesInUse() {

		synchronized (usage_lock) {
			ArrayList<String> lines = readUsage();
			String[] in_use = new String[lines.size()];
			for (int i = 0; i < in_use.length; i++) {
				in_use[i] = lines.get(i).substring(0, lines.get(i).lastIndexOf('\t'));
			}
			return in_use;
		}
	}

	/*
	 * Removes every entry of the device, as ActionControl.isDeviceAlreadyOpen() matches it: the
	 * first and last words of its name, e.g. "*UCS30 Device 12" matches entries holding "UCS30 12".
	 */
	public void removeAllInstancesOfDevice(String device) {

		if (device.startsWith("*")) device = device.substring(1);
		String[] split = device.trim().split(" ");
		String match = split[0] + " " + split[split.length - 1];

		synchronized (usage_lock) {
			ArrayList<String> lines = readUsage();
			lines.removeIf(line -> line.substring(0, line.lastIndexOf('\t')).contains(match));
			writeUsage(lines);
		}
	}

	/** Hex file **/

	/* The hex file of each device type (MCAController's type numbers 0 to 5). */
	static final String[] HEX_FILES = {"ICSPCI.hex", "CW100.hex", "UCS30.hex", "UCS20.hex", "MiniMCA.hex", "RA100.hex"};

	/*
	 * Method: loadHexFile()
	 *
	 * Sends the open instrument's hex file (Intel HEX records in lib/) through
	 * MCAController.loadOpCode, one data record at a time. Returns false when the file is missing
	 * or bad or a record is refused. Ends the window's wait for the load in every case.
	 */
	public boolean loadHexFile() {

		try {

			int type = spectrum_mvc.actions.mca_control.getDeviceType();
			if (type < 0 || type >= HEX_FILES.length) return false;

			try (BufferedReader in = new BufferedReader(new FileReader(new File("lib", HEX_FILES[type])))) {

				String line;
				while ((line = in.readLine()) != null) {

					line = line.trim();
					if (line.isEmpty()) continue;
					if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) return false;

					int sum = 0;
					for (int i = 1; i < line.length(); i += 2) sum += Integer.parseInt(line.substring(i, i + 2), 16);
					int size = Integer.parseInt(line.substring(1, 3), 16);
					int record = Integer.parseInt(line.substring(7, 9), 16);
					if ((sum & 0xFF) != 0 || line.length() != 11 + 2 * size) return false;

					if (record == 1) return true;		// End of file record
					if (record == 0 && !spectrum_mvc.actions.mca_control.loadOpCode(
							line.substring(9, 9 + 2 * size), line.substring(3, 7), Integer.toString(size))) {
						return false;
					}
				}
			}

			return false;		// No end of file record

		} catch (IOException | NumberFormatException e) {

			System.out.println("Hex load: " + e.getMessage());
			return false;

		} finally {

			spectrum_mvc.model.loading_hex = false;
		}
	}

	/** Isotope library **/

	/*
	 * Method: openIsotopeLibrary(File itm)
	 *
	 * One isotope a line: name, then energy (keV) and abundance of each peak, separated by tabs;
	 * lines starting with # are comments. A file that cannot be read gives an empty library.
	 */
	public void openIsotopeLibrary(File itm) {

		ArrayList<IsotopeData> library = new ArrayList<IsotopeData>();

		try (BufferedReader in = new BufferedReader(new FileReader(itm))) {

			String line;
			while ((line = in.readLine()) != null) {

				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] v = line.split("\t", -1);
				IsotopeData iso = new IsotopeData(v[0].trim());
				for (int i = 1; i + 1 < v.length; i += 2) {
					iso.addPeak(Double.parseDouble(v[i].trim()), v[i + 1].trim());
				}
				library.add(iso);
			}

		} catch (IOException | NumberFormatException e) {

			System.out.println("Isotope library " + itm + ": " + e.getMessage());
		}

		isotope_file = itm;
		spectrum_mvc.model.setIsotopeLibrary(library.toArray(new IsotopeData[0]));
		if (spectrum_mvc.spectrum_model != null) spectrum_mvc.spectrum_model.setCurrentIsotopeLibrary(itm.getPath());
	}

	/*
	 * Method: saveIsotopeLibrary()
	 *
	 * Writes the library back to the file it was opened from.
	 */
	public void saveIsotopeLibrary() {

		IsotopeData[] library = spectrum_mvc.model.getIsotopeLibrary();
		if (library == null) return;
		if (isotope_file == null) isotope_file = new File("lib/isotopes.itm");

		writeFile(isotope_file, isotope_file, out -> {

			out.println("# Isotope library: name, then energy (keV) and abundance of each peak, tab separated");
			for (IsotopeData iso : library) {
				StringBuilder line = new StringBuilder(iso.getName());
				for (int i = 0; i < iso.getNumberOfPeaks(); i++) {
					line.append('\t').append(iso.getEnergyOfPeak(i)).append('\t').append(iso.getAbundanceOfPeak(i));
				}
				out.println(line);
			}
		});
	}

	/** Activity library **/

	/*
	 * Method: readActivityLibrary()
	 *
	 * Fills SpectrumModel's peaks from the activity library: one peak a line, tab separated: name,
	 * symbol, mass, abundance, efficiency, energy (keV), keV below and keV above the energy.
	 */
	public void readActivityLibrary() {

		spectrum_mvc.spectrum_model.peak_library.clear();

		try (BufferedReader in = new BufferedReader(new FileReader(activity_file))) {

			String line;
			while ((line = in.readLine()) != null) {

				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] v = line.split("\t", -1);
				try {
					spectrum_mvc.spectrum_model.addPeak(new Peak(v[0], v[1], v[2], Double.parseDouble(v[3]),
							Double.parseDouble(v[4]), Double.parseDouble(v[5]), Double.parseDouble(v[6]), Double.parseDouble(v[7])));
				} catch (RuntimeException e) {
					System.out.println("Activity library, bad line: " + line);
				}
			}

		} catch (IOException e) {

			System.out.println("Activity library " + activity_file + ": " + e.getMessage());
		}
	}

	/*
	 * Method: writeIsotopeActivityFile()
	 *
	 * Writes SpectrumModel's peaks to the activity library.
	 */
	public void writeIsotopeActivityFile() {

		writeFile(activity_file, activity_file, out -> {

			out.println("# Activity library: name, symbol, mass, abundance, efficiency, energy (keV), keV below, keV above; tab separated");
			for (Peak p : spectrum_mvc.spectrum_model.peak_library) {
				out.println(p.isotope_name + "\t" + p.symbol + "\t" + p.mass + "\t" + p.abundance + "\t" + p.efficiency
						+ "\t" + p.energy + "\t" + p.start_channel + "\t" + p.end_channel);
			}
		});
	}

	/** Radon **/

	/*
	 * Method: radonSave()
	 *
	 * Asks for a file and writes a report of the last radon calculation: its inputs and result.
	 */
	public void radonSave() {

		RadonModel r = spectrum_mvc.spectrum_model.getRadonModel();
		if (r == null) {
			spectrum_mvc.dialogs.warningDialog("There is no radon measurement to save.", "Radon");
			return;
		}

		File f = chooseFile(true, "Save Radon Report", ".txt");
		if (f != null) radonSave(f, r);
	}

	protected boolean radonSave(File f, RadonModel r) {

		return writeFile(f, f.getName(), out -> {

			out.println("Radon Measurement Report");
			out.println("Date: " + spectrum_mvc.actions.getTime(ActionControl.SAVE_TIME));
			List<String> lines = new ArrayList<String>();
			spectrum_mvc.actions.print_spectrum_control.addRadonFigures(lines, r);
			for (String line : lines)	out.println(line);
		});
	}

	/** Helpers **/

	/* Writes f through body; when it cannot be written the user is told ("Unable to save shown") and false returned. */
	private boolean writeFile(File f, Object shown, Consumer<PrintWriter> body) {

		try (PrintWriter out = new PrintWriter(new FileWriter(f))) {

			body.accept(out);
			if (out.checkError()) throw new IOException("write failed");

		} catch (IOException e) {

			spectrum_mvc.dialogs.warningDialog("Unable to save " + shown + "\n" + e.getMessage(), "Save Failed");
			return false;
		}

		return true;
	}

	/* A file chooser over the window; a saved name without an extension gets ext. Null on cancel. */
	private File chooseFile(boolean save, String title, String ext) {

		JFileChooser fc = new JFileChooser(last_directory);
		fc.setDialogTitle(title);
		int answer = save ? fc.showSaveDialog(spectrum_mvc.gui) : fc.showOpenDialog(spectrum_mvc.gui);
		if (answer != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) return null;

		last_directory = fc.getCurrentDirectory();
		File f = fc.getSelectedFile();
		if (save && ext != null && !f.getName().contains(".")) f = new File(f.getPath() + ext);
		return f;
	}

	/*
	 * Reads "key=value" lines under the header line; the lines after a DATA line go to data.
	 * Returns null when the file cannot be read or does not start with the header.
	 */
	private HashMap<String, String> readKeys(File f, String header, List<String> data) {

		HashMap<String, String> keys = new HashMap<String, String>();

		try (BufferedReader in = new BufferedReader(new FileReader(f))) {

			String line = in.readLine();
			if (line == null || !line.trim().equals(header)) return null;

			boolean in_data = false;
			while ((line = in.readLine()) != null) {
				if (in_data) {
					if (!line.trim().isEmpty()) data.add(line);
				} else if (line.trim().equals("DATA")) {
					in_data = true;
				} else if (line.startsWith("roi=")) {
					data.add(line);
				} else if (line.indexOf('=') > 0) {
					keys.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}

		} catch (IOException e) {

			return null;
		}

		return keys;
	}

	/* A whole number of the file; 0 when missing or not a number ("null" is written for unset). */
	private static int num(HashMap<String, String> k, String key) {

		return ints(k.get(key), 1)[0];
	}

	private static String text(HashMap<String, String> k, String key) {

		String s = k.get(key);
		return s == null || s.equals("null") ? null : s;
	}

	/* n comma separated whole numbers; each missing or bad one is 0. */
	private static int[] ints(String s, int n) {

		int[] v = new int[n];
		String[] parts = s == null ? new String[0] : s.split(",");
		for (int i = 0; i < n && i < parts.length; i++) {
			try { v[i] = Integer.parseInt(parts[i].trim()); } catch (NumberFormatException e) { v[i] = 0; }
		}
		return v;
	}

	private static double[] doubles(String s, int n) {

		double[] v = new double[n];
		String[] parts = s == null ? new String[0] : s.split(",");
		for (int i = 0; i < n && i < parts.length; i++) {
			try { v[i] = Double.parseDouble(parts[i].trim()); } catch (NumberFormatException e) { v[i] = 0; }
		}
		return v;
	}

	/* "seconds,hundredths" as seconds. */
	private static double liveTime(String s) {

		int[] t = ints(s, 2);
		return t[0] + t[1] / 100.0;
	}

	private static int rgb(Color c) {

		return c == null ? 0 : c.getRGB() & 0xFFFFFF;
	}
}
