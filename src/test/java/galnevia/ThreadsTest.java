package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The threads of ThreadControl: acquisition, automatic Cs-137 calibration, temperature
 * calibration runs, multiple runs and the watch for a lost device, through the windows the
 * program opens on a simulated instrument.
 */
public class ThreadsTest {

	@TempDir
	File temp_dir;

	@AfterEach
	void close() throws Exception {
		for (SpectrumMVC mvc : opened) {
			mvc.actions.stopMultiRun();
			mvc.actions.stopTempCalibrate();
			mvc.actions.stopAutoCalibrate();
		}
		closeWindows();
	}

	static boolean hasLabel(Container c, String text) {
		for (JLabel l : find(c, JLabel.class))	if (text.equals(l.getText()))	return true;
		return false;
	}

	/** Issue 3: a run refreshes the window while it acquires and ends by itself at the preset. */
	@Test
	void runRefreshesWindowAndEndsAtPresetLiveTime() throws Exception {
		instruments("UCS30 5101 iram=1");
		SpectrumMVC mvc = open("UCS30 5101");
		onEdt(() -> { mvc.actions.erase(); mvc.actions.setPresetLiveTime(2); });
		onEdt(() -> mvc.actions.startRun());
		assertTrue(mvc.actions.isRunning());
		assertTrue(mvc.actions.isAcquiring());
		assertNotNull(mvc.spectrum_model.getStartTime());
		waitFor("end of run", 10000, () -> !mvc.actions.isRunning());
		onEdt(() -> { });
		assertFalse(mvc.actions.isAcquiring());
		assertEquals(2.0, mvc.actions.getElapsedLiveTime(), 0.3);
		long sum = 0;
		long[] spectrum = mvc.model.getSpectrum();
		for (int i = 0; i < spectrum.length; i += 2)	sum += spectrum[i];
		assertTrue(sum > 100, "counts " + sum);

		// F1's stopRun ends a run without a preset at once.
		onEdt(() -> { mvc.actions.setPresetLiveTime(0); mvc.actions.startRun(); });
		assertTrue(mvc.actions.isRunning());
		onEdt(() -> mvc.actions.stopRun());
		assertFalse(mvc.actions.isRunning());
		assertFalse(mvc.actions.isAcquiring());
	}

	/** Issue 6: the automatic calibration steps through its dialog and puts 662 keV at the peak. */
	@Test
	void autoCalibrationPuts662keVAtTheCs137Peak() throws Exception {
		instruments("UCS30 5201 iram=1 source=cs137");
		SpectrumMVC mvc = open("UCS30 5201");
		mvc.actions.thread_control.auto_cal_counts = 300;
		onEdt(() -> mvc.actions.autoCalibrate());
		JDialog d = waitDialog("Automatic Calibration");
		assertTrue(mvc.actions.isAutoCalibrateRunning());
		waitFor("calibration", 60000, () -> !mvc.actions.isAutoCalibrateRunning());
		onEdt(() -> { });
		assertFalse(mvc.actions.isRunning());
		int peak = mvc.actions.getCS137Peak();
		assertTrue(peak > 0);
		assertNotEquals(0, mvc.spectrum_model.getCalibrationState());
		assertEquals(662.0, mvc.spectrum_model.channelToEnergy(peak), 1.0);
		// The peak is the fullest channel above the X-ray region: the simulated 662 keV line.
		long[] spectrum = mvc.model.getSpectrum();
		int fullest = spectrum.length / 20;
		for (int c = fullest; c < spectrum.length / 2; c++)	if (spectrum[2*c] > spectrum[2*fullest])	fullest = c;
		assertEquals(peak, fullest, 10);
		assertEquals("Close", button(d.getContentPane(), "Close").getText());
		onEdt(() -> button(d.getContentPane(), "Close").doClick());
		assertFalse(d.isShowing());
	}

	/** Issue 13: the temperature calibration counts its runs in the dialog; Stop ends it. */
	@Test
	void temperatureCalibrationCountsRunsUntilStopped() throws Exception {
		instruments("UCS30 5301 iram=1 temp=25");
		SpectrumMVC mvc = open("UCS30 5301");
		mvc.actions.thread_control.temp_cal_run_time = 1;
		onEdt(() -> mvc.actions.tempCalibrate());
		JDialog d = waitDialog("Temperature Calibration");
		waitFor("two runs", 20000, () -> hasLabel(d.getContentPane(), "Runs completed: 2"));
		assertTrue(hasLabel(d.getContentPane(), "Temperature: 25.0 C"));
		onEdt(() -> button(d.getContentPane(), "Stop").doClick());
		assertFalse(d.isShowing());
		assertFalse(mvc.actions.isRunning());
		Thread.sleep(1500);
		assertFalse(mvc.actions.isRunning(), "no run after Stop");
	}

	/** Issue 15: three runs each saved to their own file; the dialog counts and closes. */
	@Test
	void multipleRunsSaveOneFileEach() throws Exception {
		instruments("UCS30 5401 iram=1");
		SpectrumMVC mvc = open("UCS30 5401");
		onEdt(() -> mvc.actions.launchMultiRun(1, TimeToolBarAdd.LIVE_TIME, 1, 3, "run", temp_dir.getPath(), 0));
		JDialog d = waitDialog("Multiple Runs");
		waitFor("run 2", 10000, () -> hasLabel(d.getContentPane(), "Run 2 of 3"));
		waitFor("end of series", 20000, () -> !d.isShowing());
		String ext = "." + ThreadControl.MULTI_RUN_TYPES[0];
		for (int i = 1; i <= 3; i++) {
			// each file holds its own 1 s of live time and counts
			String text = Files.readString(new File(temp_dir, "run" + i + ext).toPath());
			assertTrue(text.contains("\nlive_time=1,"), "run" + i + ext);
			assertTrue(text.matches("(?s).*\n[1-9][0-9]* [0-9]+\n.*"), "no counts in run" + i + ext);
		}
		assertFalse(mvc.actions.isRunning());
	}

	/** Issue 15: stopping during run 2 keeps the file of run 1 only. */
	@Test
	void stoppingMultipleRunsKeepsTheFilesSoFar() throws Exception {
		instruments("UCS30 5501 iram=1");
		SpectrumMVC mvc = open("UCS30 5501");
		onEdt(() -> mvc.actions.launchMultiRun(3, TimeToolBarAdd.LIVE_TIME, 0, 3, "run", temp_dir.getPath(), 0));
		JDialog d = waitDialog("Multiple Runs");
		waitFor("run 2", 10000, () -> hasLabel(d.getContentPane(), "Run 2 of 3"));
		onEdt(() -> button(d.getContentPane(), "Stop").doClick());
		assertFalse(d.isShowing());
		Thread.sleep(500);
		assertFalse(mvc.actions.isRunning());
		String[] files = temp_dir.list();
		assertEquals(1, files.length, String.join(",", files));
		assertTrue(files[0].startsWith("run1."));
	}

	/** Issue 15: the setup dialog refuses a missing folder and run count, and starts nothing. */
	@Test
	void setupDialogRefusesMissingFolderAndRunCount() throws Exception {
		instruments("UCS30 5601 iram=1");
		SpectrumMVC mvc = open("UCS30 5601");
		SwingUtilities.invokeLater(() -> mvc.dialogs.multiRunSetupDialog());
		JDialog d = waitDialog("Multiple Runs Setup");
		List<JTextField> fields = find(d.getContentPane(), JTextField.class);
		onEdt(() -> {
			fields.get(0).setText("5");
			button(d.getContentPane(), "Ok").doClick();
		});
		assertTrue(d.isShowing());
		assertNull(showing("Multiple Runs"));
		assertFalse(mvc.actions.isRunning());
		onEdt(() -> button(d.getContentPane(), "Cancel").doClick());
		assertFalse(d.isShowing());
	}

	/** Issue 3: after a device loss the new-device watch reconnects when the unit returns. */
	@Test
	void lostDeviceReconnectsWhenItReturns() throws Exception {
		instruments("UCS30 5701 iram=1");
		SpectrumMVC mvc = open("UCS30 5701");
		instruments();
		onEdt(() -> { mvc.actions.postLaunchDeviceLoss(); mvc.actions.launchNewDeviceMonitor(); });
		Thread.sleep(1500);
		assertFalse(mvc.actions.mca_control.isConnected());
		instruments("UCS30 5701 iram=1");
		waitFor("reconnect", 10000, () -> mvc.actions.mca_control.isConnected());
		onEdt(() -> { });
		assertTrue(mvc.gui.getTitle().startsWith("UCS30 - SN: 5701"), mvc.gui.getTitle());
	}
}
