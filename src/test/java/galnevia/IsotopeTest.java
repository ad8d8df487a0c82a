/*
 * Drives one shared spectrum window on a simulated UCS30 through the isotope library dialogs, the
 * isotope and peak menus, the measurement dialog and the peak finder, then checks the model, menus
 * and files that they change. The window, a temp copy of the library file and a temp activity file
 * are set up once, and a calibrated 3 s spectrum is acquired so that peak windows near 662 keV
 * hold counts. Before each test the library is reset to Cs-137 and Co-60 and the measured peaks
 * are cleared, because all tests share the one window. A handler that opens a modal dialog is
 * posted with invokeLater so that the test thread can find and close the dialog, and an empty
 * onEdt call then waits for the rest of that handler.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The isotope library dialogs and the measurement dialog's duplicate check, driven through the
 * window's own dialogs, buttons and handlers.
 */
public class IsotopeTest {
	/**
	 * Opened once in openWindow and shared by every test, so a test that changes a setting must
	 * restore it or leave it to the next reset.
	 */
	static SpectrumMVC mvc;
	/**
	 * Temp files that the window reads and writes in place of lib/isotopes.itm and its own
	 * activity file, so tests can read back what was saved.
	 */
	static File library_copy, activity;

	@BeforeAll
	static void openWindow() throws Exception {
		// The simulated instrument is given a cs137 source so that the acquired spectrum has a
		// peak for getCS137Peak to locate.
		instruments("UCS30 4509 source=cs137");
		// A settings folder of its own, so that no other program's usage file locks the unit.
		System.setProperty("user.home", Files.createTempDirectory("isotope-home").toString());
		mvc = openOnEdt("UCS30 4509");
		// Temp copies, so that nothing is written into lib/.
		library_copy = File.createTempFile("isotopes", ".itm");
		Files.copy(new File("lib/isotopes.itm").toPath(), library_copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		activity = File.createTempFile("isotope_activity", ".txt");
		// After this, saveIsotopeLibrary writes to library_copy and peak saves write to activity,
		// which savedLibraryOpensWithTheChange and the activity checks read back.
		onEdt(() -> { mvc.actions.openIsotopeLibrary(library_copy); mvc.actions.file_control.activity_file = activity; });
		// A 3 s spectrum, calibrated 662 keV at the Cs-137 peak and 0 keV at channel 0.
		acquire(mvc, 3000);
		onEdt(() -> {
			// The channel found here becomes the 662 keV point, so the fixed 640–690 keV windows
			// used below fall around the real Cs peak.
			int cs = mvc.actions.getCS137Peak();
			// Old points are cleared first so that only points 1 and 2 define the line; point 1
			// pins channel 0 to 0 keV.
			mvc.model.clearDoubleCalPoints();
			mvc.model.setDoubleCalPoint(1, 0, 0.0);
			mvc.model.setDoubleCalPoint(2, cs, 662.0);
			mvc.actions.calibrateSpectrumDouble();
		});
	}

	/** Cs-137 (one peak) and Co-60 (two peaks), none selected. */
	@BeforeEach
	void library() throws Exception {
		// Runs on the event thread because it rebuilds Swing menus; the model's library is set
		// before loadIsotopeSubMenu, which builds one item per isotope from it.
		onEdt(() -> {
			IsotopeData cs = new IsotopeData("Cs-137");
			cs.addPeak(661.66, "85.1");
			IsotopeData co = new IsotopeData("Co-60");
			co.addPeak(1173.2, "99.85");
			co.addPeak(1332.5, "99.98");
			mvc.model.setIsotopeLibrary(new IsotopeData[] { cs, co });
			mvc.gui.menu.isotopeLibraryState(true);
			mvc.gui.menu.loadIsotopeSubMenu();
			// Clears the current peak and the peak list so that the duplicate and delete tests
			// start with only the peaks they add.
			mvc.spectrum_model.clearPeak();
			mvc.spectrum_model.peak_library.clear();
			mvc.gui.menu.loadPeakSubMenu();
		});
	}

	@AfterEach
	void close() throws Exception {
		// Modal dialogs left open by a failed or early-ending test would otherwise stay up and be
		// found by the next test's waits.
		closeDialogs();
	}

	@Test
	void checkBoxesSelectIsotopes() throws Exception {
		onEdt(() -> mvc.dialogs.isotopeSelectionDialog());
		JDialog d = waitDialogStartingWith("Select Isotopes");
		// Each click toggles one check box; both are clicked in one event-thread task so the
		// asserts see both changes.
		onEdt(() -> { button(d, "Cs-137").doClick(); button(d, "Co-60").doClick(); });
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertTrue(lib[0].isSelected() && lib[1].isSelected());
		// A second click on the same box clears it and leaves the other isotope selected.
		onEdt(() -> button(d, "Cs-137").doClick());
		assertFalse(lib[0].isSelected());
		assertTrue(lib[1].isSelected());
	}

	@Test
	void newIsotopeWithTwoPeaksIsAdded() throws Exception {
		// newIsotope leaves the library dialog open behind the New Isotope dialog; that list is
		// checked after OK.
		JDialog edit = newIsotope("Na-22");
		addPeak(edit, "511", "180");
		addPeak(edit, "1274.5", "99.9");
		onEdt(() -> button(edit, "OK").doClick());
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertEquals(3, lib.length);
		// The new isotope is appended after the two from the reset, so it sits at index 2.
		IsotopeData na = lib[2];
		assertEquals("Na-22", na.getName());
		assertEquals(2, na.getNumberOfPeaks());
		assertEquals(511.0, na.getEnergyOfPeak(0), 1e-9);
		assertEquals(1274.5, na.getEnergyOfPeak(1), 1e-9);
		assertFalse(edit.isShowing());
		// The library list of the edit dialog follows.
		JList<?> names = find(waitDialogStartingWith("Edit Isotope Library"), JList.class).get(0);
		assertEquals(3, names.getModel().getSize());
		// Selection by index reaches the appended entry, showing the model's array, not just the
		// list, holds it.
		onEdt(() -> mvc.actions.setIsotopeSelectedState(2, true));
		assertTrue(na.isSelected());
	}

	@Test
	void emptyEnergyIsRefusedAndNothingAdded() throws Exception {
		JDialog edit = newIsotope("Empty-1");
		onEdt(() -> button(edit, "Add Peak").doClick());
		JDialog peak = waitDialogStartingWith("Add Peak");
		// Only the second field, the abundance, is filled; the energy field stays empty, which the
		// handler refuses.
		onEdt(() -> find(peak, JTextField.class).get(1).setText("50"));
		// OK opens a modal warning; posting the click lets this thread wait for the warning
		// instead of blocking inside onEdt.
		SwingUtilities.invokeLater(() -> button(peak, "OK").doClick());
		JDialog warning = waitDialogStartingWith("Peak Energy");
		onEdt(warning::dispose);
		// Waits until the OK handler has returned from the closed warning, so the asserts see its
		// final state.
		onEdt(() -> { });
		assertTrue(peak.isShowing(), "the peak dialog stays open");
		// The edit dialog's peak list stays empty because the refused peak was never added.
		assertEquals(0, find(edit, JList.class).get(0).getModel().getSize());
		// OK without peaks is refused too; the library keeps its two isotopes.
		SwingUtilities.invokeLater(() -> button(edit, "OK").doClick());
		// The refusal dialog's title begins with Isotope; it is disposed as soon as it shows.
		onEdt(waitDialogStartingWith("Isotope")::dispose);
		assertEquals(2, mvc.model.getIsotopeLibrary().length);
	}

	@Test
	void deleteRemovesIsotope() throws Exception {
		onEdt(() -> mvc.dialogs.isotopeEditDialog());
		JDialog d = waitDialogStartingWith("Edit Isotope Library");
		@SuppressWarnings("unchecked")
		JList<String> names = find(d, JList.class).get(0);
		// Index 0 is Cs-137 from the reset, so Co-60 is left as the only entry.
		onEdt(() -> { names.setSelectedIndex(0); button(d, "Delete").doClick(); });
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertEquals(1, lib.length);
		assertEquals("Co-60", lib[0].getName());
		// The dialog's list shrinks with the model.
		assertEquals(1, names.getModel().getSize());
	}

	@Test
	void measurementDialogRefusesDuplicatePeakName() throws Exception {
		// A peak named Cs already exists, so a second save under the same name must be refused.
		Peak cs = new Peak("Cs", "Cs", "137", 0.851, 0.05, 662.0, 22, 28);
		onEdt(() -> mvc.spectrum_model.addPeak(cs));
		int peaks = mvc.spectrum_model.getPeaks().length;
		onEdt(() -> mvc.dialogs.measurementDialog());
		IsotopeMeasurementDialog m = mvc.dialogs.measure_dialog;
		onEdt(() -> {
			set(m, "measurement_name_field", "Cs");
			set(m, "mass_field", "137");
			set(m, "symbol_field", "Cs");
			set(m, "energy_field", "662.0");
			set(m, "abundance_field", "0.851");
			set(m, "efficiency_field", "0.05");
			set(m, "low_range_field", "640");
			set(m, "high_range_field", "690");
		});
		// saveIsotope shows a modal error; it is posted so that this thread can close the error.
		SwingUtilities.invokeLater(m::saveIsotope);
		JDialog error = waitDialogStartingWith("Error");
		onEdt(error::dispose);
		onEdt(() -> { });
		// The count taken before the save is unchanged, so nothing was added.
		assertEquals(peaks, mvc.spectrum_model.getPeaks().length);
		assertTrue(m.measurement_dialog.isShowing(), "the dialog stays open for a new name");
	}

	/** The note follows each pass, and New after the no-selection entry asks for the name again. */
	@Test
	void measurementNoteAndNewFollowTheFields() throws Exception {
		onEdt(() -> {
			// The combo box's first entry is the no-selection entry, so the Cs peak added here is
			// the entry at index 1.
			mvc.spectrum_model.addPeak(new Peak("Cs", "Cs", "137", 0.851, 0.02, 662.0, 22, 28));
			mvc.dialogs.measurementDialog();
		});
		IsotopeMeasurementDialog m = mvc.dialogs.measure_dialog;
		JComboBox<?> peaks = find(m.measurement_dialog, JComboBox.class).get(0);
		// Choosing the existing peak fills the fields, and the note then reports a valid new
		// isotope.
		onEdt(() -> peaks.setSelectedIndex(1));
		assertEquals("Valid New Isotope", note(m));
		// An empty name turns the note back to a request for a name.
		onEdt(() -> set(m, "measurement_name_field", ""));
		assertEquals("Set Name of Isotope", note(m));
		onEdt(() -> {
			peaks.setSelectedIndex(0);
			// New after the no-selection entry leaves the name field showing grey sample text,
			// which the checks below must not count as a name.
			button(m.measurement_dialog, "New").doClick();
			set(m, "energy_field", "662.0");
			set(m, "abundance_field", "0.851");
			set(m, "efficiency_field", "0.02");
			set(m, "low_range_field", "640");
			set(m, "high_range_field", "690");
		});
		// All other fields are valid, so only the missing name keeps Save disabled.
		assertFalse(button(m.measurement_dialog, "Save").isEnabled(), "the grey sample name is no name");
		assertEquals("Set Name of Isotope", note(m));
	}

	/** Peak names compare literally, brackets included, and an edit may not take another peak's name. */
	@Test
	void editRefusesAnotherPeaksName() throws Exception {
		Peak cs = new Peak("Cs", "Cs", "137", 0.851, 0.02, 662.0, 22, 28);
		onEdt(() -> {
			mvc.spectrum_model.addPeak(new Peak("Am(n)", "Am", "241", 0.359, 0.1, 59.5, 5, 5));
			mvc.spectrum_model.addPeak(cs);
			mvc.dialogs.measurementDialog();
			// Opens the Cs peak for editing by its full menu label, name, mass and energy joined
			// as the peak menu shows them.
			mvc.dialogs.measure_dialog.openExistingIsotope("Cs-137:  Peak 662.0");
		});
		// The lookup uses the full label with the brackets left as typed, the literal comparison
		// the edit check relies on.
		assertNotNull(mvc.spectrum_model.getPeakByName("Am(n)-241:  Peak 59.5"));
		IsotopeMeasurementDialog m = mvc.dialogs.measure_dialog;
		onEdt(() -> {
			set(m, "measurement_name_field", "Am(n)");
			set(m, "mass_field", "241");
			set(m, "energy_field", "59.5");
			set(m, "low_range_field", "50");
			set(m, "high_range_field", "70");
		});
		// editIsotope shows a modal error for the taken name, so it is posted to let this thread
		// dispose the error.
		SwingUtilities.invokeLater(m::editIsotope);
		onEdt(waitDialogStartingWith("Error")::dispose);
		onEdt(() -> { });
		// The opened peak keeps its name and energy after the refused edit.
		assertEquals("Cs", cs.isotope_name);
		assertEquals(662.0, cs.energy, 1e-9);
	}

	/** A peak window reaching past the last channel sums the channels up to the last. */
	@Test
	void peakWindowAtTheTopSumsTheLastChannels() {
		// Two array slots per channel, with counts in the even slot; one count is put in every
		// channel.
		long[] s = new long[2 * mvc.model.getCurrentConversionGain()];
		for (int c = 0; c < s.length / 2; c++)	s[2 * c] = 1;
		int last = s.length / 2 - 1;
		// The window runs from ten channels below the last to ten past it; only the channels from
		// last minus 10 to last exist, and those 11 ones give the expected 11.
		assertEquals(11, mvc.actions.getCounts(2 * (last - 10), 2 * (last + 10), s));
	}

	@Test
	void isotopeMenuListsAndSelects() throws Exception {
		JMenu sub = mvc.gui.menu.isotope_sub_menu;
		assertEquals(2, sub.getItemCount());
		assertEquals("Cs-137", sub.getItem(0).getText());
		// Both clicks run in one task; each toggles one isotope's selection in the model.
		onEdt(() -> { sub.getItem(0).doClick(); sub.getItem(1).doClick(); });
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertTrue(lib[0].isSelected() && lib[1].isSelected());
		assertEquals(1332.5, lib[1].getEnergyOfPeak(1), 1e-9);
		// Selecting isotopes turns on the isotope display, so the paint below draws their energy
		// marks.
		assertTrue(mvc.model.isDisplayingIsotopes());
		// Passes if painting with both isotopes selected throws nothing.
		onEdt(() -> paintPanel());
	}

	@Test
	void savedLibraryOpensWithTheChange() throws Exception {
		onEdt(() -> {
			// Index 0 is Cs-137 from the reset, so Co-60 stays and Na-22 is appended after it.
			mvc.actions.deleteIsotope(0);
			IsotopeData na = new IsotopeData("Na-22");
			// The abundance is kept as text, percent sign and all, and must come back the same
			// from the file.
			na.addPeak(511.0, "180%");
			mvc.actions.addIsotope(na);
			mvc.actions.saveIsotopeLibrary();
			// The model is emptied before reopening so that the checks see only what the file
			// holds.
			mvc.model.setIsotopeLibrary(null);
			mvc.actions.openIsotopeLibrary(library_copy);
		});
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertEquals(2, lib.length);
		assertEquals("Co-60", lib[0].getName());
		assertEquals("Na-22", lib[1].getName());
		assertEquals("180%", lib[1].getAbundanceOfPeak(0));
	}

	/** As SpectrumMVC.isotopeLibrary leaves it without lib/isotopes.itm; the spectrum still paints. */
	@Test
	void noLibraryDisablesMenu() throws Exception {
		// The menu state is set by hand as the window would set it when no library file loads.
		onEdt(() -> { mvc.model.setIsotopeLibrary(null); mvc.gui.menu.isotopeLibraryState(false); });
		assertFalse(mvc.gui.menu.isotope_sub_menu.isEnabled());
		assertFalse(mvc.gui.menu.edit_isotopes.isEnabled());
		// The spectrum must still paint with a null library.
		onEdt(() -> paintPanel());
	}

	@Test
	void measurementPeakSavedListedAndActivity() throws Exception {
		onEdt(() -> mvc.dialogs.measurementDialog());
		IsotopeMeasurementDialog m = mvc.dialogs.measure_dialog;
		onEdt(() -> {
			// Put into the new-isotope state directly, skipping the name prompt of New.
			m.setState(m.NEW_ISOTOPE);
			fill(m, "Cs", "137", "0.851", "0.02");
		});
		SwingUtilities.invokeLater(m::saveIsotope);
		// A successful save shows a modal dialog titled New Peak; the posted save lets this thread
		// close it.
		onEdt(waitDialogStartingWith("New Peak")::dispose);
		// The activity file holds one tab-separated line per peak; 22.0 and 28.0 are 662 − 640 and
		// 690 − 662, the keV distances from the peak energy to the window ends typed in fill.
		assertTrue(Files.readString(activity.toPath()).contains("Cs\tCs\t137\t0.851\t0.02\t662.0\t22.0\t28.0"));
		assertEquals("Cs-137:  Peak 662.0", mvc.gui.menu.peak_menu.getItem(0).getText());
		// The saved peak becomes the only item in the peak menu and is selected.
		assertTrue(mvc.gui.menu.peak_menu.getItem(0).isSelected());
		double[] a = new double[1];
		// An array lets the event-thread task hand its result back to this thread.
		onEdt(() -> a[0] = mvc.actions.isotope_activity.calculateActivity());
		// By hand: counts over the accepted region / (efficiency * abundance * 37000 * live time).
		Peak p = mvc.spectrum_model.getPeak();
		long[] s = mvc.model.getSpectrum();
		long counts = 0;
		// Sums the even count slots from count_start up to but not including count_end, the
		// channels the accepted window maps to on this spectrum.
		for (int c = p.count_start; c < p.count_end; c++)	counts += s[2 * c];
		// The calibrated 3 s spectrum has counts under the Cs peak, so the expected value is not
		// zero.
		assertTrue(counts > 0);
		assertEquals(counts / (0.02 * 0.851 * 37000 * mvc.actions.getElapsedLiveTime()), a[0], 1e-9);
	}

	/** Issue 22: an activity below 0.001 µCi keeps its exponent; larger ones show as before. */
	@Test
	void smallActivityKeepsItsExponent() {
		// Three significant digits in the mantissa below 0.001; otherwise three decimals, so
		// 0.51234 becomes 0.512.
		assertEquals("1.977E-4", mvc.actions.trimDouble(1.9771E-4, 3));
		assertEquals("0.512", mvc.actions.trimDouble(0.51234, 3));
	}

	@Test
	void deletingPeakAsksAndEmptiesFile() throws Exception {
		onEdt(() -> {
			mvc.spectrum_model.addPeak(new Peak("Cs", "Cs", "137", 0.851, 0.02, 662.0, 22, 28));
			// The peak is written to the activity file first, so the delete can be seen to remove
			// its line.
			mvc.actions.file_control.writeIsotopeActivityFile();
			mvc.gui.menu.loadPeakSubMenu();
			mvc.dialogs.measurementDialog();
			// Opens the peak by the label the peak menu gives it.
			mvc.dialogs.measure_dialog.openExistingIsotope("Cs-137:  Peak 662.0");
		});
		IsotopeMeasurementDialog m = mvc.dialogs.measure_dialog;
		// The delete asks for confirmation in a modal dialog, so it is posted and this thread
		// presses Yes.
		SwingUtilities.invokeLater(m::deleteIsotope);
		JDialog ask = waitDialogStartingWith("Delete Activity");
		onEdt(() -> button(ask, "Yes").doClick());
		// Polls up to 100 times 50 ms, 5 s in all, for the dialog to close after the confirmation.
		for (int i = 0; i < 100 && m.measurement_dialog.isShowing(); i++)	Thread.sleep(50);
		assertFalse(m.measurement_dialog.isShowing());
		// With the only peak gone the model returns null rather than an empty array.
		assertNull(mvc.spectrum_model.getPeaks());
		assertEquals(0, mvc.gui.menu.peak_menu.getItemCount());
		// No line of the file starts the Cs peak's tab-separated record any more.
		assertFalse(Files.readString(activity.toPath()).contains("Cs\t"));
	}

	@Test
	void peakFinderSettingsChangeFoundPeaks() throws Exception {
		// Two peaks on a flat continuum of 5% of their height.
		long[] s = new long[2 * mvc.model.getCurrentConversionGain()];
		// Gaussian peaks of height 2000 and width 10 at channels 300 and 700, on a flat 100.
		for (int c = 0; c < s.length / 2; c++)
			s[2*c] = 100 + Math.round(2000 * (Math.exp(-Math.pow((c - 300) / 10.0, 2)) + Math.exp(-Math.pow((c - 700) / 10.0, 2))));
		// The count with the current fall setting is the baseline the new setting must fall below.
		int before = mvc.actions.getAllPeaksG(s).length;
		onEdt(() -> mvc.dialogs.peakFinderDialog());
		JDialog d = null;
		// The peak finder dialog is picked out as the showing dialog that holds a slider.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JSlider.class).isEmpty())	d = (JDialog) w;
		JDialog finder = d;
		double fall = mvc.spectrum_model.getPeakFall();
		// A slider value of 1 is expected to give a fall of 0.01; Save stores it and closes the
		// dialog.
		onEdt(() -> { find(finder, JSlider.class).get(0).setValue(1); button(finder, "Save").doClick(); });
		try {
			assertFalse(finder.isShowing());
			assertEquals(0.01, mvc.spectrum_model.getPeakFall(), 1e-9);
			Integer[] after = mvc.actions.getAllPeaksG(s);
			// A null result counts as no peaks found.
			assertTrue(after == null || after.length < before, before + " peaks, then " + (after == null ? 0 : after.length));
		} finally {
			// The fall belongs to the shared window, so it is restored even when an assert fails.
			onEdt(() -> mvc.spectrum_model.setPeakFall(fall));
		}
	}

	// Helpers

	private static void fill(IsotopeMeasurementDialog m, String name, String mass, String abundance, String efficiency) {
		set(m, "measurement_name_field", name);
		set(m, "mass_field", mass);
		set(m, "symbol_field", name);
		set(m, "energy_field", "662.0");
		set(m, "abundance_field", abundance);
		set(m, "efficiency_field", efficiency);
		set(m, "low_range_field", "640");
		set(m, "high_range_field", "690");
	}

	/**
	 * Paints the spectrum panel into an off-screen image so drawing code runs without a visible
	 * screen.
	 */
	private static void paintPanel() {
		MCAPanel panel = mvc.gui.mca_panel;
		// BufferedImage refuses a zero width or height, which a panel not yet laid out can report,
		// so each size is at least 1.
		BufferedImage im = new BufferedImage(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()), BufferedImage.TYPE_INT_RGB);
		panel.paint(im.getGraphics());
	}


	/** Opens New from the library edit dialog and types the isotope's name. */
	private JDialog newIsotope(String name) throws Exception {
		// Opening New from the library dialog is what makes a saved isotope join the library that
		// dialog lists.
		onEdt(() -> mvc.dialogs.isotopeEditDialog());
		JDialog library = waitDialogStartingWith("Edit Isotope Library");
		onEdt(() -> button(library, "New").doClick());
		JDialog edit = waitDialogStartingWith("New Isotope");
		onEdt(() -> find(edit, JTextField.class).get(0).setText(name));
		return edit;
	}

	/**
	 * Field 0 takes the energy and field 1 the abundance; OK runs in the same task as the typing.
	 */
	private void addPeak(JDialog edit, String energy, String abundance) throws Exception {
		onEdt(() -> button(edit, "Add Peak").doClick());
		JDialog peak = waitDialogStartingWith("Add Peak");
		onEdt(() -> {
			List<JTextField> fields = find(peak, JTextField.class);
			fields.get(0).setText(energy);
			fields.get(1).setText(abundance);
			button(peak, "OK").doClick();
		});
		// A closed peak dialog means the values were accepted; a refused value would leave it
		// open.
		assertFalse(peak.isShowing());
	}

	/**
	 * Types into a private text field of the dialog, looked up by name through get.
	 */
	private static void set(Object o, String field, String text) {
		((JTextField) get(o, field)).setText(text);
	}

	private static Object get(Object o, String field) {
		try {
			// getDeclaredField sees only fields declared in that exact class, not in its
			// superclasses.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test instead of being skipped.
			throw new AssertionError(e);
		}
	}

	private static String note(IsotopeMeasurementDialog m) {
		// Reads the measurement dialog's status text, which the dialog updates as the fields
		// change.
		return ((JLabel) get(m, "note_label")).getText();
	}
}
