/*
 * Drives the voltage, gain, Mossbauer and temperature toolbar add-ins and the voltage, ROI output,
 * preset, dwell and temperature dialogs of one window. The window is opened once for the class,
 * and every test shares the static mvc and bar, so a test that sets a preset sets it back to 0 at
 * its end. Dialogs are opened with invokeLater, then found by title with waitDialog, and their
 * fields are filled and Ok is clicked inside onEdt. After each test, closeDialogs removes whatever
 * dialog is still up.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The toolbar add-ins (voltage, gains, Mossbauer, temperature) and the preset, dwell and
 * temperature dialogs, driven through the window's own controls against a simulated UCS30 that
 * reports a temperature. Every value is read back from the instrument.
 */
public class AddinsTest {
	static SpectrumMVC mvc;
	static SupplementalToolBar bar;

	@BeforeAll
	static void openWindow() throws Exception {
		// Unit 1001 reports a temperature for the window under test; 1002 has no reading and is
		// used only by the last test.
		instruments("UCS30 1001 temp=25", "UCS30 1002");
		mvc = openOnEdt("UCS30 1001");
		// The supplemental toolbar holds the add-ins the tests reach: volts, gains, time, mcs,
		// moss and temp.
		bar = mvc.gui.complex_bar.sup_tool;
	}

	@AfterEach
	void close() throws Exception {
		// Closing dialogs here means a dialog left open by a failed assertion does not carry over
		// into the next test.
		closeDialogs();
	}

	@Test
	void highVoltageValueAndSwitchReachInstrument() throws Exception {
		onEdt(() -> {
			// postActionEvent fires the field's listener as Enter would, which runs textInput and
			// then setHighVoltage.
			bar.volts.volt_value.setText("900");
			bar.volts.volt_value.postActionEvent();
			// The switch is clicked only if it is off, so it ends up on whatever state earlier
			// tests left it in.
			if (!bar.volts.volt_on.isSelected())	bar.volts.volt_on.doClick();
		});
		assertEquals(900, mvc.actions.getHighVoltage());
		assertTrue(mvc.actions.isVoltageOn());
		// A second click turns the switch off through toggleHighVoltage(false).
		onEdt(() -> bar.volts.volt_on.doClick());
		assertFalse(mvc.actions.isVoltageOn());
	}

	@Test
	void nonNumericVoltageIsNotApplied() throws Exception {
		// Seeding 500 through actions also sets the add-in's current_voltage, which textInput puts
		// back on bad text.
		onEdt(() -> mvc.actions.setHighVoltage(500));
		onEdt(() -> {
			bar.volts.volt_value.setText("abc");
			bar.volts.volt_value.postActionEvent();
		});
		assertEquals(500, mvc.actions.getHighVoltage());
		// The field shows 500 again, because textInput restored current_voltage instead of keeping
		// "abc".
		assertEquals("500", bar.volts.volt_value.getText());
	}

	/** Issue 21: a voltage that is not a number or a fine gain out of range keeps the F3 dialog open and sends nothing. */
	@Test
	void voltageDialogSendsNothingWhileAFieldIsWrong() throws Exception {
		onEdt(() -> mvc.actions.setHighVoltage(500));
		// Fine gain and LLDR are captured before the refused Ok, so the test can check that
		// neither was sent.
		int fine = mvc.actions.getFineGain(), lldr = mvc.actions.getLLDR();
		SwingUtilities.invokeLater(() -> mvc.dialogs.voltageSettingsDialog());
		JDialog d = waitDialog("Voltage Settings");
		List<JTextField> f = find(d, JTextField.class);
		// Field 0 is the voltage and field 1 the fine gain; both are wrong here.
		onEdt(() -> { f.get(0).setText("abc"); f.get(1).setText("0"); button(d, "Ok").doClick(); });
		assertTrue(d.isShowing());
		assertEquals(500, mvc.actions.getHighVoltage());
		assertEquals(fine, mvc.actions.getFineGain());
		assertEquals(lldr, mvc.actions.getLLDR());
		// With both fields valid, the same Ok closes the dialog and the voltage reaches the
		// instrument.
		onEdt(() -> { f.get(0).setText("600"); f.get(1).setText("1.50"); button(d, "Ok").doClick(); });
		assertFalse(d.isShowing());
		assertEquals(600, mvc.actions.getHighVoltage());
	}

	/** Settings > ROI Output..., as the menu opens it. */
	static JDialog roiOutputDialog() throws Exception {
		SwingUtilities.invokeLater(() -> mvc.gui.menu.roi_output.doClick());
		return waitDialog("ROI Output");
	}

	/** Issue 20: the ROI output pulse is read from the instrument, set, and read back. */
	@Test
	void roiOutputSetsAmplitudeAndWidth() throws Exception {
		JDialog d = roiOutputDialog();
		List<JTextField> f = find(d, JTextField.class);
		onEdt(() -> { f.get(0).setText("2.5"); f.get(1).setText("40"); button(d, "Ok").doClick(); });
		assertFalse(d.isShowing());
		List<JTextField> g = find(roiOutputDialog(), JTextField.class);
		// The amplitude is parsed from text and checked to within 0.04, not for exact equality.
		assertEquals(2.5, Double.parseDouble(g.get(0).getText()), 0.04);
		assertEquals("40", g.get(1).getText());
	}

	/** Issue 20: a field that is not a number is refused and nothing is sent. */
	@Test
	void roiOutputRefusesNonNumericInput() throws Exception {
		// These values are read before the dialog opens, to show that the refused Ok sends neither
		// field.
		int amplitude = mvc.actions.getROIAmp(), width = mvc.actions.getROIWidth();
		JDialog d = roiOutputDialog();
		List<JTextField> f = find(d, JTextField.class);
		onEdt(() -> { f.get(0).setText("abc"); button(d, "Ok").doClick(); });
		assertTrue(d.isShowing());
		assertTrue(find(d, JLabel.class).stream().anyMatch(l -> l.getText().contains("must be a number")));
		// An empty width is refused as well, even when the amplitude is a valid number.
		onEdt(() -> { f.get(0).setText("2"); f.get(1).setText(""); button(d, "Ok").doClick(); });
		assertTrue(d.isShowing());
		assertEquals(amplitude, mvc.actions.getROIAmp());
		assertEquals(width, mvc.actions.getROIWidth());
	}

	@Test
	void coarseAndFineGainReachInstrument() throws Exception {
		onEdt(() -> {
			bar.gains.coarse_combo.setSelectedItem("8");
			bar.gains.fine_value.setText("1.75");
			bar.gains.fine_value.postActionEvent();
		});
		// Choosing "8" sets coarse gain 3, since 8 is 2^3.
		assertEquals(3, mvc.actions.getCoarseGain());
		assertEquals(129, mvc.actions.getFineGain());	// (1.75 - 0.99) / 0.005859375
		// The field shows the value read back as two decimals.
		assertEquals("1.75", bar.gains.fine_value.getText());
		onEdt(() -> {
			// Text that is not a number changes nothing, so fine gain stays at 129.
			bar.gains.fine_value.setText("x");
			bar.gains.fine_value.postActionEvent();
		});
		assertEquals(129, mvc.actions.getFineGain());
	}

	@Test
	void restoreDefaultsShowsOnToolbar() throws Exception {
		onEdt(() -> {
			mvc.actions.setCoarseGain(4);
			mvc.actions.setHighVoltage(700);
			mvc.actions.toggleHighVoltage(true);
			// After the defaults are restored, the toolbar shows coarse "1", fine "1.00", voltage
			// "0" and the switch off.
			mvc.actions.restoreFactoryDefaults();
		});
		assertEquals("1", bar.gains.coarse_combo.getSelectedItem());
		assertEquals("1.00", bar.gains.fine_value.getText());
		assertEquals("0", bar.volts.volt_value.getText());
		assertFalse(bar.volts.volt_on.isSelected());
		assertFalse(mvc.actions.isVoltageOn());
	}

	@Test
	void f4PresetRealTime() throws Exception {
		// The F4 key event is posted through processKeyPress, which opens the preset time dialog.
		SwingUtilities.invokeLater(() -> mvc.actions.processKeyPress(
				new KeyEvent(mvc.gui, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED)));
		JDialog d = waitDialogStartingWith("Preset Time");
		JTextField field = find(d, JTextField.class).get(0);
		// A non-numeric value keeps the dialog open and sends nothing.
		onEdt(() -> { button(d, "Real Time").doClick(); field.setText("ten"); button(d, "Ok").doClick(); });
		assertTrue(d.isShowing());
		// After the refusal, the field shows "0" rather than "ten".
		assertEquals("0", field.getText());
		onEdt(() -> { field.setText("10"); button(d, "Ok").doClick(); });
		assertFalse(d.isShowing());
		assertEquals(10, mvc.actions.getPresetRealTime());
		assertEquals(0, mvc.actions.getPresetLiveTime());
		// Combo index 1 is the real time preset that the dialog chose.
		assertEquals(1, bar.time.preset_combo.getSelectedIndex());
		assertEquals("10", bar.time.preset_value.getText());
		// Clearing the preset keeps it from affecting later tests in the shared window.
		onEdt(() -> mvc.actions.setPresetRealTime(0));
	}

	@Test
	void f5PresetIntegral() throws Exception {
		SwingUtilities.invokeLater(() -> mvc.actions.processKeyPress(
				new KeyEvent(mvc.gui, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED)));
		JDialog d = waitDialogStartingWith("Preset Integral");
		List<JTextField> fields = find(d, JTextField.class);
		// Field 0 is the ROI number and field 1 the integral count.
		onEdt(() -> { fields.get(0).setText("1"); fields.get(1).setText("1000"); button(d, "Ok").doClick(); });
		assertEquals(1000, mvc.actions.getPresetIntegral());
		assertEquals(1, mvc.model.getIntegralROI());
		// Reset to 0 for the shared window.
		onEdt(() -> mvc.actions.setPresetIntegral(1, 0));
	}

	@Test
	void dwellDialogSetsDwellAndAddIns() throws Exception {
		SwingUtilities.invokeLater(() -> mvc.dialogs.dwellDialog(DwellDialog.MCS));
		JDialog d = waitDialogStartingWith("MCS Dwell Time");
		onEdt(() -> { find(d, JTextField.class).get(0).setText("50"); button(d, "Ok").doClick(); });
		// 50 ms is stored as a dwell value of 5.
		assertEquals(5, mvc.actions.getDwellTime());
		assertEquals("50 ms", bar.mcs.dwell_time_combo.getSelectedItem());
		// One dialog updates both the MCS and the Mossbauer dwell combos.
		assertEquals("50 ms", bar.moss.dwell_time_combo.getSelectedItem());
	}

	@Test
	void mossbauerPresetPasses() throws Exception {
		onEdt(() -> {
			bar.moss.preset_passes.setText("3");
			bar.moss.preset_passes.postActionEvent();
		});
		assertEquals(3, mvc.actions.getPresetPasses());
		onEdt(() -> {
			bar.moss.preset_passes.setText("three");
			bar.moss.preset_passes.postActionEvent();
		});
		assertEquals(3, mvc.actions.getPresetPasses());
		// Unlike the voltage field, refused text leaves "0" in the field while passes stay at 3.
		assertEquals("0", bar.moss.preset_passes.getText());
	}

	@Test
	void temperatureParametersReadBack() throws Exception {
		// The add-in is visible because unit 1001 reports a temperature.
		assertTrue(bar.temp.isVisible());
		assertTrue(bar.temp.temp_value.getText().endsWith(" C"));
		SwingUtilities.invokeLater(() -> mvc.dialogs.temperatureStabilizationParametersDialog());
		JDialog d = waitDialogStartingWith("Temperature Stabilization Parameters");
		List<JTextField> fields = find(d, JTextField.class);
		// A factor that is not a number keeps the dialog open; the test then fixes it and clicks
		// Ok again.
		onEdt(() -> { fields.get(0).setText("0.5"); fields.get(1).setText("abc"); button(d, "Ok").doClick(); });
		assertTrue(d.isShowing());
		onEdt(() -> { fields.get(1).setText("1.2"); button(d, "Ok").doClick(); });
		assertEquals(0.5, mvc.actions.getTemperatureStabilizationCoefficient(), 1e-9);
		assertEquals(1.2, mvc.actions.getTemperatureStabilizationFactor(), 1e-9);
	}

	@Test
	void stabilizationSwitchReadsBack() throws Exception {
		// Each pass reopens the dialog, picks On or Off, and reads the switch back from the
		// controller.
		for (String choice : new String[] { "On", "Off" }) {
			SwingUtilities.invokeLater(() -> mvc.dialogs.temperatureStabilizationSetupDialog());
			JDialog d = waitDialogStartingWith("Temperature Stabilization");
			onEdt(() -> { button(d, choice).doClick(); button(d, "Ok").doClick(); });
			assertEquals(choice.equals("On"), mvc.actions.mca_control.isTemperatureStabilizationSet());
		}
	}

	@Test
	void noTemperatureAddInWithoutReading() throws Exception {
		// A second window on unit 1002, which has no temperature reading, hides the add-in; it is
		// disposed so only the shared window stays open.
		SpectrumMVC other = openOnEdt("UCS30 1002");
		assertFalse(other.gui.complex_bar.sup_tool.temp.isVisible());
		onEdt(() -> other.gui.dispose());
	}
}
