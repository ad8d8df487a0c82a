package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files of FileControl: spectra, background, setups, config, usage file, hex load, isotope
 * and activity libraries and the radon report, through windows on simulated instruments and
 * file-view windows.
 */
public class FilesTest {

	String home;

	@TempDir
	File temp;

	@BeforeEach
	void setUp() throws Exception {
		// The usage and config files go to the user's folder: a fresh one for each test.
		home = System.getProperty("user.home");
		System.setProperty("user.home", temp.getPath());
		instruments("UCS30 6101", "UCS30 6102", "UCS30 6103");
	}

	@AfterEach
	void tearDown() throws Exception {
		closeWindows();
		for (Window w : Window.getWindows())	w.dispose();
		System.setProperty("user.home", home);
	}

	/** The window whose title is the file name, after Ctrl+O's load type opened it. */
	SpectrumMVC openFile(SpectrumMVC from, File f) throws Exception {
		onEdt(() -> from.actions.openSpectrum(ActionControl.NEW_SPECTRUM_MVC, f.getPath()));
		onEdt(() -> { });
		String titles = "";
		for (Frame w : Frame.getFrames()) {
			titles += " [" + w.getTitle() + " " + w.isShowing() + "]";
			if (w instanceof MCAGui && w.isShowing() && f.getName().equals(w.getTitle())) {
				opened.add(((MCAGui)w).spectrum_mvc);
				return ((MCAGui)w).spectrum_mvc;
			}
		}
		fail("no window " + f.getName() + titles);
		return null;
	}

	/** A spectrum file written by hand: counts and ROI of each channel, live time in s. */
	File spectrumFile(String name, long[] counts, int roi_start, int roi_end, String live) throws Exception {
		StringBuilder s = new StringBuilder("MCA SPECTRUM\nmode=0\nhigh_voltage=400\ncoarse_gain=2\nfine_gain=100\n");
		s.append("live_time=").append(live).append("\nreal_time=").append(live).append("\nDATA\n");
		for (int c = 0; c < counts.length; c++) {
			s.append(counts[c]).append(' ').append(c >= roi_start && c <= roi_end ? 1 : 0).append('\n');
		}
		File f = new File(temp, name);
		Files.write(f.toPath(), s.toString().getBytes());
		return f;
	}

	long[] ramp(int n, int step) {
		long[] c = new long[n];
		for (int i = 0; i < n; i++)	c[i] = i * step;
		return c;
	}

	/** Issue 8: a saved spectrum opens in a new window with the same counts, ROIs, calibration and times. */
	@Test
	void savedSpectrumOpensTheSameInANewWindow() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		onEdt(() -> {
			mvc.actions.setHighVoltage(800);
			mvc.actions.setCoarseGain(3);
			mvc.actions.setNextROI(100, 120, false);
			mvc.actions.setNextROI(300, 340, false);
			mvc.model.setDoubleCalPoint(1, 100, 100.0);
			mvc.model.setDoubleCalPoint(2, 600, 600.0);
			mvc.actions.calibrateSpectrumDouble();
			mvc.actions.setPresetLiveTime(1);
			mvc.actions.startRun();
		});
		waitFor("end of run", 10000, () -> !mvc.actions.isRunning());
		File f = new File(temp, "run.spu");
		AtomicReference<Boolean> saved = new AtomicReference<Boolean>();
		onEdt(() -> saved.set(mvc.actions.file_control.saveSpectrum(f)));
		assertTrue(saved.get());

		SpectrumMVC view = openFile(mvc, f);
		assertTrue(view.model.getSavedSpectrumState());
		assertArrayEquals(mvc.model.getSpectrum(), view.model.getSpectrum());
		assertEquals(mvc.actions.getROIRange(1), view.actions.getROIRange(1));
		assertEquals(mvc.actions.getROIRange(2), view.actions.getROIRange(2));
		assertEquals(mvc.spectrum_model.channelToEnergy(500), view.spectrum_model.channelToEnergy(500), 1e-9);
		assertEquals(mvc.actions.getElapsedLiveTime(), view.actions.getElapsedLiveTime(), 0.011);
		assertEquals(800, view.actions.getHighVoltage());
		assertEquals(3, view.actions.getCoarseGain());
		// Closing the file window leaves the instrument window running.
		onEdt(() -> view.gui.dispose());
		assertTrue(mvc.actions.mca_control.isConnected());
	}

	/** Issue 8: a file that is not a spectrum is refused with a message, and no window opens. */
	@Test
	void notASpectrumIsRefused() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		File junk = new File(temp, "junk.spu");
		Files.write(junk.toPath(), "channel,counts\n0,12\n".getBytes());
		int windows = MultiDeviceMVC.getWindows().size();
		SwingUtilities.invokeLater(() -> mvc.actions.openSpectrum(ActionControl.NEW_SPECTRUM_MVC, junk.getPath()));
		waitFor("refusal", 5000, () -> showing("Unable to Open") != null);
		onEdt(() -> showing("Unable to Open").dispose());
		assertEquals(windows, MultiDeviceMVC.getWindows().size());
	}

	/** Issue 8: a background is loaded with its live time and strip subtracts it, scaled by live time. */
	@Test
	void backgroundIsSubtractedScaledByLiveTime() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		SpectrumMVC view = openFile(mvc, spectrumFile("main.spu", ramp(64, 10), 5, 9, "20,0"));
		File bg = spectrumFile("bg.spu", ramp(64, 2), 5, 9, "10,0");
		onEdt(() -> view.actions.file_control.openSpectrum(bg, ActionControl.BACKGROUND_LOAD));
		assertTrue(view.model.isBackgroundSpectrumLoaded());
		assertEquals(10.0, view.model.getBGLiveTime(), 1e-9);
		onEdt(() -> view.actions.stripSpectrum());
		long[] s = view.model.getSpectrum();
		for (int c = 0; c < 64; c++)	assertEquals(10 * c - 2 * c * 2, s[2 * c], "channel " + c);
	}

	/** Strip Isotope refuses ROIs 1 that start together but end apart, and leaves the spectrum. */
	@Test
	void stripIsotopeRefusesROIsThatEndApart() throws Exception {
		SpectrumMVC view = openFile(open("UCS30 6101"), spectrumFile("main.spu", ramp(64, 10), 5, 9, "20,0"));
		onEdt(() -> view.actions.file_control.openSpectrum(spectrumFile("bg.spu", ramp(64, 2), 5, 12, "10,0"), ActionControl.BACKGROUND_LOAD));
		long[] before = view.model.getSpectrum().clone();
		SwingUtilities.invokeLater(() -> view.actions.stripIsotope());
		onEdt(waitDialog("Invalid ROI")::dispose);
		onEdt(() -> { });
		assertArrayEquals(before, view.model.getSpectrum());
	}

	/** Issue 8: smoothing draws each count as the truncated mean of it and its neighbours. */
	@Test
	void smoothingDrawsTheThreePointAverage() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		long[] c = new long[64];
		for (int i = 0; i < 64; i++)	c[i] = (i % 3) * 10 + i;
		SpectrumMVC view = openFile(mvc, spectrumFile("raw.spu", c, 5, 9, "10,0"));
		onEdt(() -> view.actions.threePointSmooth());
		long[] shown = view.gui.mca_panel.spectrum_data;
		for (int i = 1; i < 63; i++)	assertEquals((c[i - 1] + c[i] + c[i + 1]) / 3, shown[2 * i], "channel " + i);
		assertEquals(1, shown[2 * 5 + 1]);
	}

	/** Issue 22: a file window's efficiency uses the live time saved in the file. */
	@Test
	void fileWindowEfficiencyUsesTheSavedLiveTime() throws Exception {
		SpectrumMVC view = openFile(open("UCS30 6101"), spectrumFile("eff.spu", ramp(64, 10), 5, 9, "20,0"));
		double[] e = new double[1];
		onEdt(() -> e[0] = view.actions.isotope_activity.calculateEfficiency(0.5, 2.0, 1));
		assertEquals((50 + 60 + 70 + 80 + 90) / (2.0 * 0.5 * 37000 * 20.0), e[0], 1e-12);
	}

	/** Issue 8: a saved setup reopened on a fresh instrument restores its settings and ROIs. */
	@Test
	void setupRestoresSettingsOnAnotherInstrument() throws Exception {
		SpectrumMVC a = open("UCS30 6101");
		File f = new File(temp, "s.set");
		onEdt(() -> {
			a.actions.clearAllROI();
			a.actions.setHighVoltage(900);
			a.actions.setCoarseGain(4);
			a.actions.setFineGain(250);
			a.actions.setPresetLiveTime(30);
			a.actions.setNextROI(50, 60, false);
			a.actions.setNextROI(200, 230, false);
			assertTrue(a.actions.file_control.saveSetup(f));
		});
		SpectrumMVC b = open("UCS30 6102");
		onEdt(() -> {
			b.actions.clearAllROI();
			assertTrue(b.actions.file_control.applySetup(f));
		});
		assertEquals(900, b.actions.getHighVoltage());
		assertEquals(4, b.actions.getCoarseGain());
		assertEquals(250, b.actions.getFineGain());
		assertEquals(30, b.actions.getPresetLiveTime());
		assertEquals(new java.awt.Point(50, 60), b.actions.getROIRange(1));
		assertEquals(new java.awt.Point(200, 230), b.actions.getROIRange(2));
	}

	/** Issue 3: the config file written on exit is what loadConfigFile restores; the hex load ran. */
	@Test
	void configFileRestoresSettingsAndHexWasLoaded() throws Exception {
		// Only this test opens 6103, which starts out of RAM (IRAM? 0).
		SpectrumMVC mvc = open("UCS30 6103");
		assertEquals(1, mvc.actions.mca_control.inRam(), "hex file loaded and jumped to");
		onEdt(() -> {
			mvc.actions.setHighVoltage(700);
			mvc.actions.setPresetLiveTime(5);
			mvc.actions.file_control.writeConfigFile();
			mvc.actions.setHighVoltage(100);
			mvc.actions.setPresetLiveTime(0);
			assertTrue(mvc.actions.file_control.loadConfigFile());
		});
		assertEquals(700, mvc.actions.getHighVoltage());
		assertEquals(5, mvc.actions.getPresetLiveTime());
		assertTrue(new File(temp, ".galnevia/UCS30_6103.cfg").exists());
	}

	/** Issue 3: an open instrument is marked in the device list; closing it or a dead process frees it. */
	@Test
	void usageFileMarksOpenInstruments() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		assertTrue(mvc.actions.isDeviceAlreadyOpen("UCS30 6101"));
		assertTrue(List.of(mvc.actions.getAllDevices()).contains("*UCS30 6101"));
		assertFalse(mvc.actions.isDeviceAlreadyOpen("UCS30 6102"));

		Process p = new ProcessBuilder("true").start();
		p.waitFor();
		File usage = new File(temp, ".galnevia/devices_in_use.txt");
		Files.write(usage.toPath(), ("UCS30 6102\t" + p.pid() + "\n").getBytes(), java.nio.file.StandardOpenOption.APPEND);
		assertFalse(mvc.actions.isDeviceAlreadyOpen("UCS30 6102"), "entry of a dead process");

		onEdt(() -> mvc.actions.closeDevice());
		assertFalse(mvc.actions.isDeviceAlreadyOpen("UCS30 6101"));
		mvc.actions.file_control.addInstrumentToUsageFile("UCS30 6101");
		mvc.actions.removeAllInstancesOfDevice("*UCS30 6101");
		assertEquals(0, mvc.actions.file_control.getDevicesInUse().length);
	}

	/** Issue 9: an isotope added to the library is saved and read back with its peaks. */
	@Test
	void isotopeLibrarySavesAndReloads() throws Exception {
		SpectrumMVC view = openFile(open("UCS30 6101"), spectrumFile("v.spu", ramp(64, 1), 1, 2, "10,0"));
		File itm = new File(temp, "isotopes.itm");
		Files.copy(new File("lib/isotopes.itm").toPath(), itm.toPath());
		onEdt(() -> {
			view.actions.openIsotopeLibrary(itm);
			IsotopeData iso = new IsotopeData("Xx-100");
			iso.addPeak(100.5, "40%");
			iso.addPeak(250.0, "");
			view.actions.addIsotope(iso);
			view.actions.deleteIsotope(0);
			view.actions.saveIsotopeLibrary();
			view.model.setIsotopeLibrary(null);
			view.actions.openIsotopeLibrary(itm);
		});
		IsotopeData[] lib = view.model.getIsotopeLibrary();
		assertNotEquals("Am-241", lib[0].getName());
		IsotopeData co = lib[2];
		assertEquals("Co-60", co.getName());
		assertEquals(1332.49, co.getEnergyOfPeak(1), 1e-9);
		IsotopeData xx = lib[lib.length - 1];
		assertEquals("Xx-100", xx.getName());
		assertEquals(2, xx.getNumberOfPeaks());
		assertEquals(250.0, xx.getEnergyOfPeak(1), 1e-9);
		assertEquals("40%", xx.getAbundanceOfPeak(0));
		assertEquals("", xx.getAbundanceOfPeak(1));
	}

	/** Issue 10: the activity library holds the measurement peaks across a write and a read. */
	@Test
	void activityLibraryWritesAndReads() throws Exception {
		SpectrumMVC view = openFile(open("UCS30 6101"), spectrumFile("v.spu", ramp(64, 1), 1, 2, "10,0"));
		view.actions.file_control.activity_file = new File(temp, "activity.txt");
		onEdt(() -> {
			view.spectrum_model.addPeak(new Peak("Cs", "Cs", "137", 0.851, 0.012, 662.0, 22, 28));
			view.actions.file_control.writeIsotopeActivityFile();
			view.actions.file_control.readActivityLibrary();
		});
		Peak[] peaks = view.spectrum_model.getPeaks();
		assertEquals(1, peaks.length);
		assertEquals("Cs-137:  Peak 662.0", peaks[0].getHumanName());
		assertEquals(0.851, peaks[0].abundance, 1e-12);
		assertEquals(0.012, peaks[0].efficiency, 1e-12);
		assertEquals(640.0, peaks[0].getStartEnergy(), 1e-9);
		assertEquals(690.0, peaks[0].getEndEnergy(), 1e-9);
	}

	/** Issue 14: the radon report holds the inputs and the result calculateRadon gives. */
	@Test
	void radonReportHoldsInputsAndResult() throws Exception {
		SpectrumMVC mvc = open("UCS30 6101");
		RadonModel r = new RadonModel();
		r.net_cpm = 120;
		r.exposure_time = 48 * 60;
		r.detector_efficiency = 0.2;
		r.cannister_calibration_factor = 0.05;
		r.time_until_count = 6 * 60;
		File f = new File(temp, "radon.txt");
		assertTrue(mvc.actions.file_control.radonSave(f, r));
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.contains("Exposure Time (hours): 48.0"), text);
		assertTrue(text.contains("Net Counts per Minute: 120.0"), text);
		// 120 / (2880 * 0.2 * 0.05 * e^(-0.693 * 1800 / 5501)) = 5.2272
		assertTrue(text.contains("Radon (pCi/L): 5.227"), text);
	}
}
