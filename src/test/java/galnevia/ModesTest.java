/*
 * Switches a window on a simulated UCS30 between PHA, MCS and Mossbauer modes through the mode
 * menu items and checks the toolbar add-ins, title and menus that follow each mode. The MCS and
 * Mossbauer tests run the instrument, which sweeps channel by channel at the dwell time chosen in
 * the add-in, and check the filled channels, the time shown for a channel and the count of passes.
 * Each test leaves the run stopped, waiting up to 5 s for it to end. Mode names are matched to
 * menu items by index through MODE_NAMES.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MCS and Mossbauer modes, switched through the Mode menu of a window on a
 * simulated UCS30 and run against its channel-by-channel sweep.
 */
public class ModesTest {
	static SpectrumMVC mvc;
	/**
	 * The supplemental toolbar whose add-ins (time, MCS, Mossbauer) are shown or hidden by the
	 * mode.
	 */
	static SupplementalToolBar bar;

	@BeforeAll
	static void openWindow() throws Exception {
		instruments("UCS30 1201 iram=1");
		mvc = openOnEdt("UCS30 1201");
		bar = mvc.gui.complex_bar.sup_tool;
	}

	@AfterEach
	void stop() throws Exception {
		onEdt(() -> { if (mvc.actions.isRunning())	mvc.actions.stopRun(); });
		waitFor("end of run", 5000, () -> !mvc.actions.isRunning());
	}

	static void mode(String name) throws Exception {
		// MODE_NAMES and mode_items share indexes; a name not in the list clicks nothing.
		for (int i = 0; i < MCAXMenu.MODE_NAMES.length; i++) {
			final int n = i;
			if (MCAXMenu.MODE_NAMES[i].equals(name))	onEdt(() -> mvc.gui.menu.mode_items[n].doClick());
		}
	}

	/** Erases and runs; the refresh thread shows the data. */
	static void run() throws Exception {
		// Erase first so the channels hold only this run's counts.
		onEdt(() -> { mvc.actions.erase(); mvc.actions.startRun(); });
		assertTrue(mvc.actions.isRunning());
	}

	@Test
	void mcsInternalShowsItsAddInAndTitle() throws Exception {
		mode("MCS Internal");
		assertTrue(bar.mcs.isVisible());
		assertFalse(bar.time.isVisible());
		assertTrue(mvc.gui.getTitle().contains("MCS Internal"), mvc.gui.getTitle());
	}

	@Test
	void mcsRunFillsTheChannelsAtTheChosenDwell() throws Exception {
		mode("MCS Internal");
		// The combo box's 50 ms choice is stored as dwell setting 5; the run reports it as 50000
		// µs.
		onEdt(() -> bar.mcs.dwell_time_combo.setSelectedItem("50 ms"));
		assertEquals(5, mvc.actions.getDwellTime());
		run();
		assertEquals(50000.0, mvc.spectrum_model.getDwellTimeInUSec(), 1e-9);
		// About one second of sweeping before the stop.
		Thread.sleep(1000);
		onEdt(() -> mvc.actions.stopRun());
		long[] data = mvc.actions.mca_control.readChannels(0, 255);
		int last = -1;
		for (int c = 0; c < 256; c++)	if (data[2*c] > 0)	last = c;
		// 1 s at 50 ms a channel: about 20 channels, each filled
		assertTrue(last >= 12 && last <= 35, "last channel " + last);
		// Every channel below the last filled one must hold counts, so the sweep skipped none.
		for (int c = 0; c < last; c++)	assertTrue(data[2*c] > 0, "channel " + c + " empty");
		// Issue 21: the bottom panel gives a channel's time at the dwell, and so does the saved file.
		onEdt(() -> mvc.actions.setSelectedChannel(50));
		// Channel 50 at 50 ms a channel gives 50 × 0.05 s = 2.50 s.
		assertEquals("Time: 2.50 s", mvc.gui.bottom_info.energy.getText());
		File f = File.createTempFile("mcs", ".spu");
		// The spectrum is saved and reopened in a new window, whose title is the file's name, to
		// check that the dwell time is read back from the file.
		onEdt(() -> { mvc.actions.file_control.saveSpectrum(f); mvc.actions.openSpectrum(ActionControl.NEW_SPECTRUM_MVC, f.getPath()); });
		// Waits until the new window has been built.
		onEdt(() -> { });
		SpectrumMVC view = MultiDeviceMVC.getWindows().stream().filter(g -> f.getName().equals(g.getTitle())).findFirst().get().spectrum_mvc;
		onEdt(() -> view.actions.setSelectedChannel(50));
		assertEquals("Time: 2.50 s", view.gui.bottom_info.energy.getText());
		// Closes the extra window so it does not outlive the test.
		onEdt(() -> view.gui.dispose());
	}

	@Test
	void mossbauerStopsAfterThePresetPasses() throws Exception {
		mode("Mossbauer Internal");
		assertTrue(bar.moss.isVisible());
		onEdt(() -> {
			mvc.actions.setConversionGain(256);
			bar.moss.dwell_time_combo.setSelectedItem("10 ms");
			// postActionEvent fires the text field's action, as pressing Enter would, so the
			// preset of 3 is taken.
			bar.moss.preset_passes.setText("3");
			bar.moss.preset_passes.postActionEvent();
		});
		run();
		// 3 passes of 256 channels at 10 ms: 7.7 s
		waitFor("end of the passes", 20000, () -> !mvc.actions.isRunning());
		assertEquals(3, mvc.actions.getElapsedPasses());
		// Gives the refresh thread time to show the final pass count.
		Thread.sleep(500);
		assertEquals("3", bar.moss.passes_value.getText());
	}

	@Test
	void backToPHAShowsTimeAndROIs() throws Exception {
		mode("Mossbauer Internal");
		assertFalse(mvc.gui.menu.roi_menu.isEnabled());
		mode("PHA Pre-Amp");
		assertTrue(bar.time.isVisible());
		assertFalse(bar.moss.isVisible() || bar.mcs.isVisible());
		assertTrue(mvc.gui.menu.roi_menu.isEnabled());
		assertTrue(mvc.gui.getTitle().contains("PHA"), mvc.gui.getTitle());
	}

	@Test
	void modeSwitchIsRefusedDuringAnMCSRun() throws Exception {
		mode("MCS Internal");
		run();
		// The click opens a modal warning, so it is posted and this thread waits for the warning.
		SwingUtilities.invokeLater(() -> mvc.gui.menu.mode_items[5].doClick());
		JDialog d = waitDialog("Device is Acquiring Data!");
		onEdt(() -> d.dispose());
		onEdt(() -> { });
		// Mode 1, MCS Internal, stays set and the run continues.
		assertEquals(1, mvc.model.getDeviceMode());
		assertTrue(mvc.gui.menu.mode_items[3].isSelected(), "the menu did not go back to MCS Internal");
		assertTrue(bar.mcs.isVisible());
		assertTrue(mvc.actions.isRunning());
		// Closes any dialog left up by the refused switch.
		closeDialogs();
	}
}
