/*
 * Opens one window on a simulated UCS30 and checks its menu bar and popup menu: the menus and
 * items present, their enabled and selected states for the open instrument's mode and run state,
 * and what clicking them changes in the model. Items are found by their text through a recursive
 * walk of the menu tree, so a renamed item shows up as a missing item or a null. After each test
 * any run is stopped and dialogs are closed, because all tests share the one window. Clicks that
 * raise a modal warning are paired with a watcher thread that closes the first showing dialog and
 * records its title.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The menu bar and the popup of a window on a simulated UCS30: the items reach their handlers and
 * follow the state methods that ActionControl and SpectrumMVC call.
 */
public class MenuTest {
	/**
	 * Opened once and shared by all tests.
	 */
	static SpectrumMVC mvc;

	@BeforeAll
	static void open() throws Exception {
		instruments("UCS30 1001");
		mvc = openOnEdt("UCS30 1001");
	}

	@AfterEach
	void stopAndCloseDialogs() throws Exception {
		// The run is stopped on the event thread; the loop below waits up to 5 s for it to end,
		// since stopping may finish after stopRun returns.
		onEdt(() -> { if (mvc.actions.isRunning())	mvc.actions.stopRun(); });
		closeDialogs();
		for (int i = 0; i < 100 && mvc.actions.isRunning(); i++)	Thread.sleep(50);
	}

	@Test
	void everyMenuHoldsItsItems() {
		JMenuBar bar = mvc.gui.getJMenuBar();
		// The bar the frame shows is the same object the menu class built.
		assertSame(mvc.gui.menu.getMenu(), bar);
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)	menus.add(bar.getMenu(i).getText());
		assertEquals(List.of("File", "Edit", "Acquire", "Settings", "Calibration", "Display", "Isotopes",
				"Devices", "Help"), menus);
		List<String> items = new ArrayList<String>();
		// Nested menus are walked too, so submenu items such as the mode items are collected.
		for (int i = 0; i < bar.getMenuCount(); i++)	collect(bar.getMenu(i), items);
		for (String s : new String[] { "Open Spectrum...", "Open as Background...", "Save Spectrum...",
				"Open Setup...", "Save Setup...", "Print Preview", "Data Print Preview", "Page Setup...",
				"Radon Calculation...", "Exit", "Undo", "Redo", "Set ROI", "Clear All ROIs", "ROI Output...",
				"Strip Background", "Smooth (3-Point)", "Erase", "Multiple Runs...", "High Voltage On",
				"MCS Internal", "Mossbauer External", "Dwell Time...", "Stabilization Setup...",
				"2-Point Calibration...", "Auto Calibrate (Cs-137)", "Grid", "3 Pixel", "Label...",
				"Spectrum Colors...", "Isotope Measurement...", "Peak Finder...", "Edit Library...",
				"Select Different Device...", "Help Contents" })
			assertTrue(items.contains(s), s + " missing from " + items);
		// KeyStroke.toString gives this form for Ctrl+Q.
		assertEquals("ctrl pressed Q", item("Exit").getAccelerator().toString());
	}

	@Test
	void menusFollowTheOpenInstrument() {
		MCAXMenu m = mvc.gui.menu;
		assertTrue(m.acquire_menu.isEnabled());
		// The unit opens in PHA Pre-Amp mode, so its mode item is selected and Dwell Time, which
		// belongs to the MCS modes, stays disabled.
		assertTrue(item("PHA Pre-Amp").isSelected(), "the menu does not show the instrument's mode");
		assertFalse(item("Dwell Time...").isEnabled());
		// This unit reports no temperature (1000): no temperature submenu.
		assertFalse(m.temp_menu.isVisible());
		assertFalse(item("Clear Calibration").isEnabled(), "nothing to clear on an uncalibrated spectrum");
	}

	@Test
	void gridItemTogglesTheGrid() throws Exception {
		JMenuItem grid = item("Grid");
		// Each click flips the model's grid flag.
		onEdt(() -> grid.doClick());
		assertTrue(mvc.model.draw_grid);
		onEdt(() -> grid.doClick());
		assertFalse(mvc.model.draw_grid);
	}

	@Test
	void modeItemsSwitchModeAndMenus() throws Exception {
		onEdt(() -> item("MCS Internal").doClick());
		// Mode 1 is MCS Internal: Dwell Time turns on and ROI and isotope menus turn off.
		assertEquals(1, mvc.model.getDeviceMode());
		assertTrue(item("Dwell Time...").isEnabled());
		assertFalse(mvc.gui.menu.roi_menu.isEnabled());
		assertFalse(mvc.gui.menu.isotope_menu.isEnabled());
		onEdt(() -> item("PHA Pre-Amp").doClick());
		// Mode 0 is PHA Pre-Amp, which restores the ROI menu and its own selected item.
		assertEquals(0, mvc.model.getDeviceMode());
		assertFalse(item("Dwell Time...").isEnabled());
		assertTrue(mvc.gui.menu.roi_menu.isEnabled());
		assertTrue(item("PHA Pre-Amp").isSelected());
	}

	@Test
	void modeItemIsRefusedDuringARun() throws Exception {
		onEdt(() -> item("Start").doClick());
		assertTrue(mvc.actions.isRunning());
		String[] title = new String[1];
		// The watcher is started before the click, because the click's warning is modal and onEdt
		// returns only after the watcher has disposed it.
		Thread closer = closeDialog(title);
		onEdt(() -> item("MCS Internal").doClick());
		closer.join(5000);
		assertEquals("Device is Acquiring Data!", title[0]);
		// The mode stays 0 and the run continues; the menu selection is put back on the running
		// mode.
		assertEquals(0, mvc.model.getDeviceMode());
		assertTrue(item("PHA Pre-Amp").isSelected(), "the menu did not go back to the running mode");
		assertTrue(mvc.actions.isRunning());
	}

	@Test
	void runStateFollowsTheRunInMenuAndPopup() throws Exception {
		// Called directly, as a run start or stop would call it, to check that menu bar and popup
		// both follow.
		onEdt(() -> mvc.actions.setRunningOptions(true));
		assertEquals("Stop", mvc.gui.menu.run_item.getText());
		assertEquals("Stop", mvc.gui.popup_menu.run_item.getText());
		// Open Setup is disabled while running and enabled again after.
		assertFalse(item("Open Setup...").isEnabled());
		onEdt(() -> mvc.actions.setRunningOptions(false));
		assertEquals("Start", mvc.gui.popup_menu.run_item.getText());
		assertTrue(item("Open Setup...").isEnabled());
	}

	@Test
	void clearROIItemClearsTheROIUnderTheSelectedChannel() throws Exception {
		// A single ROI over channels 300 to 340, with the selected channel moved outside and then
		// inside it.
		onEdt(() -> { mvc.actions.clearAllROI(); mvc.actions.setNextROI(300, 340, true); });
		onEdt(() -> mvc.actions.setSelectedChannel(100));
		assertFalse(mvc.gui.popup_menu.clear_roi.isEnabled());
		onEdt(() -> mvc.actions.setSelectedChannel(320));
		assertTrue(mvc.gui.popup_menu.clear_roi.isEnabled());
		assertTrue(item("Clear ROI").isEnabled());
		onEdt(() -> mvc.gui.popup_menu.clear_roi.doClick());
		// The odd slot of channel 320 holds its ROI mark, which the clear sets to 0.
		assertEquals(0, mvc.model.getSpectrum()[320 * 2 + 1]);
		// ROI 1, the only ROI, is gone.
		assertNull(mvc.actions.getROIData(1));
	}

	@Test
	void isotopeItemsSelectTheLibrary() throws Exception {
		// This window's library comes from lib/isotopes.itm, which must be present and loaded.
		IsotopeData[] lib = mvc.model.getIsotopeLibrary();
		assertNotNull(lib, "lib/isotopes.itm not loaded");
		JMenu sub = mvc.gui.menu.isotope_sub_menu;
		assertEquals(lib.length, sub.getItemCount());
		JMenuItem first = sub.getItem(0);
		boolean was = lib[0].isSelected();
		// Toggles the first isotope; the original state is put back afterwards so other tests see
		// the file's state.
		onEdt(() -> first.doClick());
		assertEquals(!was, lib[0].isSelected());
		onEdt(() -> mvc.actions.setIsotopeSelectedState(0, was));
		// Setting the state through the action updates the menu item's check mark.
		assertEquals(was, first.isSelected());
	}

	@Test
	void exitItemClosesAWindowWithoutADevice() throws Exception {
		// A window with no device, opened next to the shared one.
		SpectrumMVC none = openOnEdt(null);
		// Lets startup work posted to the event thread finish before the menus are checked.
		onEdt(() -> { });
		MCAXMenu m = none.gui.menu;
		assertFalse(m.acquire_menu.isEnabled(), "no device: acquisition must be disabled");
		assertFalse(m.settings_menu.isEnabled());
		assertFalse(none.gui.popup_menu.run_item.isEnabled());
		// Keep another window counted, so that closing this one does not end the test run.
		Main.active_window_count++;
		try {
			onEdt(() -> findItem(m.getMenu(), "Exit").doClick());
			// A disposed frame is no longer displayable.
			assertFalse(none.gui.isDisplayable());
		} finally {
			Main.active_window_count--;
		}
	}

	/*** Helpers ***/

	private static JMenuItem item(String text) {
		// Returns null when no item has this text; the callers then fail on the null.
		return findItem(mvc.gui.menu.getMenu(), text);
	}

	/**
	 * Depth-first search over the sub-elements; a JMenu's items sit inside its popup menu, which
	 * is not a JMenuItem, so the search goes through every element, not only items.
	 */
	private static JMenuItem findItem(MenuElement e, String text) {
		for (MenuElement c : e.getSubElements()) {
			// The first match in menu order wins, so duplicate texts return the earlier item.
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))	return (JMenuItem) c;
			JMenuItem found = findItem(c, text);
			if (found != null)	return found;
		}
		return null;
	}

	private static void collect(MenuElement e, List<String> items) {
		for (MenuElement c : e.getSubElements()) {
			if (c instanceof JMenuItem)	items.add(((JMenuItem) c).getText());
			// Recurses into every element, items included, which reaches submenu contents.
			collect(c, items);
		}
	}

	/** Disposes the next modal dialog that shows and keeps its title. */
	private static Thread closeDialog(String[] title) {
		// Polls every 50 ms for up to 100 rounds, about 5 s, then gives up and leaves the title
		// null.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					// Takes the first showing JDialog of any kind; the title is stored before the
					// dispose is queued, so it is set when join returns.
					if (w instanceof JDialog && w.isShowing()) {
						title[0] = ((JDialog) w).getTitle();
						SwingUtilities.invokeLater(w::dispose);
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		t.start();
		return t;
	}
}
