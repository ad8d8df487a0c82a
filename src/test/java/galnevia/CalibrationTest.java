/*
 * Builds manual energy calibrations in one shared window on unit 4610, filling the unit and energy
 * dialogs the way a click on the spectrum would. Each calibrating test runs calibrate first, which
 * starts a new calibration of 2 or 3 points, sets the units to keV and enters each point. energyAt
 * then reads the energy label for a channel, so the tests can check the calibration as it is
 * shown.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Manual 2- and 3-point energy calibration through Ctrl+2 / Ctrl+3's handler, the units dialog and
 * EnergyCalDialog, as a click on the spectrum fills them; then calibration off, on and clear.
 */
public class CalibrationTest {
	static SpectrumMVC mvc;

	@BeforeAll
	static void openWindow() throws Exception {
		instruments("UCS30 4610 iram=1");
		// user.home is changed before the window opens, so anything written under the home folder
		// goes to a fresh temporary folder.
		System.setProperty("user.home", Files.createTempDirectory("calibration-home").toString());
		mvc = openOnEdt("UCS30 4610");
	}

	@Test
	void twoPointCalibrationShowsKeV() throws Exception {
		// Two points give a line: (1173-662)/(801-452) = 511/349, about 1.464 keV per channel.
		calibrate(new int[] { 452, 801 }, new String[] { "662", "1173" });
		assertEquals(662.0, mvc.spectrum_model.channelToEnergy(452), 0.01);
		assertEquals(1173.0, mvc.spectrum_model.channelToEnergy(801), 0.01);
		assertEquals("Energy: 662.00 keV", energyAt(452));
	}

	@Test
	void threePointCalibration() throws Exception {
		// The three-point checks use a tolerance of 0.5, against 0.01 in the two-point test.
		calibrate(new int[] { 452, 801, 909 }, new String[] { "662", "1173", "1332" });
		assertEquals(662.0, mvc.spectrum_model.channelToEnergy(452), 0.5);
		assertEquals(1332.0, mvc.spectrum_model.channelToEnergy(909), 0.5);
		assertEquals("Energy: 1173.00 keV", energyAt(801));
	}

	@Test
	void nonNumberEnergyIsRefused() throws Exception {
		onEdt(() -> mvc.actions.newCalibration(2));
		// Clicking set with units keV leads to the energy dialog for the points.
		onEdt(() -> { mvc.dialogs.full_energy.unit_field.setText("keV"); mvc.dialogs.full_energy.set.doClick(); });
		EnergyCalDialog d = mvc.dialogs.energy;
		onEdt(() -> { mvc.dialogs.setEnergyCalChannel(452); d.energy_field.setText("abc"); });
		// Set is disabled while the energy text is not a number.
		assertFalse(d.set.isEnabled());
		// setCalibrationChannel is called directly, past the disabled button, to show that it also
		// refuses the point.
		onEdt(d::setCalibrationChannel);
		assertTrue(d.energy_calibration_dialog.isShowing(), "the point is not taken");
		// So is a channel past the last one, with a good energy.
		onEdt(() -> { d.energy_field.setText("662"); d.channel_field.setText("" + mvc.model.getCurrentConversionGain()); });
		onEdt(d::setCalibrationChannel);
		assertTrue(d.energy_calibration_dialog.isShowing(), "the channel is not taken");
		// Refusing the point leaves the same dialog in place.
		assertSame(d, mvc.dialogs.energy);
		onEdt(() -> d.energy_calibration_dialog.dispose());
	}

	@Test
	void calibrationOffOnAndClear() throws Exception {
		calibrate(new int[] { 452, 801 }, new String[] { "662", "1173" });
		onEdt(() -> mvc.actions.toggleCalibration(false));
		// With calibration off, the energy label is empty.
		assertEquals("", energyAt(452), "channels only");
		assertFalse(mvc.spectrum_model.isShowingCalibration());
		onEdt(() -> mvc.actions.toggleCalibration(true));
		assertEquals("Energy: 662.00 keV", energyAt(452));
		onEdt(() -> mvc.actions.clearCalibration());
		// Clearing returns the calibration state to 0, and the label empties again.
		assertEquals(0, mvc.spectrum_model.getCalibrationState());
		assertEquals("", energyAt(452));
	}

	/** Ctrl+2/Ctrl+3's handler, units keV, then one channel click and energy a point. */
	private void calibrate(int[] channels, String[] energies) throws Exception {
		// The number of channels chooses a 2- or 3-point calibration.
		onEdt(() -> mvc.actions.newCalibration(channels.length));
		onEdt(() -> { mvc.dialogs.full_energy.unit_field.setText("keV"); mvc.dialogs.full_energy.set.doClick(); });
		for (int i = 0; i < channels.length; i++) {
			final int c = channels[i];
			final String e = energies[i];
			onEdt(() -> {
				// Both the selected channel and the dialog's channel are set, as a click on the
				// spectrum sets them.
				mvc.actions.setSelectedChannel(c);
				mvc.dialogs.setEnergyCalChannel(c);
				mvc.dialogs.energy.energy_field.setText(e);
				assertTrue(mvc.dialogs.energy.set.isEnabled());
				mvc.dialogs.energy.set.doClick();
			});
		}
		assertNotEquals(0, mvc.spectrum_model.getCalibrationState());
		assertTrue(mvc.spectrum_model.isShowingCalibration());
	}

	private String energyAt(int channel) throws Exception {
		// A one-element array lets the lambda on the event thread hand back the label text.
		String[] text = new String[1];
		onEdt(() -> {
			mvc.actions.setSelectedChannel(channel);
			// postChannelInfo refreshes the bottom info panel for the selected channel before it
			// is read.
			mvc.actions.postChannelInfo();
			text[0] = mvc.gui.bottom_info.energy.getText();
		});
		return text[0];
	}
}
