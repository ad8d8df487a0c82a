/*
 * Builds the menu bar of one spectrum window and keeps its items in step with the device, the run
 * and the acquisition mode. Items forward to spectrum_mvc.actions or spectrum_mvc.dialogs. Three
 * remembered fields, device_enabled, running and mode_state, let setEnableState,
 * setRunAllowedOptions and modeItems each recompute the items they share without calling the
 * others. State that changes elsewhere is read back through onOpen each time a menu opens. The
 * isotope, device and peak submenus are rebuilt from scratch by their load methods.
 */
package galnevia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/*
 * The menu bar of one spectrum window.  Every item calls an ActionControl or DialogView handler;
 * the state methods (setEnableState, PHAState, MCSState, mossState, toggle...) are called by
 * ActionControl and SpectrumMVC to follow the device, the mode and the run.
 */
public class MCAXMenu {

	/**
	 * Mode numbers and names as ActionControl.getModeString gives them. Modes 3 and 4 are not
	 * offered for the UCS20 (type 3), whose title table has no such modes.
	 */
	static final int[] MODES = {0, 4, 3, 1, 2, 5, 6};
	/**
	 * These names are in the same order as MODES and mode_items: index i names mode MODES[i], so
	 * indices 1 and 2 are modes 4 and 3.
	 */
	static final String[] MODE_NAMES = {"PHA Pre-Amp", "PHA Amp", "PHA Direct In", "MCS Internal",
			"MCS External", "Mossbauer Internal", "Mossbauer External"};

	SpectrumMVC spectrum_mvc;
	JMenuBar menu_bar = new JMenuBar();

	JMenu file_menu, edit_menu, acquire_menu, settings_menu, calibration_menu, display_menu;
	JMenu isotope_menu, device_menu, help_menu;
	JMenu roi_menu, mode_menu, temp_menu, pixel_menu, isotope_sub_menu, peak_menu, device_sub_menu;

	JMenuItem open_setup, save_setup, load_window, run_item, integral_item;
	JMenuItem multi_run, defaults_item, dwell_item, auto_cal;
	JMenuItem clear_roi, roi_output;
	JMenuItem cal_2, cal_3, cal_clear, strip_bg, strip_iso, strip_iso_net;
	JMenuItem radon_item, select_isotopes, edit_isotopes, save_isotopes;
	JCheckBoxMenuItem hv_check, roi_input_check, roi_view_check, cal_check, log_check, grid_check;
	JCheckBoxMenuItem toolbar_check, sup_check, bottom_check, main_check, background_check, peak_check;
	JRadioButtonMenuItem[] mode_items = new JRadioButtonMenuItem[MODES.length];
	ButtonGroup mode_group = new ButtonGroup();
	ButtonGroup peak_group = new ButtonGroup();

	/**
	 * These three fields are remembered so that a state method called alone can combine them;
	 * auto_cal, for example, needs a device, no run and PHA mode.
	 */
	boolean device_enabled = false;
	boolean running = false;
	int mode_state = 0;		// 0 PHA, 1 MCS, 2 Mossbauer

	public MCAXMenu(SpectrumMVC mvc) {

		spectrum_mvc = mvc;
		// The creation order is the order on the bar. Every menu must exist before the
		// setEnableState call below, which touches items in several of them.
		createFileMenu();
		createEditMenu();
		createAcquireMenu();
		createSettingsMenu();
		createCalibrationMenu();
		createDisplayMenu();
		createIsotopeMenu();
		createDeviceMenu();

		help_menu = new JMenu("Help");
		item(help_menu, "Help Contents", e -> spectrum_mvc.actions.displayHelp());
		menu_bar.add(help_menu);

		// A file-view window has no device; a live window is set by postOpen.
		setEnableState(spectrum_mvc.spectrum_type != SpectrumMVC.FILE_VIEW_MODE);
		// Hides the temperature menu even if setEnableState has just shown it. It shows again only
		// after a later setEnableState or toggleTemperatureSubMenu call.
		toggleTemperatureSubMenu(false);
		// Calibration On and Clear Calibration start enabled only when the spectrum has a
		// calibration.
		toggleCalibrationEnable(spectrum_mvc.spectrum_model != null
				&& spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE);
	}

	public JMenuBar getMenu() {

		return menu_bar;
	}

	/*** Building ***/

	protected JMenuItem item(JMenu m, String text, ActionListener a) {

		return add(m, new JMenuItem(text), a);
	}

	/*
	 * An item that shows a key which ActionControl.processKeyPress already handles: the key is
	 * shown but not bound, so it does not fire twice.
	 */
	protected JMenuItem keyItem(JMenu m, String text, KeyStroke key, ActionListener a) {

		JMenuItem i = new JMenuItem(text) {
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				return false;
			}
		};
		i.setAccelerator(key);
		return add(m, i, a);
	}

	protected JCheckBoxMenuItem check(JMenu m, String text, boolean state, ActionListener a) {

		JCheckBoxMenuItem c = new JCheckBoxMenuItem(text, state);
		add(m, c, a);
		return c;
	}

	/**
	 * Generic, so callers keep the concrete item type, such as the radio items stored in
	 * mode_items.
	 */
	protected <T extends JMenuItem> T add(JMenu m, T i, ActionListener a) {

		i.addActionListener(a);
		m.add(i);
		return i;
	}

	protected static KeyStroke key(int code, int modifiers) {

		return KeyStroke.getKeyStroke(code, modifiers);
	}

	/*
	 * Runs r each time menu m opens, to show states that can change without the menu knowing.
	 */
	protected static void onOpen(JMenu m, Runnable r) {

		// Only opening the menu acts, and it runs before the items are shown, so they display the
		// fresh state.
		m.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) { r.run(); }
			public void menuDeselected(MenuEvent e) { }
			public void menuCanceled(MenuEvent e) { }
		});
	}

	protected void createFileMenu() {

		file_menu = new JMenu("File");
		keyItem(file_menu, "Open Spectrum...", key(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
				e -> spectrum_mvc.actions.openSpectrum(ActionControl.NEW_SPECTRUM_MVC, null));
		item(file_menu, "Open as Background...", e -> spectrum_mvc.actions.openSpectrum(ActionControl.BACKGROUND_LOAD, null));
		// Kept so that setRunAllowedOptions can disable loading into this window during a run.
		load_window = item(file_menu, "Load into Window...", e -> spectrum_mvc.actions.openSpectrum(ActionControl.SPECTRUM_LOAD, null));
		keyItem(file_menu, "Save Spectrum...", key(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
				e -> spectrum_mvc.actions.genericSaveOption());
		file_menu.addSeparator();
		open_setup = item(file_menu, "Open Setup...", e -> spectrum_mvc.actions.openSetup());
		save_setup = item(file_menu, "Save Setup...", e -> spectrum_mvc.actions.saveSetup());
		file_menu.addSeparator();
		item(file_menu, "Print...", e -> spectrum_mvc.actions.printSpectrum(false));
		// Print... and Print Data... both call printSpectrum and differ only in its flag.
		item(file_menu, "Print Data...", e -> spectrum_mvc.actions.printSpectrum(true));
		item(file_menu, "Print Preview", e -> spectrum_mvc.actions.printPreview());
		item(file_menu, "Data Print Preview", e -> spectrum_mvc.actions.dataPrintPreview());
		item(file_menu, "Page Setup...", e -> spectrum_mvc.actions.printSetup());
		file_menu.addSeparator();
		JMenu radon = new JMenu("Radon");
		radon_item = item(radon, "Radon Calculation...", e -> spectrum_mvc.dialogs.radonDialog());
		item(radon, "Save Radon Data...", e -> spectrum_mvc.actions.saveRadon());
		item(radon, "Print Radon Report", e -> spectrum_mvc.actions.printRadon());
		file_menu.add(radon);
		file_menu.addSeparator();
		keyItem(file_menu, "Exit", key(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
				e -> spectrum_mvc.actions.exitApplication());
		menu_bar.add(file_menu);
	}

	protected void createEditMenu() {

		edit_menu = new JMenu("Edit");
		// Undo and Redo use plain accelerators, so the menu itself binds Ctrl+Z and Ctrl+Y, unlike
		// the keyItem entries.
		JMenuItem undo = item(edit_menu, "Undo", e -> spectrum_mvc.actions.undoCommand());
		undo.setAccelerator(key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		JMenuItem redo = item(edit_menu, "Redo", e -> spectrum_mvc.actions.redoCommand());
		redo.setAccelerator(key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		edit_menu.addSeparator();

		roi_menu = new JMenu("ROI");
		item(roi_menu, "Set ROI", e -> spectrum_mvc.actions.allowROIDraw());
		// Uses the static helper that the popup menu also calls.
		clear_roi = item(roi_menu, "Clear ROI", e -> clearSelectedROI(spectrum_mvc));
		item(roi_menu, "Clear All ROIs", e -> spectrum_mvc.actions.clearAllROI());
		item(roi_menu, "Set ROI by Channels...", e -> spectrum_mvc.dialogs.roiDialog());
		// Clear ROI stays disabled until enableClearROI turns it on.
		clear_roi.setEnabled(false);
		edit_menu.add(roi_menu);
		// The listener runs after the check has toggled, so isSelected gives the new state.
		roi_input_check = check(edit_menu, "ROI Input", true, e -> spectrum_mvc.actions.toggleROIInput(roi_input_check.isSelected()));
		roi_view_check = check(edit_menu, "Show ROIs", true, e -> spectrum_mvc.actions.toggleROIView(roi_view_check.isSelected()));
		edit_menu.addSeparator();

		item(edit_menu, "Smooth (3-Point)", e -> spectrum_mvc.actions.threePointSmooth());
		strip_bg = item(edit_menu, "Strip Background", e -> spectrum_mvc.actions.stripSpectrum());
		strip_iso = item(edit_menu, "Strip Isotope", e -> spectrum_mvc.actions.stripIsotope());
		strip_iso_net = item(edit_menu, "Strip Isotope with Net", e -> spectrum_mvc.actions.stripIsotopeWithNet());
		// Stripping needs a background spectrum; the background is loaded by FileControl.
		onOpen(edit_menu, () -> {
			boolean bg = spectrum_mvc.model.isBackgroundSpectrumLoaded();
			strip_bg.setEnabled(bg);
			// Isotope stripping also needs PHA mode; background stripping does not.
			strip_iso.setEnabled(bg && mode_state == 0);
			strip_iso_net.setEnabled(bg && mode_state == 0);
		});
		menu_bar.add(edit_menu);
	}

	/*
	 * Clears the ROI under the selected channel.
	 */
	static void clearSelectedROI(SpectrumMVC mvc) {

		int channel = mvc.actions.getSelectedChannel();
		long[] spectrum = mvc.model.getSpectrum();
		// A negative channel, a missing spectrum or a channel past the array's end leaves
		// everything as it is.
		if (channel < 0 || spectrum == null || channel*2+1 >= spectrum.length) return;
		// The array is read as two entries per channel, and the odd one is taken as the channel's
		// ROI number. Channel 100 reads element 201, and 0 means no ROI.
		int roi = (int)spectrum[channel*2+1];
		if (roi != 0) mvc.actions.clearROI(roi, true);
	}

	/*
	 * Starts a stopped run or stops a running one, as F1 does.
	 */
	static void startStop(SpectrumMVC mvc) {

		// Decides from isRunning at the moment of the click, not from the item's label.
		if (mvc.actions.isRunning()) {

			mvc.actions.stopRun();

		} else {

			mvc.actions.startRun();
		}
	}

	protected void createAcquireMenu() {

		acquire_menu = new JMenu("Acquire");
		// setRunAllowedOptions relabels run_item Start or Stop.
		run_item = keyItem(acquire_menu, "Start", key(KeyEvent.VK_F1, 0), e -> startStop(spectrum_mvc));
		keyItem(acquire_menu, "Erase", key(KeyEvent.VK_F2, 0), e -> spectrum_mvc.actions.eraseConfirm());
		acquire_menu.addSeparator();
		keyItem(acquire_menu, "Preset Time...", key(KeyEvent.VK_F4, 0), e -> spectrum_mvc.dialogs.presetTimeDialog());
		// Kept so that modeItems can disable the integral preset outside PHA mode.
		integral_item = keyItem(acquire_menu, "Integral Preset...", key(KeyEvent.VK_F5, 0), e -> spectrum_mvc.dialogs.integralDialog());
		acquire_menu.addSeparator();
		multi_run = item(acquire_menu, "Multiple Runs...", e -> spectrum_mvc.dialogs.multiRunSetupDialog());
		menu_bar.add(acquire_menu);
	}

	protected void createSettingsMenu() {

		settings_menu = new JMenu("Settings");
		// Starts unchecked; the settings menu's onOpen below copies the device's voltage state
		// into it.
		hv_check = check(settings_menu, "High Voltage On", false, e -> spectrum_mvc.actions.toggleHighVoltage(hv_check.isSelected()));
		keyItem(settings_menu, "Voltage Settings...", key(KeyEvent.VK_F3, 0), e -> spectrum_mvc.dialogs.voltageSettingsDialog());
		defaults_item = item(settings_menu, "Restore Factory Defaults", e -> spectrum_mvc.actions.restoreFactoryDefaults());
		roi_output = item(settings_menu, "ROI Output...", e -> spectrum_mvc.dialogs.roiOutputDialog());
		settings_menu.addSeparator();

		mode_menu = new JMenu("Mode");
		for (int i = 0; i < MODES.length; i++) {

			final int mode = MODES[i];
			// The listener passes the mode number from MODES, not the item's position in the menu.
			mode_items[i] = add(mode_menu, new JRadioButtonMenuItem(MODE_NAMES[i]), e -> spectrum_mvc.actions.setMode(mode));
			mode_group.add(mode_items[i]);
		}
		settings_menu.add(mode_menu);
		// The dialog kind is chosen at click time: Mossbauer when mode_state is 2, MCS otherwise.
		// modeItems disables this item in PHA mode.
		dwell_item = item(settings_menu, "Dwell Time...",
				e -> spectrum_mvc.dialogs.dwellDialog(mode_state == 2 ? DwellDialog.MOSSBAUER : DwellDialog.MCS));
		settings_menu.addSeparator();

		// The menu that DialogView.beginTemperatureCalibration names.
		temp_menu = new JMenu("Temperature Compensation");
		item(temp_menu, "Stabilization Setup...", e -> spectrum_mvc.dialogs.temperatureStabilizationSetupDialog());
		item(temp_menu, "Stabilization Parameters...", e -> spectrum_mvc.dialogs.temperatureStabilizationParametersDialog());
		// The calibration runs only when beginTemperatureCalibration returns true.
		item(temp_menu, "Temperature Calibrate", e -> {
			if (spectrum_mvc.dialogs.beginTemperatureCalibration()) spectrum_mvc.actions.tempCalibrate();
		});
		settings_menu.add(temp_menu);

		onOpen(settings_menu, () -> {
			// Without a connection, the check keeps its last state.
			if (spectrum_mvc.actions.mca_control.isConnected()) hv_check.setSelected(spectrum_mvc.actions.isVoltageOn());
		});
		menu_bar.add(settings_menu);
	}

	protected void createCalibrationMenu() {

		calibration_menu = new JMenu("Calibration");
		cal_2 = keyItem(calibration_menu, "2-Point Calibration...", key(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK),
				e -> spectrum_mvc.actions.newCalibration(2));
		cal_3 = keyItem(calibration_menu, "3-Point Calibration...", key(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK),
				e -> spectrum_mvc.actions.newCalibration(3));
		calibration_menu.addSeparator();
		cal_check = check(calibration_menu, "Calibration On", false, e -> spectrum_mvc.actions.toggleCalibration(cal_check.isSelected()));
		cal_clear = item(calibration_menu, "Clear Calibration", e -> spectrum_mvc.actions.clearCalibration());
		calibration_menu.addSeparator();
		auto_cal = item(calibration_menu, "Auto Calibrate (Cs-137)", e -> spectrum_mvc.actions.autoCalibrate());
		menu_bar.add(calibration_menu);
	}

	protected void createDisplayMenu() {

		display_menu = new JMenu("Display");
		keyItem(display_menu, "Zoom In", key(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), e -> spectrum_mvc.actions.zoomIn());
		keyItem(display_menu, "Zoom Out", key(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), e -> spectrum_mvc.actions.zoomOut());
		// Built like keyItem but as a check box, so Ctrl+L is shown next to it but not bound.
		log_check = new JCheckBoxMenuItem("Logarithmic Scale", spectrum_mvc.model.getLog()) {
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				return false;
			}
		};
		log_check.setAccelerator(key(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
		add(display_menu, log_check, e -> spectrum_mvc.actions.setLogState(log_check.isSelected()));
		item(display_menu, "Double Linear Scale", e -> {
			spectrum_mvc.actions.doubleLinearScale();
			spectrum_mvc.gui.mca_panel.requestRepaint();
		});
		grid_check = check(display_menu, "Grid", spectrum_mvc.model.draw_grid, e -> spectrum_mvc.actions.toggleGrid(grid_check.isSelected()));
		pixel_menu = new JMenu("Pixel Size");
		ButtonGroup pixel_group = new ButtonGroup();
		for (int i = 1; i <= 3; i++) {

			final int size = i;
			JRadioButtonMenuItem p = add(pixel_menu, new JRadioButtonMenuItem(i + " Pixel"), e -> spectrum_mvc.actions.adjustPixelSize(size));
			// The item matching the model's pixel size is selected; a size outside 1 to 3 leaves
			// none selected.
			p.setSelected(spectrum_mvc.model.getPixelSize() == i);
			pixel_group.add(p);
		}
		display_menu.add(pixel_menu);
		display_menu.addSeparator();
		// Toolbar and Bottom Panel start checked and are read back from the window each time the
		// display menu opens. Supplemental Toolbar is not read back.
		toolbar_check = check(display_menu, "Toolbar", true, e -> spectrum_mvc.actions.toolbarToggle(toolbar_check.isSelected()));
		sup_check = check(display_menu, "Supplemental Toolbar", true,
				e -> spectrum_mvc.actions.toggleSupplementalToolBar(sup_check.isSelected()));
		bottom_check = check(display_menu, "Bottom Panel", true, e -> spectrum_mvc.actions.toggleBottomPanel(bottom_check.isSelected()));
		display_menu.addSeparator();
		main_check = check(display_menu, "Main Spectrum", true, e -> spectrum_mvc.actions.toggleMainSpectrum(main_check.isSelected()));
		background_check = check(display_menu, "Background Spectrum", true,
				e -> spectrum_mvc.actions.toggleBackgroundSpectrum(background_check.isSelected()));
		peak_check = check(display_menu, "Peak View", false, e -> spectrum_mvc.actions.togglePeakView(peak_check.isSelected()));
		display_menu.addSeparator();
		item(display_menu, "Colors...", e -> spectrum_mvc.dialogs.ColorDialog());
		item(display_menu, "Spectrum Colors...", e -> spectrum_mvc.dialogs.spectrumColorDialog());
		item(display_menu, "Label...", e -> spectrum_mvc.dialogs.labelDialog());

		// Ctrl+L, the toolbars and the setters of other windows change these without the menu.
		onOpen(display_menu, () -> {
			// setSelected fires no ActionEvent, so these refreshes do not call the toggle
			// handlers.
			log_check.setSelected(spectrum_mvc.model.getLog());
			grid_check.setSelected(spectrum_mvc.model.draw_grid);
			main_check.setSelected(spectrum_mvc.model.isShowingMainSpectrum());
			background_check.setSelected(spectrum_mvc.model.isShowingBackground());
			// Background Spectrum can be toggled only while a background is loaded.
			background_check.setEnabled(spectrum_mvc.model.isBackgroundSpectrumLoaded());
			peak_check.setSelected(spectrum_mvc.spectrum_model.isShowingPeaks());
			bottom_check.setSelected(spectrum_mvc.gui.bottom_info.isVisible());
			toolbar_check.setSelected(spectrum_mvc.gui.complex_bar.isVisible());
		});
		menu_bar.add(display_menu);
	}

	protected void createIsotopeMenu() {

		isotope_menu = new JMenu("Isotopes");
		isotope_sub_menu = new JMenu("Isotope Library");
		isotope_menu.add(isotope_sub_menu);
		select_isotopes = item(isotope_menu, "Select Isotopes...", e -> spectrum_mvc.dialogs.isotopeSelectionDialog());
		edit_isotopes = item(isotope_menu, "Edit Library...", e -> spectrum_mvc.dialogs.isotopeEditDialog());
		save_isotopes = item(isotope_menu, "Save Library", e -> spectrum_mvc.actions.saveIsotopeLibrary());

		peak_menu = new JMenu("Measurement Peak");
		// Main.allow_isotope_measurement is read only once, here. Without it, peak_menu still
		// exists but is not added, so loadPeakSubMenu and modeItems can use it either way.
		if (Main.allow_isotope_measurement) {

			isotope_menu.addSeparator();
			item(isotope_menu, "Isotope Measurement...", e -> spectrum_mvc.dialogs.measurementDialog());
			item(isotope_menu, "Peak Finder...", e -> spectrum_mvc.dialogs.peakFinderDialog());
			isotope_menu.add(peak_menu);
		}
		menu_bar.add(isotope_menu);
	}

	protected void createDeviceMenu() {

		device_menu = new JMenu("Devices");
		item(device_menu, "Select Different Device...", e -> spectrum_mvc.actions.selectDifferentDevice());
		device_sub_menu = new JMenu("Open Device");
		device_menu.add(device_sub_menu);
		onOpen(device_menu, () -> loadDeviceSubMenu());
		menu_bar.add(device_menu);
	}

	/*** Lists ***/

	/*
	 * One check item per isotope of the library, selected as the isotope is.
	 */
	public void loadIsotopeSubMenu() {

		// The submenu is cleared first so that a reload does not duplicate items; a null library
		// leaves it empty.
		isotope_sub_menu.removeAll();
		IsotopeData[] library = spectrum_mvc.model.getIsotopeLibrary();
		if (library == null) return;

		for (int i = 0; i < library.length; i++) {

			final int index = i;
			JCheckBoxMenuItem c = new JCheckBoxMenuItem(library[i].getName(), library[i].isSelected());
			// index ties the item to the library position at load time, so this submenu must be
			// reloaded whenever the library changes order or size.
			c.addActionListener(e -> spectrum_mvc.actions.setIsotopeSelectedState(index, c.isSelected()));
			isotope_sub_menu.add(c);
		}
	}

	public void setIsotopeSelected(String name, boolean state) {

		for (int i = 0; i < isotope_sub_menu.getItemCount(); i++) {

			JMenuItem m = isotope_sub_menu.getItem(i);
			// The match is exact and case-sensitive, and every item with that text is set. getItem
			// gives null for entries that are not menu items, hence the null check.
			if (m != null && m.getText().equals(name)) m.setSelected(state);
		}
	}

	/*
	 * Without an isotope library the isotope items are disabled.
	 */
	public void isotopeLibraryState(boolean b) {

		isotope_sub_menu.setEnabled(b);
		select_isotopes.setEnabled(b);
		edit_isotopes.setEnabled(b);
		save_isotopes.setEnabled(b);
	}

	/*
	 * The devices found; choosing one opens it in a new window.
	 */
	public void loadDeviceSubMenu() {

		device_sub_menu.removeAll();
		// Rebuilt each time the Devices menu opens; an empty list leaves the submenu disabled.
		String[] devices = spectrum_mvc.actions.getAllDevices();

		for (String d : devices) {

			JMenuItem m = new JMenuItem(d);
			m.addActionListener(e -> DeviceSelectionPanel.open(d, spectrum_mvc));
			device_sub_menu.add(m);
		}
		device_sub_menu.setEnabled(devices.length > 0);
	}

	/*
	 * The peaks of the activity library; choosing one makes it the measured peak.
	 */
	public void loadPeakSubMenu() {

		peak_menu.removeAll();
		// A fresh group, because the old one still holds the removed items.
		peak_group = new ButtonGroup();
		// With no peak names, the submenu stays empty and is disabled below.
		String[] peaks = spectrum_mvc.spectrum_model.getPeakNames();
		if (peaks != null) {

			for (String p : peaks) {

				// Each radio starts selected when peakMatch returns true for its name.
				JRadioButtonMenuItem r = new JRadioButtonMenuItem(p, spectrum_mvc.spectrum_model.peakMatch(p));
				r.addActionListener(e -> spectrum_mvc.actions.setIsotopeMeasurementPeak(p));
				peak_group.add(r);
				peak_menu.add(r);
			}
		}
		peak_menu.setEnabled(peaks != null && mode_state == 0);
	}

	public void setSelectedPeak(String name) {

		for (int i = 0; i < peak_menu.getItemCount(); i++) {

			JMenuItem m = peak_menu.getItem(i);
			// Selecting one radio in peak_group deselects the others.
			if (m != null && m.getText().equals(name)) m.setSelected(true);
		}
	}

	public void clearPeakGroup() {

		peak_group.clearSelection();
	}

	/*** States ***/

	/*
	 * b is true when a device is open: the acquisition and instrument items follow it.
	 */
	public void setEnableState(boolean b) {

		device_enabled = b;
		acquire_menu.setEnabled(b);
		settings_menu.setEnabled(b);
		save_setup.setEnabled(b);

		// Only the types whose title shows a mode switch modes; the UCS20 has no Amp or Direct In.
		int type = spectrum_mvc.actions.mca_control.getDeviceType();
		// The mode menu needs an open device of one of the three types listed.
		mode_menu.setEnabled(b && (type == MCAController.PCI_CARD || type == MCAController.UCS30 || type == MCAController.UCS20));
		// Positions 1 and 2 are modes 4 and 3; they are shown again for any other type.
		mode_items[1].setVisible(type != MCAController.UCS20);
		mode_items[2].setVisible(type != MCAController.UCS20);
		// Only a UCS30 takes the ROI output settings (see MCAController.setROIWidth).
		roi_output.setEnabled(b && type == MCAController.UCS30);
		// The radio follows the device's own mode only while connected; otherwise the last
		// selection stays.
		if (b && spectrum_mvc.actions.mca_control.isConnected()) setMode(spectrum_mvc.actions.getMode());

		// The submenu shows only with a device, the model's temp_stabilization flag and
		// Main.allow_temperature_stabilization.
		toggleTemperatureSubMenu(b && spectrum_mvc.model.temp_stabilization);
		// Reapplies the run state with the new device_enabled, which open_setup and auto_cal
		// depend on.
		setRunAllowedOptions(running);
	}

	public void PHAState() {

		mode_state = 0;
		modeItems();
	}

	public void MCSState() {

		mode_state = 1;
		modeItems();
	}

	public void mossState() {

		mode_state = 2;
		modeItems();
	}

	/*
	 * PHA modes have ROIs, calibration and isotopes; MCS and Mossbauer have a dwell time.
	 */
	protected void modeItems() {

		boolean pha = mode_state == 0;
		roi_input_check.setEnabled(pha);
		roi_view_check.setEnabled(pha);
		// Show ROIs is forced on when PHA mode starts and off in the other modes, whatever the
		// user chose before.
		roi_view_check.setSelected(pha);
		cal_2.setEnabled(pha);
		cal_3.setEnabled(pha);
		// auto_cal also needs an open device, as remembered by setEnableState.
		auto_cal.setEnabled(pha && device_enabled);
		integral_item.setEnabled(pha);
		isotope_menu.setEnabled(pha);
		radon_item.setEnabled(pha);
		peak_check.setEnabled(pha);
		// Enabled only after loadPeakSubMenu has put peaks in it.
		peak_menu.setEnabled(pha && peak_menu.getItemCount() > 0);
		dwell_item.setEnabled(!pha);
		toggleCalibrationEnable(pha && spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE);
	}

	public void setMode(int mode) {

		for (int i = 0; i < MODES.length; i++) {

			if (MODES[i] == mode) {

				// Returns at the first match; a mode not in MODES leaves no radio selected.
				mode_items[i].setSelected(true);
				return;
			}
		}
		mode_group.clearSelection();
	}

	/*
	 * b is true while a run goes on: the start item stops, and the items that change the
	 * instrument's setup or its data wait for the end of the run.
	 */
	public void setRunAllowedOptions(boolean b) {

		running = b;
		run_item.setText(b ? "Stop" : "Start");
		// Opening a setup needs a device and no run.
		open_setup.setEnabled(device_enabled && !b);
		defaults_item.setEnabled(!b);
		multi_run.setEnabled(!b);
		load_window.setEnabled(!b);
		auto_cal.setEnabled(device_enabled && !b && mode_state == 0);
		// Only the enabled state changes here; whether the menu shows is left to
		// toggleTemperatureSubMenu.
		temp_menu.setEnabled(!b);
	}

	public void toggleCalibrationCheck(boolean b) {

		// Sets the check without an ActionEvent, so toggleCalibration is not called again.
		cal_check.setSelected(b);
	}

	/*
	 * b is true when the spectrum has a calibration to show or clear.
	 */
	public void toggleCalibrationEnable(boolean b) {

		cal_check.setEnabled(b);
		cal_clear.setEnabled(b);
	}

	public void toggleROISubMenu(boolean b) {

		roi_menu.setEnabled(b);
		// The ROI Input check follows b without calling toggleROIInput.
		roi_input_check.setSelected(b);
	}

	/*
	 * The temperature submenu shows only for instruments that report a temperature.
	 */
	public void toggleTemperatureSubMenu(boolean b) {

		// The submenu shows only when both b and Main.allow_temperature_stabilization are true.
		temp_menu.setVisible(b && Main.allow_temperature_stabilization);
	}

	public void enableClearROI(boolean b) {

		clear_roi.setEnabled(b);
	}

	public void toggleClearROIEnabled(boolean b) {

		// Does the same as enableClearROI.
		enableClearROI(b);
	}

	/*
	 * A stripped spectrum has no background left to strip or show.
	 */
	public void spectrumStripped() {

		strip_bg.setEnabled(false);
		strip_iso.setEnabled(false);
		strip_iso_net.setEnabled(false);
		// The display menu's onOpen re-enables Background Spectrum whenever a background is still
		// loaded.
		background_check.setEnabled(false);
	}
}
