package galnevia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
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
	static SpectrumMVC mvc;

	@BeforeAll
	static void openWindow() throws Exception {
		File units = File.createTempFile("instruments", ".txt");
		units.deleteOnExit();
		Files.writeString(units.toPath(), "UCS30 4509\n");
		System.setProperty("galnevia.instruments", units.getPath());
		// A settings folder of its own, so that no other program's usage file locks the unit.
		System.setProperty("user.home", Files.createTempDirectory("isotope-home").toString());
		SwingUtilities.invokeAndWait(() -> mvc = new SpectrumMVC("UCS30 4509", new MultiDeviceMVC()));
	}

	/** Cs-137 (one peak) and Co-60 (two peaks), none selected. */
	@BeforeEach
	void library() throws Exception {
		onEdt(() -> {
			IsotopeData cs = new IsotopeData("Cs-137");
			cs.addPeak(661.66, "85.1");
			IsotopeData co = new IsotopeData("Co-60");
			co.addPeak(1173.2, "99.85");
			co.addPeak(1332.5, "99.98");
			mvc.model.setIsotopeLibrary(new IsotopeData[] { cs, co });
			mvc.gui.menu.loadIsotopeSubMenu();
		});
	}

	@AfterEach
	void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())	w.dispose();
		});
	}

	@Test
	void checkBoxesSelectIsotopes() throws Exception {
		onEdt(() -> mvc.dialogs.isotopeSelectionDialog());
		JDialog d = waitFor("Select Isotopes");
		onEdt(() -> { button(d, "Cs-137").doClick(); button(d, "Co-60").doClick(); });
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertTrue(lib[0].isSelected() && lib[1].isSelected());
		onEdt(() -> button(d, "Cs-137").doClick());
		assertFalse(lib[0].isSelected());
		assertTrue(lib[1].isSelected());
	}

	@Test
	void newIsotopeWithTwoPeaksIsAdded() throws Exception {
		JDialog edit = newIsotope("Na-22");
		addPeak(edit, "511", "180");
		addPeak(edit, "1274.5", "99.9");
		onEdt(() -> button(edit, "OK").doClick());
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertEquals(3, lib.length);
		IsotopeData na = lib[2];
		assertEquals("Na-22", na.getName());
		assertEquals(2, na.getNumberOfPeaks());
		assertEquals(511.0, na.getEnergyOfPeak(0), 1e-9);
		assertEquals(1274.5, na.getEnergyOfPeak(1), 1e-9);
		assertFalse(edit.isShowing());
		// The library list of the edit dialog follows.
		JList<?> names = find(waitFor("Edit Isotope Library"), JList.class).get(0);
		assertEquals(3, names.getModel().getSize());
		onEdt(() -> mvc.actions.setIsotopeSelectedState(2, true));
		assertTrue(na.isSelected());
	}

	@Test
	void emptyEnergyIsRefusedAndNothingAdded() throws Exception {
		JDialog edit = newIsotope("Empty-1");
		onEdt(() -> button(edit, "Add Peak").doClick());
		JDialog peak = waitFor("Add Peak");
		onEdt(() -> find(peak, JTextField.class).get(1).setText("50"));
		SwingUtilities.invokeLater(() -> button(peak, "OK").doClick());
		JDialog warning = waitFor("Peak Energy");
		onEdt(warning::dispose);
		onEdt(() -> { });
		assertTrue(peak.isShowing(), "the peak dialog stays open");
		assertEquals(0, find(edit, JList.class).get(0).getModel().getSize());
		// OK without peaks is refused too; the library keeps its two isotopes.
		SwingUtilities.invokeLater(() -> button(edit, "OK").doClick());
		onEdt(waitFor("Isotope")::dispose);
		assertEquals(2, mvc.model.getIsotopeLibrary().length);
	}

	@Test
	void deleteRemovesIsotope() throws Exception {
		onEdt(() -> mvc.dialogs.isotopeEditDialog());
		JDialog d = waitFor("Edit Isotope Library");
		@SuppressWarnings("unchecked")
		JList<String> names = find(d, JList.class).get(0);
		onEdt(() -> { names.setSelectedIndex(0); button(d, "Delete").doClick(); });
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertEquals(1, lib.length);
		assertEquals("Co-60", lib[0].getName());
		assertEquals(1, names.getModel().getSize());
	}

	@Test
	void measurementDialogRefusesDuplicatePeakName() throws Exception {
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
		SwingUtilities.invokeLater(m::saveIsotope);
		JDialog error = waitFor("Error");
		onEdt(error::dispose);
		onEdt(() -> { });
		assertEquals(peaks, mvc.spectrum_model.getPeaks().length);
		assertTrue(m.measurement_dialog.isShowing(), "the dialog stays open for a new name");
	}

	// Helpers

	/** Opens New from the library edit dialog and types the isotope's name. */
	private JDialog newIsotope(String name) throws Exception {
		onEdt(() -> mvc.dialogs.isotopeEditDialog());
		JDialog library = waitFor("Edit Isotope Library");
		onEdt(() -> button(library, "New").doClick());
		JDialog edit = waitFor("New Isotope");
		onEdt(() -> find(edit, JTextField.class).get(0).setText(name));
		return edit;
	}

	private void addPeak(JDialog edit, String energy, String abundance) throws Exception {
		onEdt(() -> button(edit, "Add Peak").doClick());
		JDialog peak = waitFor("Add Peak");
		onEdt(() -> {
			List<JTextField> fields = find(peak, JTextField.class);
			fields.get(0).setText(energy);
			fields.get(1).setText(abundance);
			button(peak, "OK").doClick();
		});
		assertFalse(peak.isShowing());
	}

	private static void set(Object o, String field, String text) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			((JTextField) f.get(o)).setText(text);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	interface EdtRun { void run() throws Exception; }

	private static void onEdt(EdtRun r) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { r.run(); } catch (Exception e) { failure[0] = e; }
		});
		if (failure[0] != null)	throw failure[0];
	}

	/** The showing dialog whose title starts with title, waited for up to 5 s. */
	private static JDialog waitFor(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title))
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))	return b;
		throw new AssertionError("no button " + text);
	}

	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))	found.add(type.cast(child));
			if (child instanceof Container)	found.addAll(find((Container) child, type));
		}
		return found;
	}
}
