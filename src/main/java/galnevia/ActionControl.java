package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JFrame;

/*
 * The ActionControl class is the central model/controller class in the system.  Any operation that does more than
 * simple setting or updating of values should be routed through the ActionControl class.  The exit of the main loop
 * is here (exitApplication()) as well as control over all other sub controllers.
 */
public class ActionControl implements Printable {

	/**
	 * Spectrum arrays in this class hold two values per channel: the count of channel c sits at
	 * index 2c and its ROI number at 2c+1, where 0 means no ROI. Loops that step by 2 from an even
	 * index read counts, and loops that start at an odd index read ROI numbers.
	 */
	SpectrumMVC 					spectrum_mvc;

	MCAController 					mca_control;
	FileControl 					file_control;
	ThreadControl					thread_control;
	PrintSpectrumControl 			print_spectrum_control;
	IsotopeActivityControl			isotope_activity;

	PrinterJob 						job;
	PageFormat 						actionPageFormat = null;
	Image 							page;
	boolean 						print_preview = false;
	boolean 						data_report = false;

	/**
	 * Load types for opening spectra.
	 */
	static final int 				NEW_SPECTRUM_MVC = 1;
	static final int 				SPECTRUM_LOAD = 2;
	static final int 				BACKGROUND_LOAD = 3;

	/**
	 * Format selectors for getTime(); any other value falls back to the 12-hour format without
	 * milliseconds.
	 */
	static final int 				MCS_TIME = 1;
	static final int 				SAVE_TIME = 2;

	/**
	 * setVoltagePolarity() and setInputVoltagePolarity() ignore any value other than these two.
	 */
	static final int 				POSITIVE_POLARITY = 1;
	static final int 				NEGATIVE_POLARITY = 0;

	public ActionControl(SpectrumMVC mvc) {

		spectrum_mvc = mvc;
		file_control = new FileControl(spectrum_mvc);
		mca_control = new MCAController(spectrum_mvc);
		thread_control = new ThreadControl(spectrum_mvc);
		print_spectrum_control = new PrintSpectrumControl(spectrum_mvc);
		isotope_activity = new IsotopeActivityControl(spectrum_mvc);
	}

	/*
	 * Method: getAllDevices()
	 *
	 * Returns an array of Strings containing the full name of all available/detected devices.
	 */
	public String[] getAllDevices() {

		int length = 0;
		int ret_index = 0;
		String[] ucs30 = null;
		String[] ucs20 = null;
		String[] pci = null;
		String[] mini = null;
		String[] ra100 = null;

		// A family is queried only when Main allows it; a family that is not allowed leaves its
		// array null and adds nothing to the list.
		if (Main.allow_UCS30) ucs30 = spectrum_mvc.model.getUCS30Comm().updateDevices();
		if (Main.allow_UCS20) ucs20 = spectrum_mvc.model.getUCS20Comm().updateDevices();
		if (Main.allow_PCI) pci = spectrum_mvc.model.getPCIComm().getLocalDevices();
		if (Main.allow_minimca) mini = spectrum_mvc.model.getMiniMCAComm().getLocalDevices();
		if (Main.allow_ra100) ra100 = spectrum_mvc.model.getRA100Comm().getLocalDevices();


		if (ucs30 != null) 	length += ucs30.length;
		if (ucs20 != null) 	length += ucs20.length;
		if (pci != null) 	length += pci.length;
		if (mini != null) 	length += mini.length;
		if (ra100 != null) 	length += ra100.length;


		// The result keeps the order UCS30, UCS20, PCI, MiniMCA, RA100. With nothing detected it is an
		// empty array, never null.
		String[] ret_string = new String[length];

		if (ucs30 != null) {
			for (ret_index = 0; ret_index < ucs30.length; ret_index++) {
				ret_string[ret_index] = ucs30[ret_index];
			}
		}
		if (ucs20 != null) {
			// Each later family is copied at offset ret_index, which is the number of entries
			// already written; e.g. 2 UCS30 and 3 UCS20 entries put the UCS20 names at indices 2
			// to 4.
			for (int i = ret_index; i < ucs20.length+ret_index; i++) {
				ret_string[i] = ucs20[i-ret_index];
			}
			ret_index += ucs20.length;
		}
		if (pci != null) {
			for (int i = ret_index; i < pci.length+ret_index; i++) {
				ret_string[i] = pci[i-ret_index];
			}
			ret_index += pci.length;
		}
		if (mini != null) {
			for (int i = ret_index; i < mini.length+ret_index; i++) {
				ret_string[i] = mini[i-ret_index];
			}
			ret_index += mini.length;
		}
		if (ra100 != null) {
			for (int i = ret_index; i < ra100.length+ret_index; i++) {
				ret_string[i] = ra100[i-ret_index];
			}
			ret_index += ra100.length;
		}


		String[] in_use = file_control.getDevicesInUse();
		if (in_use != null) {

			for (int i = 0; i < ret_string.length; i++) {

				String device = ret_string[i];
				// "PCI Card:" has 9 characters, so substring(10) also drops the character after
				// it; "PCI Card: ABC" is compared as "ABC".
				if (device.startsWith("PCI Card:")) {
					device = device.substring(10);
				}
				for (int j = 0; j < in_use.length; j++) {
					// Usage-file entries match by prefix, and every matching entry prepends one
					// more "*".
					if (in_use[j].startsWith(device)) {
						ret_string[i] = "*" + ret_string[i];
					}
				}
			}
		}

		return ret_string;
	}

	/*
	 * Method: getAvailableDevice()
	 *
	 * Returns the name of the first detected device that is not listed in the usage file, or null.
	 * This method is currently used to determine what device a new window instance should open.
	 */
	public String getAvailableDevice() {

		int length = 0;
		int ret_index = 0;
		String[] ucs30 = null;
		String[] ucs20 = null;
		String[] pci = null;

		// Only UCS30, UCS20 and PCI devices are candidates here; MiniMCA and RA100 units are never
		// returned.
		if (Main.allow_UCS30) ucs30 = spectrum_mvc.model.getUCS30Comm().updateDevices();
		if (Main.allow_UCS20) ucs20 = spectrum_mvc.model.getUCS20Comm().updateDevices();
		if (Main.allow_PCI) pci = spectrum_mvc.model.getPCIComm().getLocalDevices();


		if (ucs30 != null) 	length += ucs30.length;
		if (ucs20 != null) 	length += ucs20.length;
		if (pci != null) 	length += pci.length;

		String[] ret_string = new String[length];

		if (ucs30 != null) {
			for (ret_index = 0; ret_index < ucs30.length; ret_index++) {
				ret_string[ret_index] = ucs30[ret_index];
			}
		}
		if (ucs20 != null) {
			for (int i = ret_index; i < ucs20.length+ret_index; i++) {
				ret_string[i] = ucs20[i-ret_index];
			}
			ret_index += ucs20.length;
		}
		if (pci != null) {
			for (int i = ret_index; i < pci.length+ret_index; i++) {
				ret_string[i] = pci[i-ret_index];
			}
		}

		System.out.println("Device List");
		if (ret_string.length == 0) {
			System.out.println("\tEmpty");
		} else {
			for (String s : ret_string) {
				System.out.println("\t" + s);
			}
		}



		System.out.println("*********** getAvailableDevice calling getDevicesInUse");

		// Check against usage file.
		String[] in_use = file_control.getDevicesInUse();
		// When the usage file yields null, no comparison happens and null is returned even if
		// devices were detected.
		if (in_use != null) {

			// Only the inner loop sets dev_in_use. With an empty usage list it stays true for
			// every device, so null is returned.
			boolean dev_in_use = true;

			for (int i = 0; i < ret_string.length; i++) {

				String d = ret_string[i];
				if (d.startsWith("PCI Card:")) {
					d = d.substring(10);
				}

				for (int j = 0; j < in_use.length; j++) {

					if (in_use[j].startsWith(d)) {

						dev_in_use = true;
						break;

					} else {

						dev_in_use = false;
					}

				}

				if (!dev_in_use) {

					// The returned name has the "PCI Card:" prefix already removed, unlike the
					// entries of getAllDevices().
					return d;
				}

			}
		}

		return null;
	}

	/*
	 * Method: openDevice(String device_name)
	 *
	 * Programatic open of the given device.
	 */
	public synchronized boolean openDevice(String s) {

		// Synchronized so two opens on this controller cannot interleave. loading_hex is raised
		// for the whole open; a branch clears it once the device runs from RAM, and an open that
		// fails clears it at the end.
		System.out.println("Open Device: '" + s + "'");
		spectrum_mvc.model.loading_hex = true;
		boolean successful_open = false;

		s = s.trim();

		// For PCI devices open keeps the trimmed input. USB branches replace it with "<type> <last
		// word>", and on success that string becomes the device name.
		String open = s;
		// A leading "*" is the in-use mark added by getAllDevices(); only the first one is
		// removed.
		if (s.startsWith("*")) {

			s = s.substring(1);
		}

		System.out.println("Open " + s);

		// The device types set below are read by getTitle() and getDeviceString().
		if (s.startsWith("CW100") && Main.allow_PCI) {

			if (!spectrum_mvc.model.getPCIComm().openComm(s)) {

				successful_open = false;

			} else {

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getPCIComm());
				mca_control.setDeviceType(MCAController.CW100_CARD);
				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					if (loadHexFile()) {

						mca_control.jumpToRam();

					}
					// The load dialog is closed whether or not the hex load worked; for CW100 a
					// failed load still leaves the open counted as successful.
					spectrum_mvc.dialogs.killOCLoadDialog();

				} else {

					spectrum_mvc.model.loading_hex = false;
				}

				successful_open = true;

			}

		} else if (s.startsWith("ICSPCI") && Main.allow_PCI) {

			if (!spectrum_mvc.model.getPCIComm().openComm(s)) {

				successful_open = false;

			} else {

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getPCIComm());
				mca_control.setDeviceType(MCAController.PCI_CARD);
				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					if (loadHexFile()) {

						mca_control.jumpToRam();

					}
					spectrum_mvc.dialogs.killOCLoadDialog();

					// ICSPCI data is erased only on this first-load path, after the jump to RAM.
					mca_control.eraseData();

				} else {

					spectrum_mvc.model.loading_hex = false;
				}

				successful_open = true;

				spectrum_mvc.model.loading_hex = false;
				// This always ends with the negative-voltage and ROI-shaping flags cleared, because
				// only UCS30 reads the option characters.
				parseParameters(MCAController.PCI_CARD);
			}

		} else if (s.startsWith("PCI_8K") && Main.allow_PCI) {

			if (!spectrum_mvc.model.getPCIComm().openComm(s)) {

				successful_open = false;

			} else {

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getPCIComm());
				mca_control.setDeviceType(MCAController.PCI8K_CARD);

				successful_open = true;

				spectrum_mvc.model.loading_hex = false;
				parseParameters(MCAController.PCI_CARD);
			}

		} else if (s.startsWith("UCS30") && Main.allow_UCS30) {

			String[] split = s.split(" ");

			// The last space-separated word identifies the unit; e.g. "UCS30 Device 12" opens
			// "UCS30 12".
			open = "UCS30 " + split[split.length-1];
			System.out.println("open string = '" + open + "'");

			if (spectrum_mvc.model.getUCS30Comm().openComm(open)) {

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getUCS30Comm());
				mca_control.setDeviceType(MCAController.UCS30);
				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					// Only this branch treats a failed hex load as a failed open. The device is
					// reset to NO_DEVICE and false is returned before the usage file is touched.
					if (loadHexFile()) {

						mca_control.jumpToRam();

					} else {

						System.out.println("Hex Load Timed Out, Problem");
						deviceOpenFailed();
						spectrum_mvc.dialogs.killOCLoadDialog();

						return false;
					}

					spectrum_mvc.dialogs.killOCLoadDialog();

				} else {

					spectrum_mvc.model.loading_hex = false;
				}

				// This is the only call that reads the option characters of the parm string.
				parseParameters(MCAController.UCS30);

				// The monitor thread is stored in the model so that closeDevice() and the exit
				// methods can end it. Every USB branch passes 2 as its first argument.
				DeviceMonitorThread dmt = new DeviceMonitorThread(2, spectrum_mvc);
				dmt.start();
				spectrum_mvc.model.monitor_thread = dmt;

				successful_open = true;

			}

		} else if (s.startsWith("UCS20") && Main.allow_UCS20) {

			String[] split = s.split(" ");
			open = "UCS20 " + split[split.length-1];

			if (spectrum_mvc.model.getUCS20Comm().openComm(open)) {

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getUCS20Comm());
				mca_control.setDeviceType(MCAController.UCS20);
				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					if (loadHexFile()) {

						mca_control.jumpToRam();

					}

					spectrum_mvc.dialogs.killOCLoadDialog();


				} else {

					spectrum_mvc.model.loading_hex = false;
				}

				// For UCS20 the parm string is not read at all and both flags are cleared.
				parseParameters(MCAController.UCS20);

				DeviceMonitorThread dmt = new DeviceMonitorThread(2, spectrum_mvc);
				dmt.start();
				spectrum_mvc.model.monitor_thread = dmt;

				successful_open = true;
			}

		} else if (s.startsWith("MiniMCA") && Main.allow_minimca) {

			String[] split = s.split(" ");
			open = "MiniMCA " + split[split.length-1];

			if (spectrum_mvc.model.getMiniMCAComm().openComm(open)) {

				System.out.println("Open " + open + " successful");

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getMiniMCAComm());
				mca_control.setDeviceType(MCAController.MINIMCA);

				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					if (loadHexFile()) {

						mca_control.jumpToRam();

					}
					spectrum_mvc.dialogs.killOCLoadDialog();

				} else {

					System.out.append("Open Failed!");
					spectrum_mvc.model.loading_hex = false;
				}

				DeviceMonitorThread dmt = new DeviceMonitorThread(2, spectrum_mvc);
				dmt.start();
				spectrum_mvc.model.monitor_thread = dmt;

				successful_open = true;
			}

		} else if (s.startsWith("RA100") && Main.allow_ra100) {

			String[] split = s.split(" ");
			open = "RA100 " + split[split.length-1];

			if (spectrum_mvc.model.getRA100Comm().openComm(open)) {

				System.out.println("Open " + open + " successful");

				spectrum_mvc.model.setDevice(spectrum_mvc.model.getRA100Comm());
				mca_control.setDeviceType(MCAController.RA100);
				mca_control.setAcquireState(true);
				mca_control.setAcquireState(false);

				int in_ram = mca_control.inRam();
				if (in_ram == 0) {

					/* Not running from RAM yet: load the hex file and jump to it */
					spectrum_mvc.dialogs.ocLoadDialog();
					if (loadHexFile()) {

						mca_control.jumpToRam();

					}
					spectrum_mvc.dialogs.killOCLoadDialog();

				} else {

					System.out.append("Open Failed!");
					spectrum_mvc.model.loading_hex = false;
				}

				DeviceMonitorThread dmt = new DeviceMonitorThread(2, spectrum_mvc);
				dmt.start();
				spectrum_mvc.model.monitor_thread = dmt;

				successful_open = true;
			}

		}

		if (successful_open) {

			// On success the ROI numbers already set in the device are claimed, the device name is
			// stored, and the device's usage description is added to the usage file. closeDevice()
			// removes that same description.
			setInitialROI();
			spectrum_mvc.model.setDeviceName(open);
			file_control.addInstrumentToUsageFile(spectrum_mvc.model.getDevice().getUsageDescription());

		} else {

			spectrum_mvc.model.loading_hex = false;
		}

		return successful_open;
	}

	protected void deviceOpenFailed() {

		// launchRunResume() and the getters that fall back to saved spectrum values test for
		// NO_DEVICE.
		spectrum_mvc.model.setDevice(null);
		mca_control.setDeviceType(MCAController.NO_DEVICE);
	}

	/*
	 *	Method: postLaunchOpen()
	 *
	 *	Performs any needed setup once we have a device open.  This is done after the user clicks on the
	 *	desired device and we send the open command to the MCAController.  Once that is successful,
	 *	we then open up a GUI, rather than try to pass the GUI to the MCAController object.
	 */
	public void postLaunchOpen() {

		String new_title = getTitle();
		spectrum_mvc.gui.setTitle(new_title);
		spectrum_mvc.gui.complex_bar.setEnableState(true);
		spectrum_mvc.gui.menu.setEnableState(true);
		spectrum_mvc.gui.popup_menu.setPopupEnableState(true);

		// A loaded config file supplies gain, discriminators and mode. These are read back from
		// the instrument only when no config file is loaded.
		if (!spectrum_mvc.actions.file_control.loadConfigFile()) {

			// If no config file selected, post values from the current instrument.
			System.out.println("No Config File Found");
			int i = getConversionGain();
			System.out.println("Conversion Gain = " + i);
			spectrum_mvc.gui.mca_panel.updateConversionGain(i);
			spectrum_mvc.model.setCurrentConversionGain(i);
			spectrum_mvc.model.setZoomLevel(spectrum_mvc.model.getCurrentConversionGain());
			spectrum_mvc.gui.mca_panel.updateULDR(getULDR());


			int mode = getMode();
			// Mode groups used here and in setMode(): 1 and 2 are MCS, 5 and 6 are Mossbauer,
			// anything else is PHA.
			if (mode == 1 || mode == 2) {

				setMCSState();

			} else if (mode == 5 || mode == 6){

				setMossbauerState();

			} else {

				setPHAState(mode);
			}

			spectrum_mvc.gui.menu.setMode(mode);

		} else {

			System.out.println("Config File loaded");
		}

		updateSpectrum();

		// A temperature of 1000 leaves temperature stabilization off; any other reading turns it
		// on and shows its menu.
		if (mca_control.getTemperature() != 1000) {

			spectrum_mvc.model.temp_stabilization = true;
			spectrum_mvc.gui.menu.toggleTemperatureSubMenu(true);
		}

	}

	/*
	 * Method: postLaunchDeviceLoss()
	 *
	 * Alter state to reflect the loss of a device in use.
	 */
	public void postLaunchDeviceLoss() {

		// closeDevice() needs the model's device still set, because it reads that device's usage
		// description. The serial number is cleared so getSerialNumber() reads it again from the
		// next device.
		closeDevice();

		spectrum_mvc.model.setSerialNumber(null);

		spectrum_mvc.gui.complex_bar.setEnableState(false);
		spectrum_mvc.gui.menu.setEnableState(false);
		spectrum_mvc.gui.popup_menu.setPopupEnableState(false);

	}

	/*
	 * Method: selectDifferentDevice()
	 *
	 * Opens a new window for device selection when more than one device is present.
	 */
	public void selectDifferentDevice() {

		String[] devices = getAllDevices();
		if (devices.length > 1) {

			Dimension window_size = spectrum_mvc.gui.getSize();

			SpectrumMVC opened = new SpectrumMVC(true, false, window_size, spectrum_mvc.md_mvc);
			// A cancelled open of a device in use leaves no window
			if (opened.isOpenCanceled()) DeviceSelectionPanel.closeCanceled(opened);

		} else if (devices.length == 1) {

			spectrum_mvc.dialogs.warningDialog("Only one device (" + devices[0] + ") present", "Unable to Select New Device");

		} else {

			spectrum_mvc.dialogs.warningDialog("No devices detected", "Error");
		}
	}

	/*
	 * Method: gracefulReconnect()
	 *
	 * Reopens the only detected device, or lets the user pick one when several are present.
	 */
	public void gracefulReconnect() {

		System.out.println("Graceful Reconnect");

		String[] devices = getAllDevices();

		for (String s : devices) {

			System.out.println("\t" + s);
		}

		// With exactly one device it is reopened without asking; with any other count, including
		// none, the selection dialog decides.
		if (devices.length == 1) {

			if (openDevice(devices[0])) {

				postLaunchOpen();
			}

		} else {

			String open_device = spectrum_mvc.dialogs.deviceSelectionDialog(devices);

			System.out.println("Try to open: " + open_device);
			if (openDevice(open_device)) {

				postLaunchOpen();
			}
		}
	}

	/*
	 * Method: restoreFactoryDefaults()
	 *
	 * Restores all factory defaults to the connected device.
	 */
	public void restoreFactoryDefaults() {

		// The presets are all set to 0, so none of them triggers the mutual resets in
		// setPresetLiveTime() and setPresetRealTime(). On type 3 the discriminators below become
		// device values 255 and 25.
		setCoarseGain(0);
		setFineGain(1);
		toggleHighVoltage(false);
		setHighVoltage(0);
		setPresetRealTime(0);
		setPresetLiveTime(0);
		setPresetIntegral(0,0);
		setPresetPasses(0);
		setULDR(1023);
		setLLDR(100);
		setMode(0);
		setDwellIndex(1, false);
		setVoltagePolarity(POSITIVE_POLARITY);
		setInputVoltagePolarity(POSITIVE_POLARITY);

		spectrum_mvc.spectrum_model.restoreFactoryROIColors();
	}

	/*
	 * Method: closeDevice()
	 *
	 */
	public void closeDevice() {

		// Requires a device to be set. The usage description is read before the device is closed,
		// and it is the key removed from the usage file.
		String device = spectrum_mvc.model.getDevice().getUsageDescription();
		if (spectrum_mvc.model.monitor_thread != null) spectrum_mvc.model.monitor_thread.endWatch();
		file_control.removeInstrumentFromUsageFile(device);
		stopAutoCalibrate();
		mca_control.closeDevice();

	}

	/*
	 * Method: exitApplication()
	 *
	 * This is the central application exit method, from all places from which the application can exit.
	 */
	public void exitApplication() {

	    // A file-view spectrum is removed from md_mvc when its window exits.
	    if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

	        if (spectrum_mvc.md_mvc != null) {

	            spectrum_mvc.md_mvc.md_model.removeFileViewSpectrum();

	        }

	    }

		if (spectrum_mvc.model.device != null) {

			// Exceptions while stopping the run, switching off voltage, writing the config or
			// closing are only logged, so the window is still disposed and the window count still
			// drops.
			try{

				if (isRunning() && (spectrum_mvc.dialogs.haltActiveRun() == true)) {

						stopRun();

				}

				if (isVoltageOn() && (spectrum_mvc.dialogs.turnOffVoltageDialog() == true)) {

					toggleHighVoltage(false);
				}

				file_control.writeConfigFile();

				closeDevice();

			} catch (Exception e) {

				System.out.println("Exit Application Exception: " + e.getMessage());
			}
		}

		if (spectrum_mvc.model.monitor_thread != null) {
			spectrum_mvc.model.monitor_thread.endWatch();
		}

		if (spectrum_mvc.gui != null) {

			spectrum_mvc.gui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			spectrum_mvc.gui.dispose();
		}

		// active_window_count is shared by all windows; the process exits only when the last one
		// closes.
		Main.active_window_count--;
		if (spectrum_mvc.md_mvc != null) spectrum_mvc.md_mvc.md_model.removeDevice(spectrum_mvc.model.getDeviceName());

		if (Main.active_window_count == 0) System.exit(0);
	}

	/*
	 * Method: exitApplicationNoDialogs()
	 *
	 */
	public void exitApplicationNoDialogs() {

		if (spectrum_mvc.model.device != null) {

			try{

				if (isRunning() && (spectrum_mvc.dialogs.haltActiveRun() == true)) {

						stopRun();
				}

				file_control.writeConfigFile();

				closeDevice();

			} catch (Exception e) {

				System.out.println("Exit Application Exception: " + e.getMessage());
			}

		}

		if (spectrum_mvc.model.monitor_thread != null) {
			spectrum_mvc.model.monitor_thread.endWatch();
		}

		if (spectrum_mvc.gui != null) {

			spectrum_mvc.gui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			spectrum_mvc.gui.dispose();
		}

		Main.active_window_count--;
		if (Main.active_window_count == 0) System.exit(0);
	}

	/*
	 * Method: getTitle()
	 *
	 * This method is used to set the title for any instrument specific window on the MCA.
	 */
	public String getTitle() {

		// Only UCS30, PCI_CARD and UCS20 titles include the acquisition mode. UCS20 uses its
		// own table of mode names.
		String title = "No Device Connected";

		int sn = getSerialNumber();
		int device = mca_control.getDeviceType();
		boolean read_type = false;

		if (device == MCAController.UCS30) {

			title = "UCS30 - SN: " + sn;
			read_type = true;

		} else if (device == MCAController.PCI_CARD) {

			title = "PCI Card - SN: " + sn;
			read_type = true;

		} else if (device == MCAController.CW100_CARD) {

			title = "CareWise PCI Card - SN: " + sn;

		} else if (device == MCAController.UCS20) {

			title = "UCS20 - SN: " + sn;
			read_type = true;

		} else if (device == MCAController.MINIMCA) {

			title = "MiniMCA - SN: " + sn;

		} else if (device == MCAController.RA100) {

			title = "RA100 - SN: " + sn;

		} else if (device == MCAController.PCI8K_CARD) {

			title = "PCI8K - SN: " + sn;

		}

		if (read_type) {

			int mode = getMode();

			if (device == MCAController.UCS20) {

				if (mode == 0) {

					title += " - PHA";

				} else if (mode == 1) 	{

					title += " - MCS Internal";

				} else if (mode == 2) {

					title += " - MCS External";

				} else if (mode == 5) {

					title += " - Mossbauer Internal";

				} else if (mode == 6) {

					title += " - Mossbauer External";
				}

			} else {

				if (mode == 0) {

					title += " - PHA PreAmp In";

				} else if (mode == 1) {

					title += " - MCS Internal";

				} else if (mode == 2){

					title += " - MCS External";

				} else if (mode == 4) {

					title += " - PHA Amp In";

				} else if (mode == 3) {

					title += " - PHA Direct In";

				} else if (mode == 5) {

					title += " - Mossbauer Internal";

				} else if (mode == 6){

					title += " - Mossbauer External";
				}



			}

		}


		return title + " " + " - version 1.2.00B USB";

	}

	/*
	 * Method: getSerialNumber()
	 *
	 * Returns the serial number of the connected device.
	 */
	public int getSerialNumber() {

		// The serial number is cached in the model after the first successful read;
		// postLaunchDeviceLoss() clears it.
		Integer sn = spectrum_mvc.model.getSerialNumber();

		if (spectrum_mvc.model.getSerialNumber() != null) {

			return sn;

		} else {

			sn = -1;
		}

		// UCS20 takes the number from its open device instead of the parm string.
		if ((mca_control != null) && (mca_control.getDeviceType() == MCAController.UCS20)) {

			sn = ((UCS20Comm)spectrum_mvc.model.getDevice()).ucs20_comm.getOpenDevice().getSerialNumber();
			spectrum_mvc.model.setSerialNumber(sn);

			return sn;
		}

		String parms = mca_control.getParm();
		if (parms != null) {

			try {

				// The third space-separated word of the parm string is the serial number; e.g. "A
				// 2048 5012" gives 5012, and getMaxConversionGain() reads 2048 from the same
				// string. With fewer words, -1 is cached; a third word that is not a number
				// returns -1 without caching.
				String[] split = parms.split(" ");

				if (split.length >= 3) {

					sn = new Integer(split[2]);

				}

				spectrum_mvc.model.setSerialNumber(sn);

			} catch (Exception e) {

				return -1;
			}
		}

		return sn;
	}

	/*
	 * Method: calculateFineGainValue(int value)
	 *
	 * Calculates and returns the equivalent float value of the current fine gain.
	 */
	public double calculateFineGainValue(int value) {

		// Each fine gain step adds 0.005859375 to a base of 1.0; e.g. 0 gives 1.0 and 128 gives
		// 1.75.
		double d = .005859375;

		d = d * value + 1.0;

		return d;
	}

	/*
	 * Method: calculateFineGainForDevice(double value)
	 *
	 * Calculates and returns the equivalent integer device value of the given gain value
	 */
	public int calculateFineGainForDevice(double value) {

		double d = .005859375;

		// The cast truncates toward zero, so a fractional step is dropped.
		int i = (int)((value - 0.99)/d);

		return i;
	}

	/*
	 * Method: getYAxisLabels()
	 *
	 */
	public String[] getYAxisLabels() {

		return spectrum_mvc.model.yAxisLabels();
	}

	/*
	 * Method: newCalibration(int size)
	 *
	 * Clears the calibration points and launches the calibration point dialog.  "size" is the number of points.
	 */
	public void newCalibration(int size) {

		spectrum_mvc.model.clearCalPoints();
		spectrum_mvc.model.clearDoubleCalPoints();
		spectrum_mvc.dialogs.calibratePoints(1, size, null);
	}

	/**************************
	 * 	Peak Finding Algorithims
	 *************************/

	/*
	 * Method: getFarPeak(long[] cut, int back)
	 *
	 * Searches from the high end of the spectrum downward for the next peak.
	 * "back" is the number of channels from the top that are skipped.
	 * "cut" is the spectrum data; the current spectrum is used when null.
	 */
	public int getFarPeak(long[] cut, int back) {

		double peak_fall 		= .85;
		int count_window 		= 10;
		int minimum_counts 		= 8;

		int minC 			= 0;
		int maxC 			= (count_window + back);
		int maxChannel 		= -1;
		long max_value 		= -1;

		if (cut == null) {

			cut = spectrum_mvc.model.getSpectrum();
		}

		// i walks the even (count) indices downward one channel per step, starting
		// count_window+back channels below the top. E.g. with 1024 channels and back 423, i starts
		// at 2048 - 866 = 1182, which is channel 591.
		for (int i = cut.length - maxC*2; i >= minC; i -= 2) {

			// The search stops with -1 near the bottom, once i is less than count_window.
			if ((i - count_window) < 0) {

				return -1;
			}

			// The window sums 2*count_window+1 channels centred on channel i/2, i.e. 21 channels
			// from i/2-10 to i/2+10.
			long current_value = getCounts(i-2*count_window, i+2*count_window, cut);

			// Removes noise induced peaks.
			if (current_value > max_value && (current_value > minimum_counts * (count_window))) {

				max_value = current_value;
				maxChannel = i/2;

			}

			// A peak ends once a window falls below 85% of the best window so far; with a best of
			// 1000 the search returns at the first window under 850. The noise threshold above
			// requires more than 8 * 10 = 80 counts in the whole window.
			if (current_value < max_value * peak_fall) {

				return maxChannel;
			}

		}

		// Reaching channel 0 without such a fall returns -1, even if a maximum was recorded.
		return -1;
	}

	/*
	 * Method: getFarPeakG(long[] cut, int back)
	 *
	 * Same as getFarPeak(), using the peak search settings of the spectrum model.
	 *	"back" is the number of channels from the top that are skipped.
	 * 	"cut" is the spectrum data; the current spectrum is used when null.
	 *
	 */
	public int getFarPeakG(long[] cut, int back) {

		int smoothing_window 	= spectrum_mvc.spectrum_model.getPeakSmoothingWindow();
		int minimum_count 		= spectrum_mvc.spectrum_model.getPeakMinCounts();
		double peak_fall 		= spectrum_mvc.spectrum_model.getPeakFall();
		int jump_back 			= spectrum_mvc.spectrum_model.getPeakSkipBack();

		int minC 			= 0;
		int maxC 			= jump_back + back;
		int max_channel 	= -1;
		long max_value 		= -1;

		if (cut == null) {

			cut = spectrum_mvc.model.getSpectrum();
		}

		// This is the same walk as getFarPeak(). Here the noise threshold is minimum_count per
		// channel, averaged over the 2*smoothing_window+1 channels summed.
		for (int i = cut.length - maxC*2; i >= minC; i -= 2) {

			if ((i - smoothing_window) < 0) {

				return -1;
			}

			long current_value = getCounts(i-2*smoothing_window, i+2*smoothing_window, cut);

			// Removes noise induced peaks.
			if (current_value > max_value && (current_value > minimum_count * (2*smoothing_window + 1))) {

				max_value = current_value;
				max_channel = i/2;

			}

			if (current_value < max_value * peak_fall) {

				return max_channel;
			}

		}

		return -1;
	}

	/*
	 * Method: findLocalMinG()
	 *
	 * Returns the lowest point between two adjacent peaks, using the peak search settings of the spectrum model.
	 *
	 *	"peak_rise" is the factor by which the current window must exceed the observed minimum before that
	 * 	minimum is taken as the minimum before the next peak.
	 */
	public int findLocalMinG(long[] cut, int start_channel) {

		double peak_rise 	= spectrum_mvc.spectrum_model.getPeakRise();
		int smoothing_window = spectrum_mvc.spectrum_model.getPeakSmoothingWindow();
		int jump_back 		= spectrum_mvc.spectrum_model.getPeakSkipBack();

		int maxC = jump_back+start_channel;
		int min_channel = -1;
		long minValue = -1;

		if (cut == null) {

			cut = spectrum_mvc.model.getSpectrum();
		}

		// The walk starts jump_back+start_channel channels below the top and keeps the lowest
		// window seen; -1 marks that no window has been seen yet.
		for (int i = cut.length - maxC*2; i >= 0; i -= 2) {

			long current_value = getCounts(i-2*smoothing_window, i+2*smoothing_window, cut);

			if (minValue == -1) {

				minValue = current_value;
				min_channel = i/2;

			} else if (minValue > current_value) {

				minValue = current_value;
				min_channel = i/2;
			}

			// The minimum is returned once a window exceeds it by the factor peak_rise. With a
			// minimum of 0, any non-zero window ends the search.
			if (current_value > minValue * peak_rise) {

				return min_channel;

			}

		}

		return -1;
	}

	/*
	 * Method: findLocalMin()
	 *
	 * Returns the lowest point between two adjacent peaks.
	 *
	 *	"min_rise" is the factor by which the current window must exceed the observed minimum before that
	 * 	minimum is taken as the minimum before the next peak.
	 */
	public int findLocalMin(long[] cut, int start_channel) {

		int maxC = 10 + start_channel;
		int min_channel = -1;
		int cutDist = 10;
		long minValue = -1;
		double min_rise = 1.15;

		if (cut == null) {

			cut = spectrum_mvc.model.getSpectrum();
		}

		// With min_rise 1.15, a minimum of 200 is returned at the first window above 230. Windows
		// are 21 channels wide, as in getFarPeak().
		for (int i = cut.length - maxC*2; i >= 0; i -= 2) {

			long current_value = getCounts(i-2*cutDist, i+2*cutDist, cut);

			if (minValue == -1) {

				minValue = current_value;
				min_channel = i/2;

			} else if (minValue > current_value) {

				minValue = current_value;
				min_channel = i/2;
			}

			if (current_value > minValue * min_rise) {

				return min_channel;
			}

		}

		return -1;
	}

	/*
	 * Method: getCS137Peak()
	 *
	 * Returns the peak associated with a spectrum of Cs-137.  Analyzes the spectrum from high to low, comparing relative calculated
	 * peak sizes.
	 */
	protected int getCS137Peak() {

		int far_channel 	= -1;
		int back 			= 0;
		int peak_channel 	= -1;
		long peak 			= -1;
		double current_peak_percent = 0;
		// log10(2^24) is about 7.22, so percent maps counts onto 0 to 100 on a log scale; e.g.
		// 10000 counts at the peak channel gives about 55.4.
		double max_log 		= Math.log10(Math.pow(2,24));

		long[] spectrum_data = spectrum_mvc.model.getSpectrum();

		do {

			// The loop alternates a peak search and a local-minimum search, each starting below
			// the last channel found. It ends when either search returns -1.
			far_channel = spectrum_mvc.actions.getFarPeak(spectrum_data, back);

			if (far_channel != -1) {

				// back counts channels from the top; with 1024 channels, a peak at channel 600
				// gives back 423.
				back = spectrum_data.length / 2 - 1 - far_channel;

				double percent = (Math.log10(spectrum_data[2*far_channel]) / max_log) * 100.0;

				// A lower-channel peak replaces the kept one only if it has more counts and is
				// more than 10 points higher on that scale. A peak channel with 0 counts gives
				// minus infinity and never qualifies.
				if ( (peak < spectrum_data[2*far_channel]) && (percent - 10.0 > current_peak_percent) ) {

					peak = spectrum_data[2*far_channel];
					peak_channel = far_channel;
					current_peak_percent = percent;
				}

				far_channel = spectrum_mvc.actions.findLocalMin(spectrum_data, back);

			}

			if (far_channel != -1) {

				back = spectrum_data.length / 2 - 1 - far_channel;
			}

		} while (far_channel != -1);

		return peak_channel;
	}

	/*
	 * Method: getAllPeaks(long[] spectrum_data)
	 *
	 * Returns a list of all available peaks in the given channel data.
	 *
	 */
	public Integer[] getAllPeaks(long[] spectrum_data) {

		int back = 0;
		int farChannel = -1;
		int spectrum_size = spectrum_data.length/2;

		List<Integer> peaks = new ArrayList<Integer>();

		do {

			farChannel = spectrum_mvc.actions.getFarPeak(spectrum_data, back);

			if (farChannel != -1) {

				peaks.add(new Integer(farChannel));
				back = spectrum_size - 1 - farChannel;
				farChannel = spectrum_mvc.actions.findLocalMin(spectrum_data, back);
			}

			if (farChannel != -1) {

				back = spectrum_size - 1 - farChannel;
			}

		} while (farChannel != -1);

		// Peaks are listed from high channel to low. The result is null, not an empty array, when
		// none are found.
		if (peaks.size() == 0) return null;

		Integer[] return_peaks = new Integer[peaks.size()];
		return_peaks = peaks.toArray(return_peaks);

		return return_peaks;

	}

	/*
	 * Method: getAllPeaksG(long[] spectrum_data)
	 *
	 * Returns a list of all available peaks in the given channel data.
	 *
	 */
	public Integer[] getAllPeaksG(long[] spectrum_data) {

		int back = 0;
		int farChannel = -1;
		int spectrum_size = spectrum_data.length/2;

		List<Integer> peaks = new ArrayList<Integer>();

		do {

			farChannel = spectrum_mvc.actions.getFarPeakG(spectrum_data, back);

			if (farChannel != -1) {

				peaks.add(new Integer(farChannel));
				back = spectrum_size - 1 - farChannel;
				farChannel = spectrum_mvc.actions.findLocalMinG(spectrum_data, back);
			}

			if (farChannel != -1) {

				back = spectrum_size - 1 - farChannel;
			}

		} while (farChannel != -1);

		// Same order and null rule as getAllPeaks().
		if (peaks.size() == 0) return null;

		Integer[] return_peaks = new Integer[peaks.size()];
		return_peaks = peaks.toArray(return_peaks);

		return return_peaks;

	}

	/*************************
	 * OTHER UTILITIES
	 ************************/

	/*
	 * Method: getCounts(int start, int end, long[] cut)
	 */
	protected long getCounts(int start, int end, long[] cut) {

		// start and end are array indices of count entries, and both ends are included. start
		// below 0 is raised to 0 and end is capped at the index of the last channel, so windows
		// at the edges sum fewer channels. start must be even to read counts.
		long total = 0;

		if (start < 0) {
			start = 0;
		}

		if ((end/2) > (spectrum_mvc.model.getCurrentConversionGain() - 1)) {

			end = 2 * (spectrum_mvc.model.getCurrentConversionGain() - 1);
		}

		for (int i = start; i <= end; i += 2) {

			total += cut[i];
		}

		return total;
	}

	/*
	 * Method: getCountsOverRegion(int start, int end, long[] spectrum)
	 *
	 * Returns the total counts between start and end.
	 */
	 protected long getCountsOverRegion(int start, int end, long[] spectrum) {

		 // Sums channels start up to but excluding end; e.g. 10 and 20 sum channels 10 to 19. A
		 // negative start, or an end beyond the spectrum, returns 0 rather than a partial sum.
		 long total = 0;

		 if ((start*2) < 0) {

			 return 0;
		 }

		 if (end*2 > spectrum.length) {

			 return 0;
		 }

		 for (int i = start*2; i < end*2 && i < spectrum.length; i += 2) {

			 total += spectrum[i];

		 }

		 return total;
	 }


	/*
	 * Method: totalCounts()
	 *
	 * Returns the total counts in the current spectrum.
	 */
	public long totalCounts() {

		long total = 0;
		long[] spectrum = spectrum_mvc.model.getSpectrum();

		for (int i = 0; i < spectrum.length; i += 2) {

			total += spectrum[i];

		}

		return total;
	}

	/*
	 * Method: getROIs(boolean no_selection_allowed)
	 *
	 * Returns a list of all the ROIs currently in use.
	 */
	public Object[] getROIs(boolean no_selection_allowed) {

		boolean[] active_roi = spectrum_mvc.spectrum_model.getActiveROIs();

		int active_count = 0;
		int index = 0;

		// Labels are 1-based: active flag i is shown as "ROI i+1". With no_selection_allowed the
		// first entry is "No Roi" and the result is never null; otherwise the result is null when
		// no ROI is active.
		for (int i = 0; i < active_roi.length; i++) {

			if (active_roi[i] == true) {

				active_count++;
			}
		}

		if (active_count == 0 && !no_selection_allowed) {

			return null;
		}

		String[] roi;

		if (no_selection_allowed) {

			roi = new String[active_count+1];

			roi[0] = "No Roi";
			index = 1;

			for (int i = 1; i < (active_roi.length + 1); i++) {

				if (active_roi[i-1] == true) {

					roi[index] = new String("ROI " +  (i));
					index++;
				}
			}


		} else {

			roi = new String[active_count];

			for (int i = 0; i < active_roi.length; i++) {

				if (active_roi[i] == true) {

					roi[index] = new String("ROI " +  (i+1));
					index++;
				}
			}

		}

		return roi;
	}

	/*
	 * Method: trimDouble(double d, int size)
	 *
	 * Leaves size chars after decimal point.
	 */
	public String trimDouble(double d, int size) {

		// Truncates without rounding; e.g. 3.14159 with size 2 gives "3.14". A string with fewer
		// decimals than size is returned whole. An exponent is kept: 1.9771E-4 gives "1.977E-4".
		String s = Double.toString(d);
		int e = s.indexOf("E");
		String exponent = (e < 0) ? "" : s.substring(e);
		if (e >= 0) s = s.substring(0, e);

		int dot = s.indexOf(".");

		if (dot + 1 + size > s.length()) return s + exponent;

		s = s.substring(0,dot + 1 + size);

		return s + exponent;
	}

	public static String trimToSignificantDigits(double d, int sig_digits) {

		// Cuts without rounding after sig_digits digits from the first non-zero one, keeping the
		// whole integer part and an exponent: 157.62333 with 4 gives "157.6", 0.0123456 gives
		// "0.01234", 12345.6 gives "12345".
		String s = Double.toString(d);
		int dot = s.indexOf(".");
		if (dot < 0) return s;	// NaN or Infinity
		int e = s.indexOf("E");
		String exponent = (e < 0) ? "" : s.substring(e);
		if (e >= 0) s = s.substring(0, e);

		/* Leading zeros aren't significant */
		int first_digit = 0;
		while (first_digit < s.length() && "-0.".indexOf(s.charAt(first_digit)) >= 0) {

			first_digit++;
		}

		int end = first_digit + sig_digits;
		if (first_digit < dot) end = (end <= dot) ? dot : end + 1;

		return s.substring(0, Math.min(end, s.length())) + exponent;
	}

	/*
	 * Method: trimDoubleToSize(double d, int number_of_digits)
	 *
	 * Returns a string of the given double value created to the given precision.  Note that the
	 * precision includes the number of digits to the left of the decimal point as well as the '.'
	 *
	 * Does not round values.
	 */
	public static String trimDoubleToSize(double d, int number_of_digits) {

		// Examples: 123.456 with 5 gives "123.45"; 0.01234 with 3 gives "0.012", because a leading
		// zero allows one more character; 12345.6 with 4 keeps the whole integer part, "12345".
		String s = Double.toString(d);

		int dot = s.indexOf(".");
		int sub_string = number_of_digits - dot;

		if (dot >= number_of_digits) {

			s = s.substring(0, dot);

		} else {

				 if (dot + sub_string + 2 < s.length() && s.startsWith("0")) {

					 s = s.substring(0, dot+sub_string+2);

				 } else {

				 	if (dot + sub_string + 1 < s.length()) {

				 		s = s.substring(0, dot+sub_string+1);

				 	}

				 }
		}

		return s;
	}

	/*
	 * Method: getDeviceString
	 *
	 * Returns a string listing the name of the connected device.
	 */
	public String getDeviceString() {

		String device = "No Device";
		int dev = mca_control.getDeviceType();

		// RA100 has no entry here and reads as "No Device".
		if (dev == MCAController.UCS30) {

			device = "UCS30";

		} else if (dev == MCAController.PCI_CARD) {

			device = "ICSPCI";

		} else if (dev == MCAController.CW100_CARD) {

			device = "CW100";

		} else if (dev == MCAController.UCS20) {

			device = "UCS20";

		} else if (dev == MCAController.MINIMCA) {

			device = "MiniMCA";

		} else if (dev == MCAController.PCI8K_CARD) {

			device = "PCI8K";

		}

		return device;
	}

	/*
	 * Method: isDeviceConnected
	 *
	 * Returns false only when the device is a UCS30 whose communication port is no longer open.
	 */
	public boolean isDeviceConnected() {

		// Only a UCS30 port is checked. All other types, including no device, report connected.
		if (mca_control.getDeviceType() == MCAController.UCS30) {

			boolean b = spectrum_mvc.model.ucs30.isCommOpen();

			if (b) {

				return true;

			} else {

				return false;
			}
		}

		return true;
	}

	/*
	 * Method: isDeviceAlreadyOpen(String s)
	 *
	 * Returns true if the given device is already open in the system.
	 */
	public boolean isDeviceAlreadyOpen(String s) {

		String[] open_device = file_control.getDevicesInUse();

		// The name is reduced to its first and last words; e.g. "*UCS30 Device 12" becomes "UCS30
		// 12" once the star is removed. A one-word name is doubled, so "X" becomes "X X". Usage
		// entries match if they contain that text anywhere.
		String[] split = s.split(" ");
		s = split[0] + " " + split[split.length-1];

		if (s.startsWith("*")) {

			s = s.substring(1);
		}

		if (open_device == null) return false;

		for (String dev : open_device) {

			if (dev.contains(s)) {

				return true;

			}

		}

		return false;
	}

	/*
	 * Method: setMCSState()
	 *
	 * Sets all enable/disable switches for when the system enters an MCS mode.
	 */
	public void setMCSState() {

		spectrum_mvc.gui.bottom_info.setPHAState(false);
		spectrum_mvc.gui.menu.MCSState();
		spectrum_mvc.gui.complex_bar.sup_tool.updateAdds();
		spectrum_mvc.gui.complex_bar.sup_tool.gains.setEnableState(false);
		spectrum_mvc.gui.complex_bar.top_tool.setPHAMode(false);
		spectrum_mvc.model.setIsotopeDisplayState(false);
		// ROI input, calibration, peak view and ROI view are all switched off, as in
		// setMossbauerState().
		toggleROIInput(false);
		toggleCalibration(false);
		togglePeakView(false);
		toggleROIView(false);

	}

	/*
	 * Method: setMossbauerState()
	 *
	 * Sets all enable/disable switches for when the system enters a Mossbauer mode.
	 */
	public void setMossbauerState() {

		spectrum_mvc.gui.bottom_info.setPHAState(false);
		spectrum_mvc.gui.menu.mossState();
		spectrum_mvc.gui.complex_bar.sup_tool.updateAdds();
		spectrum_mvc.gui.complex_bar.sup_tool.gains.setEnableState(false);
		spectrum_mvc.gui.complex_bar.top_tool.setPHAMode(false);
		spectrum_mvc.model.setIsotopeDisplayState(false);
		toggleROIInput(false);
		toggleCalibration(false);
		togglePeakView(false);
		toggleROIView(false);

	}

	/*
	 * Method: setPHAState(int mode)
	 *
	 * Sets all enable/disable switches for when the system enters a PHA mode.
	 */
	public void setPHAState(int mode) {

		spectrum_mvc.gui.bottom_info.setPHAState(true);
		spectrum_mvc.gui.menu.PHAState();
		spectrum_mvc.gui.complex_bar.sup_tool.updateAdds();
		spectrum_mvc.gui.complex_bar.top_tool.setPHAMode(true);
		spectrum_mvc.model.setIsotopeDisplayState(true);
		toggleROIInput(true);
		toggleROIView(true);
		toggleROIInput(true);
		toggleCalibration(spectrum_mvc.spectrum_model.isShowingCalibration());

		// Mode 3 disables the gain controls. Modes 0 and 3 also force positive input polarity,
		// while mode 4 keeps the current polarity.
		if (mode == 3) {

			spectrum_mvc.gui.complex_bar.sup_tool.gains.setEnableState(false);

		} else {

			spectrum_mvc.gui.complex_bar.sup_tool.gains.setEnableState(true);

		}

		if ( (mode == 3) || (mode == 0) ) {

			setInputVoltagePolarity(POSITIVE_POLARITY);

		}

	}

	/*
	 * Method: isPHAMode()
	 *
	 * Returns true if the current Mode is a PHA mode, false otherwise.
	 */
	public boolean isPHAMode() {

		// PHA modes are 0, 3 and 4, read from the model rather than the device; postChannelInfo()
		// uses the same set.
		int mode = spectrum_mvc.model.getDeviceMode();
		if (mode == 4 || mode == 3 || mode == 0) {

			return true;

		}

		return false;

	}

	/*
	 * Method: getTime()
	 *
	 * Returns the current time in a formated String.
	 */
	public String getTime(int format_type) {

		String time = null;
		Calendar now = Calendar.getInstance();
		SimpleDateFormat formatter;


		// Only this overload adds milliseconds to the MCS format.
		if (format_type == MCS_TIME) {

			formatter = new SimpleDateFormat("hh:mm:ss:SSS a - MMM dd, yyyy");

		} else if (format_type == SAVE_TIME) {


			formatter = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss");

		} else {

			formatter = new SimpleDateFormat("hh:mm:ss a - MMM dd, yyyy");

		}

		time = formatter.format(now.getTime());

		return time;

	}

	/*
	 * Method: getTime()
	 *
	 * Offsets the current time difference by the number of given hours, and returns a formated String.
	 */
	public String getTime(int format_type, long hours) {

		String time = null;
		Calendar now = Calendar.getInstance();
		long ms_time = now.getTimeInMillis();

		// An hour is 3600000 ms; a negative count of hours moves the time back.
		ms_time = ms_time + (hours * 3600000);
		now.setTimeInMillis(ms_time);
		SimpleDateFormat formatter;


		if (format_type == MCS_TIME) {

			formatter = new SimpleDateFormat("hh:mm:ss a - MMM dd, yyyy");

		} else if (format_type == SAVE_TIME) {


			formatter = new SimpleDateFormat("MMMM dd, yyyy, hh:mm:ss");

		} else {

			formatter = new SimpleDateFormat("hh:mm:ss a - MMM dd, yyyy");

		}

		time = formatter.format(now.getTime());

		return time;

	}


	/*
	 * Method: setIsotopeSelectedState(int iso_index, boolean state)
	 * @param iso_index - The index of the isotope, the index is implicitly known from the isotope_library
	 * state - True if this isotope is currently selected, false otherwise.
	 */
	public void setIsotopeSelectedState(int iso_index, boolean state) {

		String s = spectrum_mvc.model.setIsotopeSelectedState(iso_index, state);
		if (s != null) {
			spectrum_mvc.gui.menu.setIsotopeSelected(s, state);
		}
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/*
	 * Method: deleteIsotope(int iso_index)
	 *
	 * @param iso_index - The index of the isotope to remove
	 */
	public void deleteIsotope(int iso_index) {

		IsotopeData[] iso = spectrum_mvc.model.getIsotopeLibrary();
		int iso_count =  iso.length;
		// iso_index must lie within the library and the library must not be empty. The new array
		// is one shorter, and entries after the index shift down one place.
		IsotopeData[] new_iso = new IsotopeData[iso_count - 1];

		for (int i = 0; i < iso_count; i++) {

			if (i != iso_index) {

				if (i < iso_index) {

					new_iso[i] = iso[i];

				} else if (i > iso_index) {

					new_iso[i-1] =iso[i];
				}
			}
		}

		spectrum_mvc.model.setIsotopeLibrary(new_iso);
		spectrum_mvc.gui.menu.loadIsotopeSubMenu();
	}

	/*
	 * Method: addIsotope(IsotopeData new_isotope)
	 *
	 * Adds a new isotope.
	 */
	public void addIsotope(IsotopeData new_isotope) {

		IsotopeData[] old_isotope_library = spectrum_mvc.model.getIsotopeLibrary();
		int old_library_size =  old_isotope_library.length;
		IsotopeData[] new_isotope_library = new IsotopeData[old_library_size + 1];

		for (int i = 0; i < old_library_size; i++) {

			new_isotope_library[i] = old_isotope_library[i];
		}

		new_isotope_library[old_library_size] = new_isotope;

		spectrum_mvc.model.setIsotopeLibrary(new_isotope_library);
		spectrum_mvc.gui.menu.loadIsotopeSubMenu();
	}

	/*
	 * Method: setIsotopeMeasurementPeak(String peak_name)
	 *
	 * @param peak_name - the name of the peak in the format: isotopeName peakenergy
	 *
	 */
	public void setIsotopeMeasurementPeak(String peak_name) {

		System.out.println("Selected Peak = " + peak_name);

		// Choosing the peak that is already set clears it, so the menu acts as a toggle. A name
		// that setPeak() rejects also clears the menu group.
		if (spectrum_mvc.spectrum_model.peakMatch(peak_name)) {
			spectrum_mvc.spectrum_model.clearPeak();
			spectrum_mvc.gui.menu.clearPeakGroup();

		} else if (!spectrum_mvc.spectrum_model.setPeak(peak_name)) {

			spectrum_mvc.gui.menu.clearPeakGroup();
		}
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/*
	 * Method: launchRunResume()
	 *
	 * Restarts the run if a device is open and is still acquiring data.
	 */
	public void launchRunResume() {

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			if (isAcquiring()) {

				startRun();
			}
		}
	}

	/*** Get simple methods ***/

	/*
	 * Method: erase()
	 *
	 */
	public void erase() {

		mca_control.eraseData();
		updateSpectrum();
		spectrum_mvc.gui.mca_panel.clearSpectrum();
		spectrum_mvc.gui.bottom_info.setFonts(new Font("Dialog", Font.BOLD, 12));
		spectrum_mvc.spectrum_model.setStartTime(null);
		spectrum_mvc.gui.complex_bar.sup_tool.mcs.setStartTime("");

		// While a saved spectrum is shown, the live time, real time and dead time are kept.
		if (!spectrum_mvc.model.getSavedSpectrumState()) {
			spectrum_mvc.gui.complex_bar.sup_tool.time.updateLiveTime(0.0);
			spectrum_mvc.gui.complex_bar.sup_tool.time.updateRealTime(0.0);
		spectrum_mvc.model.clearDeadTime();			// Clears out the previous dead time contributions
		calculateDeadTime(0.0, 0.0);
		}

		postChannelInfo();
		spectrum_mvc.gui.bottom_info.resetFontSizeOnClear();

	}

	/*
	 * Method: eraseConfirm()
	 *
	 */
	public void eraseConfirm() {

		if (!spectrum_mvc.dialogs.clearData()) {

			return;
		}

		mca_control.eraseData();
		updateSpectrum();
		spectrum_mvc.gui.mca_panel.clearSpectrum();
		spectrum_mvc.gui.bottom_info.setFonts(new Font("Dialog", Font.BOLD, 12));
		spectrum_mvc.spectrum_model.setStartTime(null);
		spectrum_mvc.gui.complex_bar.sup_tool.mcs.setStartTime("");

		if (!spectrum_mvc.model.getSavedSpectrumState()) {
			spectrum_mvc.gui.complex_bar.sup_tool.time.updateLiveTime(0.0);
			spectrum_mvc.gui.complex_bar.sup_tool.time.updateRealTime(0.0);
			spectrum_mvc.model.clearDeadTime();			// Clears out the previous dead time contributions
			calculateDeadTime(0.0, 0.0);
		}

		postChannelInfo();

	}

	/*
	 * Method: adjustPixelSize(int i)
	 *
	 */
	public void adjustPixelSize(int i) {

		spectrum_mvc.model.setPixelSize(i);
		spectrum_mvc.gui.mca_panel.requestRepaint();

	}

	/*** Toggle options ***/

	/*
	 * Method: toggleSupplementalToolBar(boolean b)
	 *
	 */
	public void toggleSupplementalToolBar(boolean b) {

		spectrum_mvc.gui.toggleSupplementalToolBar(b);
	}

	/*
	 * Method: toggleROIInput(boolean b)
	 *
	 * Handles turning on and off the ROI input of the main window.  Does not actually effect any
	 * data related structures, such as existing ROIs.
	 */
	public void toggleROIInput(boolean b) {

		spectrum_mvc.gui.complex_bar.top_tool.toggleROI(b);
		spectrum_mvc.gui.menu.toggleROISubMenu(b);
		spectrum_mvc.gui.popup_menu.toggleROIState(b);
		spectrum_mvc.gui.bottom_info.toggleROI(b);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		spectrum_mvc.model.setROIState(b);
	}

	/*
	 * Method: toggleROIView(boolean b)
	 *
	 * Handles turning on and off the ROI view of the main window.
	 */
	public void toggleROIView(boolean b) {

		spectrum_mvc.spectrum_model.toggleROIView(b);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		if (b) {

			postChannelInfo();

		} else {

			spectrum_mvc.gui.bottom_info.clearROIData();
		}

	}


	public void toggleBackgroundSpectrum(boolean view_state) {

		spectrum_mvc.model.setShowBackgroundState(view_state);
		postChannelInfo();
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	public void toggleMainSpectrum(boolean view_state) {

		spectrum_mvc.model.setShowMainSpectrumState(view_state);
		postChannelInfo();
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/*
	 * Method: togglePeakView(boolean b)
	 *
	 * Handles turning on and off the peak view of the main window.
	 */
	public void togglePeakView(boolean b) {

		spectrum_mvc.spectrum_model.toggleShowPeaks(b);
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/*
	 * Method: updateToolBars()
	 *
	 * Reads the gain and voltage values from the device and pushes them into the toolbar.
	 */
	public void updateToolBars() {

		int cg = getCoarseGain();
		int fg = getFineGain();
		int voltage = getHighVoltage();
		boolean is_volt = isVoltageOn();

		spectrum_mvc.gui.complex_bar.sup_tool.gains.setCoarseGain(cg);
		spectrum_mvc.gui.complex_bar.sup_tool.gains.setFineGain(fg);
		spectrum_mvc.gui.complex_bar.sup_tool.volts.setHighVoltageValue(voltage);
		spectrum_mvc.gui.complex_bar.sup_tool.volts.setVoltageState(is_volt);

	}

	/*
	 * Method: toolbarToggle(boolean b)
	 *
	 * Toggles the tool bar.
	 */
	public void toolbarToggle(boolean b) {

		spectrum_mvc.gui.complex_bar.setVisible(b);

	}

	/*
	 * Method: setPresetTimeComboBox(int i);
	 *
	 * Sets the preset time combo box to the give index.
	 */
	public void setPresetTimeComboBox(int i) {

		spectrum_mvc.gui.complex_bar.sup_tool.time.setPresetComboItem(i);
	}

	/*
	 * Method: setLogState(boolean b)
	 *
	 * When b is true, sets the logarithmic view state.
	 */
	public void setLogState(boolean b) {

		spectrum_mvc.model.setLog(b);
		spectrum_mvc.gui.complex_bar.top_tool.setLinLogState(b);
		spectrum_mvc.gui.y_scroll.setVisible(!b);

		if (!isRunning()) {

			updateSpectrum();
		}
	}

	/*
	 * Method: toggleGrid(Boolean b)
	 *
	 */
	public void toggleGrid(Boolean b) {

		spectrum_mvc.model.setGridStat(b);
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/*
	 * Method: setSelectedChannel(int i)
	 *
	 * updates:  1) The selected channel in the model
	 *			 2) The values in the bottom info bar of the selected channel.
	 *			 3) The enable state of the ClearROI menu options.
	 *			 4) Performs a repaint on the MCA panel.
	 */
	public void setSelectedChannel(int i) {

		spectrum_mvc.model.setSelectedChannel(i);
		postChannelInfo();
		setClearROIState(i);
		spectrum_mvc.gui.mca_panel.repaint();
	}

	/*
	 * Method: getSelectedChannel()
	 *
	 * Returns the currently selected channel.
	 */
	public int getSelectedChannel() {

		// Returns -1 when nothing is selected.
		Integer channel = spectrum_mvc.model.getSelectedChannel();
		if (channel != null) return channel;
		return -1;
	}


	/*
	 * Method: toggleBottomPanel(Boolean b)
	 *
	 */
	public void toggleBottomPanel(Boolean b) {

		spectrum_mvc.gui.bottom_info.setVisible(b);
	}

	/** Spectrum Manipulation Methods **/

	/*
	 * Method: updateSpectrum()
	 *
	 * This method reads in the data from the instrument and passes it to the MCAPanel to be graphed.
	 * When no device is connected, a saved spectrum is redrawn instead.
	 */
	public synchronized void updateSpectrum() {

		boolean saved_spectrum = spectrum_mvc.model.getSavedSpectrumState();

		// Channels 0 to conversion gain - 1 are read from the device even when a saved spectrum is
		// shown.
		long[] channel_data = mca_control.readChannels(0, spectrum_mvc.model.getCurrentConversionGain()-1);

		// Branch order matters. No data and no saved spectrum ends quietly; a connected device
		// replaces the model spectrum; only otherwise is the saved spectrum redrawn.
		if (channel_data == null && !saved_spectrum) {

			return;

		} else if (mca_control.isConnected()) {

			spectrum_mvc.model.setSpectrum(channel_data);
			spectrum_mvc.gui.mca_panel.updateScreen(channel_data);

		} else if (saved_spectrum) {

			spectrum_mvc.gui.mca_panel.updateScreen(spectrum_mvc.model.getSpectrum());
		}

		// Clearing smoothed lets threePointSmooth() run again on the freshly drawn data.
		spectrum_mvc.spectrum_model.smoothed = false;
	}

	/*
	 * Method: updateGUIData()
	 *
	 * Refreshes the spectrum, times, passes and temperature shown in the GUI.
	 */
	public synchronized void updateGUIData() {

		double real = mca_control.getRealTime();
		double live = mca_control.getLiveTime();
		int epas = mca_control.getElapsedPasses();

		updateSpectrum();

		spectrum_mvc.gui.complex_bar.sup_tool.time.updateRealTime(real);
		spectrum_mvc.gui.complex_bar.sup_tool.time.updateLiveTime(live);
		spectrum_mvc.gui.complex_bar.sup_tool.moss.updatePasses(epas);

		if (Main.allow_temperature_stabilization) {

			int temp = mca_control.getTemperature();

			// A reading of 1000 hides the temperature readout.
			if (temp != 1000) {

				spectrum_mvc.gui.complex_bar.sup_tool.temp.updateTemp(temp);

				spectrum_mvc.gui.complex_bar.sup_tool.temp.showToolBarAdd(true);
			} else {

				spectrum_mvc.gui.complex_bar.sup_tool.temp.showToolBarAdd(false);

			}
		}

		calculateDeadTime(live, real);

		postChannelInfo();		// Updates MCS ranges.

	}

	/*
	 * Method: zoomIn()
	 *
	 * Zooms into the spectrum graph. Increases visible resolution and decreases displayed channels.
	 */
	public void zoomIn() {

		int range = spectrum_mvc.model.zoomIn();
		setVisibleRange(range);
	}

	/*
	 * Method: zoomOut()
	 *
	 * Zooms out of the spectrum graph.
	 */
	public void zoomOut() {

		int range = spectrum_mvc.model.zoomOut();
		setVisibleRange(range);
	}

	/*
	 * Method: setVisibleRange()
	 *
	 * Updates the MCAPanels spectrum_data array with the given visible range.
	 */
	protected void setVisibleRange(int range) {

		int start = 0;
		int end = range;
		int selected_channel = getSelectedChannel();
		int conversion_gain = spectrum_mvc.model.getCurrentConversionGain();

		// Channel 0 counts as unselected here, like -1. The range is centred on the selected
		// channel and then shifted to fit inside 0 to the conversion gain: range 256 around
		// channel 50 gives 0 to 256, and around channel 1000 with gain 1024 gives 768 to 1024.
		if (selected_channel > 0) {

			start = selected_channel - (range/2);
			end = selected_channel + (range/2);

			if (start < 0) {

				start = 0;
				end = range;

			} else if (end > conversion_gain) {

				start = conversion_gain - range;
				end = conversion_gain;
			}

		}

		spectrum_mvc.gui.mca_panel.setDrawRange(start, end);
	}

	/*
	 * Method: setCalibrationState()
	 *
	 * Enables the calibration menu items only when the spectrum is calibrated.
	 */
	public void setCalibrationState() {

		if (spectrum_mvc.spectrum_model.getCalibrationState() == SpectrumModel.NOT_CALIBRATE) {

			spectrum_mvc.gui.menu.toggleCalibrationEnable(false);
			spectrum_mvc.gui.popup_menu.toggleCalibrationEnable(false);

		} else {

			spectrum_mvc.gui.menu.toggleCalibrationEnable(true);
			spectrum_mvc.gui.popup_menu.toggleCalibrationEnable(true);

		}

	}

	/*
	 * Method: calibrateSpectrumDouble()
	 *
	 */
	public void calibrateSpectrumDouble() {

		Point2D.Double[] p = spectrum_mvc.model.getDoubleCalPoints();

		// A third point switches to the quadratic fit, so the array needs at least three slots. In
		// the two-point case, 1 and 0.0 fill the unused third channel and energy.
		if (p[2] == null) {

			twoPointCalDouble(p);

			spectrum_mvc.spectrum_model.setChannelAndEnergyValues((int)p[0].x, (int)p[1].x, 1, p[0].y, p[1].y, 0.0);

		} else {

			threePointCalDouble(p);

			spectrum_mvc.spectrum_model.setChannelAndEnergyValues((int)p[0].x, (int)p[1].x, (int)p[2].x, p[0].y, p[1].y, p[2].y);
		}

		toggleCalibration(true);
		postChannelInfo();
		spectrum_mvc.gui.menu.toggleCalibrationCheck(true);
		spectrum_mvc.gui.menu.toggleCalibrationEnable(true);
		spectrum_mvc.gui.popup_menu.toggleCalibrationEnable(true);
	}

	/*
	 * Method: clearCalibration()
	 *
	 */
	public void clearCalibration ()  {

		spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(false);
		spectrum_mvc.gui.bottom_info.setCalibrated(false);
		spectrum_mvc.spectrum_model.setCalibrationState(SpectrumModel.NOT_CALIBRATE);
		spectrum_mvc.gui.menu.toggleCalibrationCheck(false);
		spectrum_mvc.gui.menu.toggleCalibrationEnable(false);
		spectrum_mvc.gui.popup_menu.toggleCalibrationEnable(false);
		postChannelInfo();
		spectrum_mvc.gui.mca_panel.requestRepaint();
	}

	/**
	 * 	Method: toggleCalibration(boolean b)
	 *
	 */
	public void toggleCalibration(boolean b) {

		spectrum_mvc.spectrum_model.toggleShowCalibration(b);
		spectrum_mvc.gui.bottom_info.setCalibrated(b);
		spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(b);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		spectrum_mvc.gui.menu.toggleCalibrationCheck(b);
		postChannelInfo();
	}

	/*
	 * Method: twoPointCal(Point p[])
	 *
	 * Calculates m, b for y = mx + b;
	 *
	 */
	protected void twoPointCal(Point[] p) {

		if (p[0] == null) {

			System.out.println("P[0] not set");
			return;

		} else if (p[1] == null) {

			System.out.println("P[1] not set");
			return;
		}

		System.out.println("P1:  " + p[0].x + ", " + p[0].y);
		System.out.println("P2:  " + p[1].x + ", " + p[1].y);

		// Example: (600, 662) and (30, 32) give m = 630/570, about 1.105, and b about -1.16. Equal
		// x values store nothing.
		int deltaX =  p[1].x - p[0].x;
		int deltaY =  p[1].y - p[0].y;

		if (deltaX != 0) {

			double m = deltaY / (double)deltaX;

			double b = p[1].y - m * p[1].x;

			spectrum_mvc.spectrum_model.set2PointCalibration(m,b);

			spectrum_mvc.gui.bottom_info.setCalibrated(true);
			spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(true);
		}
	}
	/*
	 * Method: twoPointCalDouble(Point2D.Double p[])
	 *
	 * Calculates m, b for y = mx + b;
	 *
	 */
	protected void twoPointCalDouble(Point2D.Double[] p) {

		if (p[0] == null) {

			System.out.println("P[0] not set");
			return;

		} else if (p[1] == null) {

			System.out.println("P[1] not set");
			return;
		}

		System.out.println("P1:  " + p[0].x + ", " + p[0].y);
		System.out.println("P2:  " + p[1].x + ", " + p[1].y);

		double deltaX =  p[1].x - p[0].x;
		double deltaY =  p[1].y - p[0].y;

		// Same fit as twoPointCal(), in doubles; equal x values store nothing.
		if (deltaX != 0) {

			double m = deltaY / deltaX;

			double b = p[1].y - m * p[1].x;

			spectrum_mvc.spectrum_model.set2PointCalibration(m,b);

			spectrum_mvc.gui.bottom_info.setCalibrated(true);
			spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(true);
		}
	}


	/*
	 * Method: threePointCal(Point p[])
	 *
	 * Calculates y = ax^2 + bx + c.
	 *
	 * Uses the normal equations to solve for the coefficients.
	 */
	protected void threePointCal(Point[] p) {

		double sumx4 = 0, sumx3 = 0, sumx2 = 0, sumx1 = 0, sumx0 = 0;
		double sumx2y = 0, sumxy = 0, sumy = 0;

		double coef_a, coef_b, coef_c;

		if (p.length < 3) {

			return;
		}

		// Only the first three points are used. With three distinct x values the least-squares
		// quadratic passes through all of them.
		for (int i = 0; i < 3; i++) {

			sumx4 += Math.pow(p[i].x, 4);
			sumx3 += Math.pow(p[i].x, 3);
			sumx2 += Math.pow(p[i].x, 2);
			sumx1 += p[i].x;
			sumx0 += 1;

			sumx2y += Math.pow(p[i].x, 2) * p[i].y;

			sumxy += p[i].x * p[i].y;

			sumy += p[i].y;
		}

		// denom is the determinant of the 3x3 normal-equation matrix, and the coefficients follow
		// by Cramer's rule. The determinant is 0 when x values repeat, and then nothing is stored.
		double denom = sumx4 * sumx2 * sumx0 + sumx3 * sumx1 * sumx2 + sumx2 * sumx1 * sumx3;
		denom = denom - sumx2 * sumx2 * sumx2 - sumx3 * sumx3 * sumx0 - sumx4 * sumx1 * sumx1;

		if (denom == 0) {

			return;
		}

		coef_a = sumx2y * sumx2 * sumx0 + sumx3 * sumx1 * sumy + sumx2 * sumx1 * sumxy;
		coef_a = coef_a - sumx2 * sumx2 * sumy - sumx3 * sumxy * sumx0 - sumx2y * sumx1 * sumx1;
		coef_a = coef_a/denom;

		coef_b = sumx4 * sumxy * sumx0 + sumx2y * sumx1 * sumx2 + sumx2 * sumy * sumx3;
		coef_b = coef_b - sumx2 * sumxy * sumx2 - sumx2y * sumx3 * sumx0 - sumx4 * sumy * sumx1;
		coef_b = coef_b/denom;

		coef_c = sumx4 * sumx2 * sumy + sumx3 * sumxy * sumx2 + sumx2y * sumx1 * sumx3;
		coef_c = coef_c - sumx2y * sumx2 * sumx2 - sumx3 * sumx3 * sumy - sumx4 * sumx1 * sumxy;
		coef_c = coef_c/denom;

		spectrum_mvc.spectrum_model.set3PointCalibration(coef_a, coef_b, coef_c);

		spectrum_mvc.gui.bottom_info.setCalibrated(true);
		spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(true);
	}

	/*
	 * Method: threePointCalDouble(Point2D.Double p[])
	 *
	 * Calculates y = ax^2 + bx + c.
	 *
	 * Uses the normal equations to solve for the coefficients.
	 */
	protected void threePointCalDouble(Point2D.Double[] p) {

		double sumx4 = 0, sumx3 = 0, sumx2 = 0, sumx1 = 0, sumx0 = 0;
		double sumx2y = 0, sumxy = 0, sumy = 0;

		double coef_a, coef_b, coef_c;

		if (p.length < 3) {

			return;
		}

		// Same computation as threePointCal(), in doubles.
		for (int i = 0; i < 3; i++) {

			sumx4 += Math.pow(p[i].x, 4);
			sumx3 += Math.pow(p[i].x, 3);
			sumx2 += Math.pow(p[i].x, 2);
			sumx1 += p[i].x;
			sumx0 += 1;

			sumx2y += Math.pow(p[i].x, 2) * p[i].y;

			sumxy += p[i].x * p[i].y;

			sumy += p[i].y;
		}

		double denom = sumx4 * sumx2 * sumx0 + sumx3 * sumx1 * sumx2 + sumx2 * sumx1 * sumx3;
		denom = denom - sumx2 * sumx2 * sumx2 - sumx3 * sumx3 * sumx0 - sumx4 * sumx1 * sumx1;

		if (denom == 0) {

			return;
		}

		coef_a = sumx2y * sumx2 * sumx0 + sumx3 * sumx1 * sumy + sumx2 * sumx1 * sumxy;
		coef_a = coef_a - sumx2 * sumx2 * sumy - sumx3 * sumxy * sumx0 - sumx2y * sumx1 * sumx1;
		coef_a = coef_a/denom;

		coef_b = sumx4 * sumxy * sumx0 + sumx2y * sumx1 * sumx2 + sumx2 * sumy * sumx3;
		coef_b = coef_b - sumx2 * sumxy * sumx2 - sumx2y * sumx3 * sumx0 - sumx4 * sumy * sumx1;
		coef_b = coef_b/denom;

		coef_c = sumx4 * sumx2 * sumy + sumx3 * sumxy * sumx2 + sumx2y * sumx1 * sumx3;
		coef_c = coef_c - sumx2y * sumx2 * sumx2 - sumx3 * sumx3 * sumy - sumx4 * sumx1 * sumxy;
		coef_c = coef_c/denom;

		spectrum_mvc.spectrum_model.set3PointCalibration(coef_a, coef_b, coef_c);

		spectrum_mvc.gui.bottom_info.setCalibrated(true);
		spectrum_mvc.gui.complex_bar.top_tool.setCalibrated(true);
	}

	/*
	 * Method: cs137TwoPointCalibrate(int high, int low)
	 *
	 */
	public void cs137TwoPointCalibrate(int high, int low) {

		Point[] p = new Point[2];

		// The high channel is mapped to 662 and the low one to 32; the unit set below is keV.
		p[0] = new Point(high, 662);
		p[1] = new Point(low, 32);
		twoPointCal(p);

		toggleCalibration(true);
		spectrum_mvc.gui.menu.toggleCalibrationCheck(true);
		spectrum_mvc.gui.menu.toggleCalibrationEnable(true);
		spectrum_mvc.gui.popup_menu.toggleCalibrationEnable(true);
		spectrum_mvc.model.setCalibrationUnitType("keV");

		postChannelInfo();
	}

	/*
	 * Method: threePointSmooth()
	 *
	 */
	public void threePointSmooth() {

		if (spectrum_mvc.spectrum_model.smoothed) {

			spectrum_mvc.dialogs.warningDialog("Spectrum Already Smoothed", "Warning");
			return;
		}

		// The flag is raised before smoothing; updateSpectrum() lowers it.
		spectrum_mvc.spectrum_model.smoothed = true;
		long[] spectrum = spectrum_mvc.model.getSpectrum();
		long[] smooth_spectrum = new long[spectrum.length];

		// Each count becomes the truncated mean of itself and its two neighbours. At the ends the
		// missing neighbour is replaced by the channel itself; e.g. a first channel of 10 beside
		// 40 gives (10+10+40)/3 = 20.
		for (int i = 0; i < spectrum.length; i += 2) {

			long sum;

			if (i - 2 >= 0) {

				sum = spectrum[i-2];

			} else {

				sum = spectrum[i];
			}

			sum += spectrum[i];

			if (i + 2 < spectrum.length) {

				sum += spectrum[i+2];

			} else {

				sum += spectrum[i];

			}

			sum /= 3;
			smooth_spectrum[i] = sum;
			smooth_spectrum[i + 1] = spectrum[i+1];

		}


		// Only the screen receives the smoothed data, with ROI entries carried over; the model
		// spectrum stays unsmoothed.
		spectrum_mvc.gui.mca_panel.updateScreen(smooth_spectrum);
	}

	/*
	 * Method: stripSpectrum()
	 *
	 */
	public void stripSpectrum() {

		double bg_live = spectrum_mvc.model.getBGLiveTime();
		double main_live = spectrum_mvc.model.getMainSpectrumLiveTime();
		double bg_modifier;

		// A background live time of 0 is treated as 1 so the division below stays finite.
		if (bg_live == 0) {

			bg_live = 1;
		}

		// The background is scaled to the main live time; e.g. main 600 and background 300 give 2,
		// so 50 background counts remove 100.
		bg_modifier = main_live / bg_live;

		long[] bg_spectrum = spectrum_mvc.model.getBackgroundSpectrum();
		long[] main_spectrum = spectrum_mvc.model.getSpectrum();

		if (main_spectrum.length != bg_spectrum.length) {

			spectrum_mvc.dialogs.warningDialog("The main and background spectrums are not of equal size.", "Spectrums are not Equal");
			return;
		}

		long[] new_spectrum = new long[bg_spectrum.length];

		for (int i = 0; i < bg_spectrum.length; i += 2) {

			double channel = bg_spectrum[i];

			channel = channel * bg_modifier;

			channel = main_spectrum[i] - channel;

			if (channel < 0) channel = 0;

			// Negative differences are clamped to 0, and only count entries are written. The ROI
			// entries of the result stay 0, so the stripped spectrum carries no ROIs.
			new_spectrum[i] = (long)channel;
		}

		spectrum_mvc.model.clearBackground();
		spectrum_mvc.model.setSpectrum(new_spectrum);
		spectrum_mvc.gui.mca_panel.updateScreen(new_spectrum);
		spectrum_mvc.gui.menu.spectrumStripped();

		postChannelInfo();

	}

	/*
	 * Method: stripIsotope()
	 *
	 * 				The ROIData.gross counts are used to manifest the ratio.
	 */
	public void stripIsotope() {

		System.out.println("Strip Isotope");

		long[] reference_spectrum = spectrum_mvc.model.getBackgroundSpectrum();
		long[] sample_spectrum = spectrum_mvc.model.getSpectrum();

		if (sample_spectrum.length != reference_spectrum.length) {

			spectrum_mvc.dialogs.warningDialog("The main and background spectrums are not of equal size.", "Spectrums are not Equal");
			return;
		}

		ROIData reference_roidata = getROIData(1, reference_spectrum);
		if (reference_roidata == null) {

			spectrum_mvc.dialogs.warningDialog("The Reference Spectrum does not have ROI 1 set", "Invalid ROI");
			return;
		}

		System.out.println("ROI 1 range = " + reference_roidata.start_channel + " - " + reference_roidata.end_channel);
		System.out.println("ROI Gross Counts = " + reference_roidata.gross);

		ROIData sample_roidata = getROIData(1, sample_spectrum);
		if (sample_roidata == null) {

			spectrum_mvc.dialogs.warningDialog("The Sample Spectrum does not have ROI 1 set", "Invalid ROI");
			return;
		}

		System.out.println("ROI 1 range = " + sample_roidata.start_channel + " - " + sample_roidata.end_channel);
		System.out.println("ROI Gross Counts = " + sample_roidata.gross);

		if (sample_roidata.start_channel != reference_roidata.start_channel || sample_roidata.end_channel != reference_roidata.end_channel) {

			System.out.println("ROIs between the two spectra are not the same");

			spectrum_mvc.dialogs.warningDialog(
										"The ROIs in the two spectra do not match\n" +
										"Sample Spectrum ROI 1:    " + sample_roidata.start_channel + " to " + sample_roidata.end_channel + "\n" +
										"Reference Sepctrum ROI 1: " + reference_roidata.start_channel + " to " + reference_roidata.end_channel,
										"Invalid ROI");
			return;
		}

		/* We're good, both spectrums' rois are equal and valid, process the spectrum value by ratio */
		double ratio = (double)sample_roidata.gross / (double)reference_roidata.gross;
		System.out.println("Ratio = " + ratio);

		for (int i = 0; i < reference_spectrum.length; i += 2) {

			// The reference array from the model is scaled in place before the background is
			// cleared.
			reference_spectrum[i] = (long)(reference_spectrum[i] * ratio);

		}

		// As in stripSpectrum(), negative results clamp to 0 and ROI entries stay 0.
		long[] new_spectrum = new long[reference_spectrum.length];

		for (int i = 0; i < reference_spectrum.length; i += 2) {

			new_spectrum[i] = sample_spectrum[i] - reference_spectrum[i];
			if (new_spectrum[i] < 0) new_spectrum[i] = 0;

		}

		spectrum_mvc.model.clearBackground();
		spectrum_mvc.model.setSpectrum(new_spectrum);
		spectrum_mvc.gui.mca_panel.updateScreen(new_spectrum);
		spectrum_mvc.gui.menu.spectrumStripped();

		postChannelInfo();

	}

	/*
	 * Method: stripIsotopeWithNet()
	 *
	 */
	public void stripIsotopeWithNet() {

		System.out.println("Strip Isotope");

		long[] reference_spectrum = spectrum_mvc.model.getBackgroundSpectrum();
		long[] sample_spectrum = spectrum_mvc.model.getSpectrum();

		if (sample_spectrum.length != reference_spectrum.length) {

			spectrum_mvc.dialogs.warningDialog("The main and background spectrums are not of equal size.", "Spectrums are not Equal");
			return;
		}

		ROIData reference_roidata = getROIData(1, reference_spectrum);
		if (reference_roidata == null) {

			spectrum_mvc.dialogs.warningDialog("The Reference Spectrum does not have ROI 1 set", "Invalid ROI");
			return;
		}

		System.out.println("ROI 1 range = " + reference_roidata.start_channel + " - " + reference_roidata.end_channel);
		System.out.println("ROI Gross Counts = " + reference_roidata.gross);

		ROIData sample_roidata = getROIData(1, sample_spectrum);
		if (sample_roidata == null) {

			spectrum_mvc.dialogs.warningDialog("The Sample Spectrum does not have ROI 1 set", "Invalid ROI");
			return;
		}

		System.out.println("ROI 1 range = " + sample_roidata.start_channel + " - " + sample_roidata.end_channel);
		System.out.println("ROI Gross Counts = " + sample_roidata.gross);

		if (sample_roidata.start_channel != reference_roidata.start_channel || sample_roidata.end_channel != reference_roidata.end_channel) {

			System.out.println("ROIs between the two spectra are not the same");

			spectrum_mvc.dialogs.warningDialog(
										"The ROIs in the two spectra do not match\n" +
										"Sample Spectrum ROI 1:    " + sample_roidata.start_channel + " to " + sample_roidata.end_channel + "\n" +
										"Reference Sepctrum ROI 1: " + reference_roidata.start_channel + " to " + reference_roidata.end_channel,
										"Invalid ROI");
			return;
		}

		/* We're good, both spectrums' rois are equal and valid, process the spectrum value by ratio */
		double ratio = (double)sample_roidata.net / (double)reference_roidata.net;
		System.out.println("Ratio = " + ratio);

		for (int i = 0; i < reference_spectrum.length; i += 2) {

			reference_spectrum[i] = (long)(reference_spectrum[i] * ratio);

		}

		long[] new_spectrum = new long[reference_spectrum.length];

		for (int i = 0; i < reference_spectrum.length; i += 2) {

			new_spectrum[i] = sample_spectrum[i] - reference_spectrum[i];
			if (new_spectrum[i] < 0) new_spectrum[i] = 0;

		}

		spectrum_mvc.model.clearBackground();
		spectrum_mvc.model.setSpectrum(new_spectrum);
		spectrum_mvc.gui.mca_panel.updateScreen(new_spectrum);
		spectrum_mvc.gui.menu.spectrumStripped();

		postChannelInfo();
	}

	/** Set/get methods **/

	/*
	 * Method: setRunningOptions(boolean b)
	 *
	 */
	public void setRunningOptions(boolean b) {

		spectrum_mvc.gui.menu.setRunAllowedOptions(b);
		spectrum_mvc.gui.popup_menu.setRunState(b);
	}

	public int getHighVoltage() {

		Integer high_voltage = 0;

		// Live device values come first. A file-view spectrum falls back to its saved value, which
		// is doubled here, and otherwise the result is 0. The gain and elapsed-time getters below
		// follow the same order.
		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			high_voltage = mca_control.getVoltageValue();

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			high_voltage = spectrum_mvc.spectrum_model.getSavedHighVoltage().intValue() * 2;
		}

		return high_voltage;
	}

	public int getVoltageInputPolarity() {

		return mca_control.getInputVoltagePolarity();
	}

	public void setPeakTimeShaping(int i) {

		mca_control.setPeakTimeShaping(i);
	}

	public int getPeakTimeShaping() {

		return mca_control.getPeakTimeShaping();
	}

	public boolean isVoltageOn() {

		return mca_control.isVoltageOn();

	}

	public int getPresetIntegral() {

		return mca_control.getPresetIntegral();
	}

	public int getConversionGain() {

		Integer cvgn = 0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			cvgn = mca_control.getConversionGain();

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {


			cvgn = spectrum_mvc.spectrum_model.getSavedConversionGain();

		}

		return cvgn;
	}

	public int getFineGain() {

		Integer fine = 0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			fine = mca_control.getFineGain();

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			fine = spectrum_mvc.spectrum_model.getSavedFineGain();

		}

		return fine;
	}

	public int getCoarseGain() {

		Integer coarse = 0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			coarse = mca_control.getCoarseGain();

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			coarse = spectrum_mvc.spectrum_model.getSavedCoarseGain();

		}

		return coarse;
	}

	public int getPresetLiveTime() {

		return mca_control.getPresetLiveTime();
	}

	public int getPresetRealTime() {

		return mca_control.getPresetRealTime();
	}

	public double getElapsedRealTime() {

		double real_time = 0.0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			real_time = mca_control.getRealTime();

		}  else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {


			real_time = spectrum_mvc.spectrum_model.getSavedElapsedRealTime();

		}

		return real_time;
	}

	public double getElapsedLiveTime() {

		double live_time = 0.0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			live_time = mca_control.getLiveTime();

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			live_time = spectrum_mvc.spectrum_model.getSavedElapsedLiveTime();

		}

		return live_time;
	}

	public int getElapsedPasses() {

		return mca_control.getElapsedPasses();
	}

	public boolean isAcquiring() {

		return mca_control.isAcquiringData();
	}

	public int isAcquiring2() {

		return mca_control.isAcquiringData2();
	}

	public int getVoltagePolarity() {

		return mca_control.getVoltagePolarity();
	}

	public int getMode() {

		return mca_control.getAcquisitionMode();
	}

	public int getROIAmp() {

		return mca_control.getROIAmp();
	}

	public int getHumanReadULDR() {

		int uldr = getULDR();
		int gain = getConversionGain();
		double max_value = 1000.0;

		// Converts 0 to 1000 discriminator units to channels; with gain 1024, 500 gives ceil(500 /
		// 0.9765625) = 512. When calibration is shown, the channel is then turned into a
		// calibrated value.
		double discriminator_mod = max_value/gain;

		uldr = (int) Math.ceil(uldr/discriminator_mod);

		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

			uldr =  (int) spectrum_mvc.spectrum_model.getPerciseChannelValue(uldr);
		}

		return uldr;
	}

	public int getHumanReadLLDR() {

		int lldr = getLLDR();
		int gain = getConversionGain();
		System.out.println("Conversion Gain = " + gain);

		double max_value = 1000.0;

		double discriminator_mod = max_value/gain;

		lldr = (int) Math.ceil(lldr/discriminator_mod);

		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

			lldr = (int) spectrum_mvc.spectrum_model.getPerciseChannelValue(lldr);

		}

		System.out.println("Human Readable LLDR = " + lldr);

		return lldr;
	}

	public int getULDR() {

		int i = 0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			i = mca_control.getULDR();

			// UCS20 holds discriminators as 0.24 times the value (see setULDR()). Multiplying by
			// 4.1667, which is 1/0.24, maps back; e.g. 120 gives 500.
			if (mca_control.getDeviceType() == MCAController.UCS20) {
				i = (int) (i * 4.166666666666667);
			}

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			i = spectrum_mvc.spectrum_model.getSavedUpperLevelDiscriminator();

		}

		return i;
	}

	public int getLLDR() {

		int i = 0;

		if (mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			i = mca_control.getLLDR();

			// Same scale as getULDR(). setLLDR() adds 1, so a device value of 121 reads back as
			// 504.
			if (mca_control.getDeviceType() == MCAController.UCS20) {
				i = (int) (i * 4.166666666666667);
			}


		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			i = spectrum_mvc.spectrum_model.getSavedLowerLevelDiscriminator();

		}
		return i;
	}

	public Integer getHumanReadCoarseGain() {

		// Coarse gain is a power-of-two exponent; e.g. 3 is shown as 8.
		Integer csgn = (int)Math.pow(2.0, spectrum_mvc.actions.getCoarseGain());

		return csgn;
	}

	/*
	 * Method: getROIAmpConverted()
	 *
	 * Returns the current ROI amplitude in a human readable units.
	 */
	public double getROIAmpConverted() {

		int i =  mca_control.getROIAmp();
		double d = convertROIAmp(i, false);

		return d;
	}

	/*
	 * Method: setROIAmp(double d)
	 *
	 * Sets the new value of the ROI amplitude to the given double.
	 */
	public void setROIAmp(double d) {

		int i = (int)convertROIAmp(d, true);
		mca_control.setROIAMP(i);

	}

	/*
	 * Method: getROIWidth()
	 *
	 * Returns the current ROI width in a human readable units.
	 */
	public int getROIWidth() {

		int i = mca_control.getROIWidth();
		i = convertROIWidth(i, false);

		return i;

	}

	/*
	 * Method: setROIWidth(int i)
	 *
	 * Sets the new value of the ROI width to the given integer.
	 */
	public void setROIWidth(int i) {

		int dev_value = convertROIWidth(i, true);
		mca_control.setROIWidth(dev_value);
	}

	/*
	 * Method: convertROIWidth(int i, boolean to_device)
	 *
	 * Converts the given value between device units and human readable units.  to_device[true] determines
	 * the direction of conversion.
	 */
	protected int convertROIWidth(int units, boolean to_device) {

		int return_value = 0;

		// The two directions invert each other up to truncation: 40 becomes 52 for the device, and
		// 52 comes back as 40.
		if (to_device) {

			/*
			 * Here units = human readable value.
			 */
			return_value = (int) ((units - 5) * 1.457142857142857) + 1;

		} else {

			return_value = (int) (units * 0.6862745098039216) + 5;
		}

		return return_value;
	}

	/*
	 * Method: convertROIAmp()
	 *
	 * Converts the parameter "units" into either human readable or device units, depending on boolean T/F
	 */
	protected double convertROIAmp(double units, boolean to_device) {

		double return_value = 0.0;

		// 1.0 becomes 32.6 for the device (32 after setROIAmp()'s cast), and 32 comes back as
		// 1.0125.
		if (to_device) {

			return_value = units * 10.0 * 3.1604938271604937 + 1.0;

		} else {

			return_value = units * 0.31640625 / 10.0;

		}

		return return_value;
	}

	/*
	 * Method: setTemperatureCompensation(double coefficient, double factor)
	 *
	 * Sets the new temperature compensation for the connected device.
	 */
	public void setTemperatureCompensation(double coefficient, double factor) {

		mca_control.setStabilizationCoefficient(coefficient);
		mca_control.setStabilizationFactor(factor);
	}

	public double getTemperatureStabilizationCoefficient() {

		return mca_control.getStabilizationCoefficient();
	}

	public double getTemperatureStabilizationFactor() {

		return mca_control.getStabilizationFactor();

	}

	public void setHighVoltage(Integer hv) {

		int device = mca_control.getDeviceType();

		// PCI and CW100 cards are capped at 1200 and UCS30 at 2048. Other types are sent unchanged,
		// and the toolbar shows the capped value.
		if (device == MCAController.PCI_CARD) {

			if (hv > 1200) hv = 1200;

		} else if (device == MCAController.UCS30) {

			if (hv > 2048) hv = 2048;

		} else if (device == MCAController.CW100_CARD) {

			if (hv > 1200) hv = 1200;
		}

		mca_control.setVoltageValue(hv);
		spectrum_mvc.gui.complex_bar.sup_tool.volts.setHighVoltageValue(hv);
	}

	public void toggleHighVoltage(boolean b) {

		spectrum_mvc.gui.complex_bar.sup_tool.volts.setVoltageState(b);
		mca_control.setVoltage(b);
	}

	public void setVoltagePolarity(int i) {

		if (i < 0 || i > 1) {

			return;
		}

		mca_control.setVoltagePolarity(i);
	}

	public void setInputVoltagePolarity(int i) {

		if (i < 0 || i > 1) {

			return;
		}

		mca_control.setInputVoltagePolarity(i);
	}

	public int getTemperature() {

		return mca_control.getTemperature();
	}

	public boolean setConversionGain(int i) {

		Integer[] conversion_gain = spectrum_mvc.model.getConversionGainArray();

		int lldr = getLLDR();
		int uldr = getULDR();

		System.out.println("Prior to change: LLDR = " + lldr + " ULDR = " + uldr);

		// i may be an index into the gain array or a gain value. Only values larger than the array
		// length are looked up as gains, so with six entries 4 is an index and 512 is a gain. A
		// gain not in the array becomes -1, and the method returns false.
		if (i > conversion_gain.length) {

			i = convertConversionGainToIndexValue(i);
		}

		if (mca_control.setConversionGain(i) && i != -1) {

			lldr = getLLDR();
			uldr = getULDR();

			System.out.println("LLDR = " + lldr + "\n" + "ULDR = " + uldr);

			spectrum_mvc.gui.mca_panel.updateDiscriminators(lldr, uldr);

			int select = getSelectedChannel();
			// A selected channel above the new gain is cleared.
			if (select > conversion_gain[i]) {

				setSelectedChannel(-1);
			}

			spectrum_mvc.model.setCurrentConversionGain(conversion_gain[i]);
			spectrum_mvc.gui.mca_panel.updateConversionGain(conversion_gain[i]);
			spectrum_mvc.model.setZoomLevel(conversion_gain[i]);

			if (!isRunning()) {

				updateSpectrum();
			}

			return true;


		} else {

			return false;
		}
	}

	/*
	 * Method: convertConversionGainToIndexValue(int)
	 * Returns the matching index value representing the given conversion gain value.
	 * Not all conversion gain values are support by all devices.
	 */
	public int convertConversionGainToIndexValue(int cvgn) {

		Integer[] conversion_gain = spectrum_mvc.model.getConversionGainArray();

		int index_size = conversion_gain.length;
		for (int index_value = 0; index_value < index_size; index_value++) {

			// Comparing an Integer with an int unboxes it, so the match is by numeric value. -1 is
			// returned when no entry matches.
			if (conversion_gain[index_value] == cvgn) {

				return index_value;

			}

		}

		return -1;
	}

	/*
	 * Method: getMaxConversionGain()
	 *
	 */
	public int getMaxConversionGain() {

		Integer max_cg = spectrum_mvc.model.getMaxConverstionGain();

		if (max_cg != null) {

			return max_cg;
		}

		max_cg = -1;

		// UCS20 always reports 2048 and nothing is cached. Other devices read the second word of
		// the parm string and cache it, or cache -1 when that word is not a number.
		if (mca_control.getDeviceType() == MCAController.UCS20) {

			return 2048;
		}

		String parm = mca_control.getParm();

		try {

			String[] split = parm.split(" ");

			if (split.length >= 2) {

				try {

					max_cg = new Integer(split[1]);

				} catch (Exception e) {

					max_cg = -1;
				}
			}
			spectrum_mvc.model.setMaxConversionGain(max_cg);
			return max_cg;

		} catch (Exception e) {

			System.out.println("getMaxConversionGain: " + e.getMessage());
		}

		// No parm string (e.g. the device did not answer): -1 for this call, nothing cached.
		return max_cg;
	}

	/*
	 * Method: parseParameters()
	 *
	 * Called only immediately after a device is opened. Parses the parm string to determine
	 * various real-time operational qualities of the machine.
	 */
	public void parseParameters(int device_type) {

		try{

			String last = null;

			// UCS20 has no parm string to read; last stays null and both flags are cleared
			// below.
			if (device_type != MCAController.UCS20) {
				String parm = mca_control.getParm();
				String[] split = parm.split(" ");
				last = split[split.length-1];

				// A word longer than 4 characters keeps only the text after its first 'M'. A word
				// shorter than 4, or a long word without an 'M', clears both flags.
				if (last.length() > 4) {

					int cut = -1;
					last = last.toUpperCase();
					cut = last.indexOf("M");

					if (cut == -1) {

						spectrum_mvc.model.setROIShaping(false);
						spectrum_mvc.model.setNegVoltageFlag(false);
						return;
					}

					last = last.substring(cut+1);

				}
				else if (last.length() != 4) {

					spectrum_mvc.model.setROIShaping(false);
					spectrum_mvc.model.setNegVoltageFlag(false);
					return;
				}
			}


			// Only UCS30 reads the option characters: index 1 sets the negative voltage flag,
			// index 2 ROI shaping, and index 3 allows isotope measurement. E.g. "0110" enables the
			// first two and leaves isotope measurement unchanged.
			if (device_type == MCAController.UCS30) {

				if (last.charAt(1) == '1') {

					spectrum_mvc.model.setNegVoltageFlag(true);

				} else {

					spectrum_mvc.model.setNegVoltageFlag(false);

				}


				if (last.charAt(2) == '1') {

					spectrum_mvc.model.setROIShaping(true);

				} else {

					spectrum_mvc.model.setROIShaping(false);

				}

				if (last.charAt(3) == '1') {

					// This global flag is never cleared by this method.
					Main.allow_isotope_measurement = true;
				}


			} else {

				spectrum_mvc.model.setROIShaping(false);
				spectrum_mvc.model.setNegVoltageFlag(false);

			}

		} catch (Exception e) {

			// Any parse failure, such as an option word shorter than 4 characters after the 'M',
			// clears both flags.
			spectrum_mvc.model.setROIShaping(false);
			spectrum_mvc.model.setNegVoltageFlag(false);
		}
	}

	public void setFineGain(int i) {

		mca_control.setFineGain(i);
		spectrum_mvc.gui.complex_bar.sup_tool.gains.setFineGain(i);

	}

	public void setCoarseGain(int i) {

		mca_control.setCoarseGain(i);
		spectrum_mvc.gui.complex_bar.sup_tool.gains.setCoarseGain(i);
	}

	public void setLLDR(int i) {

		System.out.println("Set LLDR to: " + i);
		// UCS20 takes discriminators as 0.24 times the value, plus 1 for LLDR: 500 becomes 121,
		// 750 or more becomes 180, and negatives become 0. The panel still shows the value passed
		// in.
		if (mca_control.getDeviceType() == MCAController.UCS20) {

			int lldr;

			if (i >= 750) {

				lldr = 180;

			} else if (i < 0) {

				lldr = 0;

			} else {

				lldr = (int) (i * 0.24) + 1;
			}

			mca_control.setLLDR(lldr);
			spectrum_mvc.gui.mca_panel.updateLLDR(i);

		} else {

			// Other devices: 1000 is sent as 1024, values outside 0 to 1024 are not sent, and a
			// negative value is shown as 0.
			if (i == 1000) i = 1024;
			if (i >= 0 && i <= 1024) mca_control.setLLDR(i);
			if (i < 0) i = 0;
			spectrum_mvc.gui.mca_panel.updateLLDR(i);
		}
	}

	public void setULDR(int i) {

		System.out.println("Set ULDR to: " + i);

		// UCS20: 500 becomes 120 and 1000 or more becomes 255. Other devices send 1000 or more as
		// 1023; a negative value is not sent but is still shown.
		if (mca_control.getDeviceType() == MCAController.UCS20) {

			int uldr;

			if (i >= 1000) {

				uldr = 255;

			} else if (i < 0) {

				uldr = 0;

			} else {

				uldr = (int) (i * 0.24);
			}

			mca_control.setULDR(uldr);
			spectrum_mvc.gui.mca_panel.updateULDR(i);

		} else {

			if (i >= 1000) i = 1023;
			if (i >= 0 && i <= 1024) mca_control.setULDR(i);
			spectrum_mvc.gui.mca_panel.updateULDR(i);
		}

	}

	public void setPresetLiveTime(int i) {

		mca_control.setPresetLiveTime(i);
		spectrum_mvc.gui.complex_bar.sup_tool.time.setPresetValue(i, "Live");
		// Live, real and integral presets exclude each other: setting one to a non-zero value
		// resets the other two to 0. The nested calls pass 0, so they do not reset anything
		// further.
		if (i != 0) setPresetRealTime(0);
		if (i != 0) setPresetIntegral(spectrum_mvc.model.getIntegralROI(), 0);

	}

	public void setPresetRealTime(int i) {

		mca_control.setPresetRealTime(i);
		spectrum_mvc.gui.complex_bar.sup_tool.time.setPresetValue(i,"Real");
		if (i != 0) setPresetLiveTime(0);
		if (i != 0) setPresetIntegral(spectrum_mvc.model.getIntegralROI(), 0);
	}

	public void setPresetIntegral(int roi, int value) {

		mca_control.setPresetIntegral(roi, value);
		spectrum_mvc.model.setIntegralROI(roi);
		if (spectrum_mvc.gui != null) {
			spectrum_mvc.gui.mca_panel.requestRepaint();
		}
		if (value != 0) setPresetLiveTime(0);
		if (value != 0) setPresetRealTime(0);
	}

	public void setPresetPasses(int passes) {

		mca_control.setPresetPasses(passes);
		spectrum_mvc.gui.complex_bar.sup_tool.moss.setPasses(passes);
	}

	public int getPresetPasses() {

		return mca_control.getPresetPasses();
	}

	public void setClearROIState(int channel) {

		if (spectrum_mvc.spectrum_model.isShowingROIs() && channel >= 0) {

			long[] channel_data = spectrum_mvc.model.getSpectrum();

			// channel*2+1 is the ROI entry of that channel, so channel must be below half the
			// spectrum length.
			long roi = channel_data[channel*2+1];

			if (roi != 0) {

				spectrum_mvc.gui.menu.enableClearROI(true);
				spectrum_mvc.gui.popup_menu.enableClearROI(true);

			} else {

				spectrum_mvc.gui.menu.enableClearROI(false);
				spectrum_mvc.gui.popup_menu.enableClearROI(false);

			}
		} else {

			spectrum_mvc.gui.menu.enableClearROI(false);
			spectrum_mvc.gui.popup_menu.enableClearROI(false);
		}

	}

	public void setMode(int mode) {

		// Mode changes are refused during a run, and the menu is set back to the model's mode.
		if (isRunning()) {

			spectrum_mvc.dialogs.warningDialog("Cannot switch acquisition modes while acquiring data.", "Device is Acquiring Data!");
			spectrum_mvc.gui.menu.setMode(spectrum_mvc.model.getDeviceMode());
			return;

		} else {

			int current_mode = mca_control.getAcquisitionMode();
			mca_control.setAcquisitionMode(mode);

			if (mode == 1 || mode == 2) {

				setMCSState();

			} else if (mode == 5 || mode == 6){

				setMossbauerState();

			} else {

				setPHAState(mode);
			}

			spectrum_mvc.model.setState(mode);
			spectrum_mvc.gui.setTitle(getTitle());
			spectrum_mvc.gui.menu.setMode(mode);

			// Data is erased only when the mode actually changed, after the new state and title
			// are set.
			if (current_mode != mode) {

				erase();

			}

		}

	}

	/*
	 * Method getModeString()
	 *
	 * Returns a string of the current mode of the box.  This method is INSTRUMENT BASED!
	 */
	public String getModeString() {

		String s = null;
		int mode = mca_control.getAcquisitionMode();

		if (mode == 0) {

			s =  "PHA Pre-Amp";

		} else if (mode == 1) {

			s = "MCS Internal";

		} else if (mode == 2) {

			s = "MCS External";

		} else if (mode == 4) {

			s = "PHA Amp";

		} else if (mode == 3) {

			s = "PHA Direct In";

		} else if (mode == 5) {

			s = "Mossbauer Internal";

		} else if (mode == 6) {

			s = "Mossbauer External";

		}


		// Returns null for any mode not listed.
		return s;
	}

	public void setDwellIndex(int i, boolean update) {

		mca_control.setDwellTime(i);
		spectrum_mvc.spectrum_model.setDwellTime(i);
		if (update) {
			spectrum_mvc.gui.complex_bar.sup_tool.mcs.setInitialDwell();
			spectrum_mvc.gui.complex_bar.sup_tool.moss.setInitialDwell();
		}
	}

	public int getDwellTime() {

		int dwell = mca_control.getDwellTime();
		return dwell;
	}

	/***********************
	 *  General Methods
	 *********************/
	public void doubleLinearScale() {

		int lin = spectrum_mvc.model.getLinearScale();
		lin = lin * 2;
		spectrum_mvc.model.setLinearScale(lin);
	}

	public double getCentroid(int roi_number) {

		Point[] p = getROIRanges();

		double c = getCentroid(makePoly(p[roi_number - 1].x, p[roi_number - 1].y));
		return c;
	}

	/*
	 * Method: getCentroid
	 *
	 * Calculates the Centroid of the polygon p.
	 */
	protected double getCentroid(Polygon p) {

		double centroid = 0.0;
		double area = getArea(p);
		int size = p.npoints;
		int[] x = p.xpoints;
		int[] y = p.ypoints;

		// Polygon centroid x = sum of (x_i + x_j)(x_i*y_j - x_j*y_i), divided by 6 * area. The
		// absolute value removes the sign that comes from vertex order. A zero area gives infinity
		// or NaN.
		for (int i = 0; i < size; i++) {

			int j = (i + 1) % size;
			double factor = (x[i]*y[j] - x[j]*y[i]);
			centroid +=  (x[i] + x[j])*(factor);
		}

		area = 6.*area;
		double factor = 1./area;
		centroid = Math.abs(centroid*factor);

		return centroid;
	}

	/*
	 * Method: getArea(Polygon p)
	 *
	 * Returns the area of the given polygon.
	 *
	 * Used by various ROI methods.
	 */
	protected double getArea(Polygon p) {

		double area = 0.0;

		int size = p.npoints;
		int[] x = p.xpoints;
		int[] y = p.ypoints;

		// Shoelace formula; the absolute value makes the result independent of vertex order.
		for (int i = 0; i < size; i++) {

			int j = (i + 1) % size;

			area += x[i]*y[j];
			area -= y[i]*x[j];
		}

		area = Math.abs(area/2.0);

		return area;
	}

	/*
	 * Method: makePoly()
	 *
	 * Builds a polygon from the spectrum counts between start and end, closed along the zero line.
	 */
	protected synchronized Polygon makePoly(int start, int end) {

		Polygon p = null;
		long[] channel_data = spectrum_mvc.model.getSpectrum();

		// Vertices run along the counts from start to end, then back along zero from end to start,
		// 2*(end-start+1) points in all; e.g. channels 10 to 12 give 6 points. Counts are cast to
		// int.
		int size = (end - start + 1)*2;
		int[] x = new int[size];
		int[] y = new int[size];

		for (int i = 0; i < size/2; i++) {

			x[i] = start + i;
			y[i] = (int)channel_data[x[i]*2];
		}

		for (int i = 0; i < size/2; i++) {

			x[i + size/2] = end - i;
			y[i + size/2] = 0;
		}


		p = new Polygon(x, y, size);

		return p;
	}

	/*
	 * Method: threePointAverage
	 *
	 */
	public long threePointAverage(long i, long j, long k) {

		long sum = i + j + k;
		// Integer division truncates; e.g. 1, 1 and 2 average to 1.
		sum = sum/3;

		return sum;
	}

	/*
	 * Returns the high (x) and low (y) half maximum channels of the peak between start and end,
	 * after removing a linear baseline, or null if none was found.
	 */
	protected Point2D.Double getFWHMNet(int start, int end) {

		long[] channel_data = spectrum_mvc.model.getSpectrum();
		long first_count = -1;
		long[] smooth = new long[end - start];
		long peak = -1;
		long last_count = -1;
		int peak_channel = -1;
		int low_channel = -1;
		int high_channel = -1;

		try {

		// The baseline is a straight line through the 3-point averages at start and end. A start
		// at channel 0, or an end at the last channel, uses the raw count there instead.
		int i = start*2;

		if (i == 0) {

			first_count = channel_data[i];

		} else {

			first_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
		}

		i = end*2;

		if (i/2 == spectrum_mvc.model.getCurrentConversionGain() - 1) {

			last_count = channel_data[i];

		} else {

			last_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
		}

		// E.g. averages of 20 at channel 100 and 40 at channel 110 give slope 2 and offset -180.
		double slope = (double)(last_count - first_count)/(double)(end - start);
		double offset = first_count - slope * start;


		// Each channel is smoothed with weights 1, 2, 1 over its neighbours, minus the baseline;
		// e.g. counts 10, 20, 10 give 15 before the baseline is removed. Channel end itself is not
		// searched.
		for (i = start; i < end; i++) {

			long temp = 0;
			long gross_removal = 0;
			int n = 0;



			if (i > 0) {

				gross_removal -= (long)(slope*(i-1) + offset);
				temp += channel_data[(i-1)*2];
				n++;
			}

			gross_removal -= 2*(long)(slope*i + offset);
			temp += 2*channel_data[(i)*2];
			n+=2;


			if (i < spectrum_mvc.model.getCurrentConversionGain() - 1) {

				gross_removal -= (long)(slope*(i+1) + offset);
				temp += channel_data[(i+1)*2];
				n++;
			}

			smooth[i-start] = (temp - Math.abs(gross_removal))/n;

			if (smooth[i-start] > peak) {

				peak = smooth[i-start];
				peak_channel = i;
			}
		}


		long half = peak/2;

		// From the peak, the search walks down and then up to the first channel whose
		// baseline-corrected raw count is below half the smoothed peak. The downward walk stops
		// before start.
		for (i = peak_channel; i > start; i--) {

			long gross_removal = (long)(slope*(i+1) + offset);

			if (channel_data[i*2] - gross_removal < half) {

				low_channel = i;
				break;
			}
		}

		for (i = peak_channel; i < end; i++) {

			long gross_removal = (long)(slope*(i+1) + offset);

			if (channel_data[i*2] - gross_removal < half) {

				high_channel = i;
				break;
			}
		}

		if (low_channel != -1 && high_channel != -1) {

			// x holds the high channel and y the low one; callers take x - y as the width.
			return new Point2D.Double(high_channel, low_channel);

		} else {

			return null;
		}

		} catch (Exception e) {

			return null;
		}
	}


	/*
	 * Returns the high (x) and low (y) half maximum channels of the peak between start and end,
	 * without baseline removal, or null if none was found.
	 */
	protected Point2D.Double getFWHMGross(int start, int end) {

		long[] channel_data = spectrum_mvc.model.getSpectrum();
		long first_count = -1;
		long[] smooth = new long[end - start];
		long peak = -1;
		long last_count = -1;
		int peak_channel = -1;
		int low_channel = -1;
		int high_channel = -1;

		// Same search as getFWHMNet(), but without baseline removal and without catching index
		// errors.
		for (int i = start; i < end; i++) {

			long temp = 0;
			int n = 0;


			if (i > 0) {

				temp += channel_data[(i-1)*2];
				n++;
			}

			temp += 2*channel_data[(i)*2];
			n+=2;


			if (i < spectrum_mvc.model.getCurrentConversionGain() - 1) {

				temp += channel_data[(i+1)*2];
				n++;
			}

			smooth[i-start] = temp/n;

			if (smooth[i-start] > peak) {

				peak = smooth[i-start];
				peak_channel = i;
			}
		}

		long half = peak/2;

		for (int i = peak_channel; i > start; i--) {

			if (channel_data[i*2] < half) {

				low_channel = i;
				break;
			}
		}

		for (int i = peak_channel; i < end; i++) {

			if (channel_data[i*2] < half) {

				high_channel = i;
				break;
			}
		}

		if (low_channel != -1 && high_channel != -1) {

			return new Point2D.Double(high_channel, low_channel);

		} else {

			return null;
		}
	}

	/**
	 * 	calculateDeadTime(double live, double real)
	 *
	 *	Modifies the model's dead time filter, and updates the graphical dead time reading.
	 *
	 */
	public void calculateDeadTime(double live, double real) {

		double d = spectrum_mvc.model.getDeadTime(live, real);

		spectrum_mvc.gui.complex_bar.top_tool.dead_tool.updateMeter((int)d);

	}

	public double calculateRadon(double cpm, double exposure, double efficiency, double canister, double wait_time) {

		// The value 5501 is half life of radon in minutes.
		double radon = 0;
		// Decay is taken at the middle of the exposure plus the wait, with 0.693 as ln 2: an
		// exposure of 2880 and a wait of 0 give e^(-0.1814), about 0.834.
		double power = -(0.693*((exposure/2) + wait_time))/5501;
		double decay_factor = Math.pow(Math.E, power);

		// A zero exposure, efficiency or canister factor makes the result infinite.
		radon = cpm/(exposure*efficiency*canister*decay_factor);

		return radon;
	}

	public double calculateRadon(RadonModel r) {

		// The value 5501 is half life of radon in minutes.
		double radon = 0;
		double power = -(0.693*((r.exposure_time/2) + r.time_until_count))/5501;
		double decay_factor = Math.pow(Math.E, power);

		radon = r.net_cpm/(r.exposure_time * r.detector_efficiency * r.cannister_calibration_factor * decay_factor);

		return radon;
	}

	/*
	 * Method: calculateTemp()
	 *
	 * Returns the temperature of the machine in Celsius, or Fahrenheit, as desired.
	 */
	public double calculateTemp(boolean celcius) {

		double d = 0;
		int temp = getTemperature();

		// The raw value is divided by ten; e.g. 253 gives 25.3 C or 77.54 F.
		d = temp / 10.0;

		if (celcius) {

			return d;

		} else {

			return d * 1.8 + 32;
		}
	}

	public double calculateTemp(boolean celcius, int temp) {

		double d = 0;

		d = temp / 10.0;

		if (celcius) {

			return d;

		} else {

			return d * 1.8 + 32;
		}
	}

	/*
	 * Parses a non-negative integer time value.
	 * If the string cannot be parsed correctly, a -1 is returned.
	 */
	public Integer createTimeValue(String time_string) {

		Integer i = null;

		// Returns -1, never null, for text that is not an integer or is negative; 0 is accepted.
		try {

			i = new Integer(time_string);

			if (i < 0) {

				throw new Exception();
			}

		} catch (Exception e) {

			return -1;
		}

		return i;
	}

	public Double createPercentageValue(String s) {

		Double value = null;
		boolean percent = false;

		// "50%" gives 0.5, while "50" gives 50.0. Text that does not parse, including a lone "%",
		// gives null.
		if (s.endsWith("%")) {

			s = s.substring(0, s.length()-1);
			percent = true;
		}

		try {

			value = new Double(s);

			if (percent) {
				value = value / 100.0;
			}

		} catch (Exception e) {

			value = null;
		}

		return value;
	}

	/**************
	 * 	clearROI()
	 **************/

	/*
	 * Method: clearROI(int roi, boolean addCommand)
	 *
	 * If the code in this method is altered, then the code in the ClearROICommand class needs to be checked for
	 * compatibility.
	 *
	 * Returns the last channel value cleared.
	 */

	public synchronized int clearROI(int roi, boolean addCommand) {

		System.out.println("clearROI");


		if (!spectrum_mvc.model.allowROI()) {

			 System.out.println("Don't Clear IT");

			return -1;
		}

		int first = -1;
		long[] channels = spectrum_mvc.model.getSpectrum();
		int i;

		// Only the first contiguous run of channels carrying roi is found. i stops at the ROI
		// entry just after that run, so i/2 is the first channel past it.
		for (i = 1; i < channels.length; i += 2) {

			if (first == -1 && channels[i] == roi) {

				first = i/2;

			} else if (first != -1 && channels[i] != roi) {

				break;
			}
		}

		System.out.println("ROI Range = " + first + " " + i/2);

		/*
		 * Live spectra clear the ROI range in the device; file-view spectra clear it in the
		 * model only.
		 */
		if (spectrum_mvc.spectrum_type == SpectrumMVC.LIVE_MODE) {

			mca_control.setROI(first, i/2 - 1, 0);

		} else if (spectrum_mvc.spectrum_type == SpectrumMVC.FILE_VIEW_MODE) {

			for (int j = 2*first; j < i; j += 2) {

				channels[j+1] = 0;
			}

			spectrum_mvc.model.setSpectrum(channels);
		}

		// The ROI number is freed in the spectrum model for both spectrum types.
		spectrum_mvc.spectrum_model.setROIFalse(roi);

		if (addCommand) {

			spectrum_mvc.commands.addNewCommand(new ClearROICommand(spectrum_mvc, first, i/2));
		}

		if (!isRunning()) {

			updateSpectrum();
		}

		postChannelInfo();

		return i-1;
	}

	public void undoCommand() {

		System.out.println("Undo command!");
		spectrum_mvc.commands.undoCommand();
	}

	public void redoCommand() {

		System.out.println("Redo Command");
		spectrum_mvc.commands.redoCommand();
	}

	public void allowROIDraw() {

		spectrum_mvc.gui.mca_panel.menuROIDraw();

	}


	/*
	 * Method: clearAllROI()
	 *
	 * Clears every ROI, in the device for a live spectrum, or in the model for a saved spectrum.
	 */
	public synchronized void clearAllROI() {

		if (!spectrum_mvc.model.allowROI()) return;

		// Live spectra clear channels 0 to gain - 1 in the device. Saved spectra clear the ROI
		// entries in the model and in the background, freeing each number found.
		if (!spectrum_mvc.model.getSavedSpectrumState()) {

			mca_control.setROI(0, spectrum_mvc.model.getCurrentConversionGain()-1, 0);
			spectrum_mvc.spectrum_model.clearAllROIs();

			if (!isRunning()) {

				updateSpectrum();
			}

		} else {

			long[] channels = spectrum_mvc.model.getSpectrum();
			long[] background = spectrum_mvc.model.getBackgroundSpectrum();

			for (int i = 1; i < channels.length; i += 2) {

				if (channels[i] != 0) {

					spectrum_mvc.spectrum_model.setROIFalse((int)channels[i]);
				}

				if (background != null) {

					background[i] = 0;
					channels[i] = 0;

				} else {

					channels[i] = 0;
				}

			}

			spectrum_mvc.model.setSpectrum(channels);
			spectrum_mvc.model.setBackgroundSpectrum(background);
			spectrum_mvc.gui.mca_panel.requestRepaint();
		}

		spectrum_mvc.gui.bottom_info.clearROIInput();
		setClearROIState(-1);
		postChannelInfo();

	}

	public ROIData[] getAllROIData (int roi_count) {

		try{

		ROIData[] rois = new ROIData[roi_count];
		for (int i = 0; i < rois.length; i++) {

			rois[i] = new ROIData();
		}

		int roi_number = 0;
		long gross = 0;
		long net = 0;
		long[] spectrum = spectrum_mvc.model.getSpectrum();

		/* Initialize zeroth ROI with special data */
		rois[0].roi_number = 0;
		rois[0].start_channel = 0;
		rois[0].end_channel = 0;
		rois[0].clear = true;
		rois[0].color = new Color(0,255,255);
		rois[0].centroid = 0;
		rois[0].fwhm_high = 0;
		rois[0].fwhm_low = 0;


		int roi_index = 1;
		Point[] p = getROIRanges();
		for (int i = 0; i < p.length && roi_index-1 < roi_count; i++) {



			if (p[i] != null) {

				Point2D.Double fwhm = getFWHMNet(p[i].x, p[i].y);
				roi_number = spectrum_mvc.spectrum_model.getROIOfChannel(p[i].x);

				rois[roi_index].roi_number = roi_number;
				rois[roi_index].start_channel = p[i].x;
				rois[roi_index].end_channel = p[i].y;

				double raw_cent = getCentroid(makePoly(p[i].x, p[i].y));

				rois[roi_index].color = spectrum_mvc.spectrum_model.getROIColor(roi_number);

				if (fwhm != null) {

					rois[roi_index].fwhm_high = (int)(fwhm.x);
					rois[roi_index].fwhm_low = (int)(fwhm.y);

					rois[roi_index].fwhm = rois[roi_index].fwhm_high - rois[roi_index].fwhm_low;

					if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

						rois[roi_index].fwhm = (int)spectrum_mvc.spectrum_model.getPerciseFWHMValue(fwhm);
					}

				} else {

					rois[roi_index].fwhm_low = rois[roi_index].fwhm_high = 0;
				}

				rois[roi_index].clear = false;

				// Gross counts include both end channels; gross is reset after each ROI.
				for (int j = p[i].x*2; j < (p[i].y+1)*2; j += 2) {

					gross += spectrum[j];
				}


				net = getNetCounts(p[i].x, p[i].y, spectrum);

				rois[roi_index].gross = gross;
				rois[roi_index].net = net;
				gross = 0;

				if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

					rois[roi_index].centroid = (int)spectrum_mvc.spectrum_model.getPerciseChannelValue(raw_cent);

				} else {

					rois[roi_index].centroid = (int)raw_cent;

				}

				roi_index++;

			}
		}

		return rois;

		} catch (Exception e) {

			System.out.println(e.getMessage());
			StackTraceElement[] stack = e.getStackTrace();
			for (StackTraceElement s : stack) {

				System.out.println("getAllROIData: \t" + s.toString());
			}
		}

		return null;
	}


	public ROIData getROIData(int roi_number) {

		ROIData roi_data;
		roi_data = new ROIData();

		// The range runs from the first to the last channel carrying the number, gaps included.
		// (-1,-1) means the number is absent, and null is returned.
		Point p = getROIRange(roi_number);
		if (p.x == -1) {

			return null;
		}

		long gross = 0;
		long net = 0;
		long[] spectrum = spectrum_mvc.model.getSpectrum();

		roi_data.roi_number = roi_number;
		roi_data.start_channel = p.x;
		roi_data.end_channel = p.y;
		double raw_cent = getCentroid(makePoly(p.x, p.y));
				roi_data.color = spectrum_mvc.spectrum_model.getROIColor(roi_number);

		Point2D.Double fwhm = getFWHMNet(p.x, p.y);
		if (fwhm != null) {

			roi_data.fwhm_high = (int)(fwhm.x);
			roi_data.fwhm_low = (int)(fwhm.y);
			roi_data.fwhm = roi_data.fwhm_high - roi_data.fwhm_low;

		} else {

			roi_data.fwhm_low = roi_data.fwhm_high = 0;
		}

		roi_data.clear = false;

		for (int j = p.x*2; j < (p.y+1)*2; j += 2) {

			gross += spectrum[j];
		}

		net = getNetCounts(p.x, p.y, spectrum);

		roi_data.gross = gross;
		roi_data.net = net;

		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

			roi_data.centroid = (int)spectrum_mvc.spectrum_model.getPerciseChannelValue(raw_cent);

			if (fwhm != null) {

				roi_data.fwhm = (int)spectrum_mvc.spectrum_model.getPerciseFWHMValue(fwhm);

			}

		} else {

			roi_data.centroid = (int)raw_cent;

		}

		roi_data.raw_centroid = raw_cent;
		return roi_data;
	}

	public ROIData getROIData(int roi_number, long[] spectrum) {

		ROIData roi_data;
		roi_data = new ROIData();

		Point p = getROIRange(roi_number, spectrum);
		if (p.x == -1) {

			return null;
		}

		long gross = 0;
		long net = 0;

		roi_data.roi_number = roi_number;
		roi_data.start_channel = p.x;
		roi_data.end_channel = p.y;
		double raw_cent = getCentroid(makePoly(p.x, p.y));
		roi_data.color = spectrum_mvc.spectrum_model.getROIColor(roi_number);

		Point2D.Double fwhm = getFWHMNet(p.x, p.y);
		if (fwhm != null) {

			roi_data.fwhm_high = (int)(fwhm.x);
			roi_data.fwhm_low = (int)(fwhm.y);
			roi_data.fwhm = roi_data.fwhm_high - roi_data.fwhm_low;

		} else {

			roi_data.fwhm_low = roi_data.fwhm_high = 0;
		}

		roi_data.clear = false;

		for (int j = p.x*2; j < (p.y+1)*2; j += 2) {

			gross += spectrum[j];
		}

		net = getNetCounts(p.x, p.y, spectrum);

		roi_data.gross = gross;
		roi_data.net = net;

		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {

			roi_data.centroid = (int)spectrum_mvc.spectrum_model.getPerciseChannelValue(raw_cent);

			if (fwhm != null) {

				roi_data.fwhm = (int)spectrum_mvc.spectrum_model.getPerciseFWHMValue(fwhm);

			}

		} else {

			roi_data.centroid = (int)raw_cent;

		}

		roi_data.raw_centroid = raw_cent;
		return roi_data;
	}


	public synchronized void postChannelInfo() {

		Integer channel = spectrum_mvc.model.getSelectedChannel();
		double energy = -1.0;

		if (channel != null && channel >= 0) {

			channel = channel * 2;
			long[] channel_data = null;

			// The main spectrum is read when it is shown, otherwise the background; with neither
			// shown nothing is posted.
			if (spectrum_mvc.model.isShowingMainSpectrum()) {

				channel_data = spectrum_mvc.model.getSpectrum();

			} else if (spectrum_mvc.model.isShowingBackground()) {

				channel_data = spectrum_mvc.model.getBackgroundSpectrum();
			}

			if (channel_data == null) return;

			if (channel_data[channel + 1] != 0) {

				if (spectrum_mvc.spectrum_model.isShowingROIs()) {

					postROIInfoImproved(channel_data[channel + 1]);
				}

				spectrum_mvc.gui.menu.toggleClearROIEnabled(true);

			} else {

				spectrum_mvc.gui.bottom_info.clearROIData();
				spectrum_mvc.gui.menu.toggleClearROIEnabled(false);

			}

			int mode = spectrum_mvc.model.getDeviceMode();
			String start_time = spectrum_mvc.spectrum_model.getStartTime();

			// The third value shown is a time in MCS modes once a run has started (channel times
			// dwell in seconds), an energy in calibrated PHA modes, and -1 otherwise.
			if (	(mode == 1 || mode == 2) &&
					start_time != null) {

				energy = (channel/2) * spectrum_mvc.spectrum_model.getDwellTimeInSec();

			} else if ((mode == 4 || mode == 3 || mode == 0) &&
										spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE) {

				energy = spectrum_mvc.spectrum_model.channelToEnergy(channel/2);
			}

			spectrum_mvc.gui.bottom_info.updateChannelData(channel/2, channel_data[channel], energy);

		} else {

			spectrum_mvc.gui.bottom_info.clearChannelData();
			spectrum_mvc.gui.bottom_info.clearROIData();
		}
	}

	public synchronized void postROIInfo(long roi) {

		long[] channel_data = spectrum_mvc.model.getSpectrum();
		long gross = 0, net_counts = 0, first = -1, last = -1, first_count = -1, last_count = -1;

		for (int i = 0; i < channel_data.length; i += 2) {

			if (channel_data[i + 1] == roi) {

				if (first == -1) {

					first = i/2;

					if (i == 0) {

						first_count = channel_data[i];

					} else {

						first_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
					}

				}

				gross += channel_data[i];
				last = i/2;

				if (i/2 == spectrum_mvc.model.getCurrentConversionGain() - 1) {

					last_count = channel_data[i];

				} else if (i == 0) {

					last_count = channel_data[i];

				} else {

					last_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
				}
			}
		}

		net_counts = getNetCounts(first, last, channel_data);
		Point2D.Double fwhm_point = getFWHMNet((int)first, (int)last);
		double fwhm;

		if (fwhm_point != null) {

			fwhm = fwhm_point.x - fwhm_point.y;

		} else {

			fwhm = -1;
		}

		double centroid = getCentroid(makePoly((int)first, (int)last));

		spectrum_mvc.gui.bottom_info.updateROIData(gross, net_counts, centroid, fwhm);
		spectrum_mvc.gui.bottom_info.setROIRange((int)first, (int)last);
		spectrum_mvc.model.setActiveCentroid(centroid);
	}


	public void postROIInfoImproved(long roi) {

		ROIData roi_data = getROIData((int)roi);

		spectrum_mvc.gui.bottom_info.updateROIData(roi_data);
		spectrum_mvc.gui.bottom_info.setROIRange(roi_data.start_channel, roi_data.end_channel);
		spectrum_mvc.model.setActiveCentroid(roi_data.raw_centroid);
	}


	public long getNetCounts(long first, long last, long[] channel_data) {

		long net_counts = 0;

		try {

			long first_count, last_count;

			int i = (int)(first*2);

			if (i == 0) {

				first_count = channel_data[i];

			} else {

				first_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
			}

			i = (int)(last*2);

			if (i/2 == spectrum_mvc.model.getCurrentConversionGain() - 1) {

				last_count = channel_data[i];

			} else {

				last_count = threePointAverage(channel_data[i-2], channel_data[i], channel_data[i+2]);
			}


			// The baseline is the line between the 3-point averages at first and last; e.g. 20 at
			// channel 100 and 40 at channel 110 give a baseline of 30 at channel 105, subtracted
			// from that channel's count. The sum can be negative, and index errors return 0.
			double slope = (double)(last_count - first_count)/(double)(last - first);
			double offset = first_count - slope * first;

			for (long j = first*2; j < (last+1)*2; j += 2) {

				long channel_cut = (long)((slope * (j/2)) + offset);

				net_counts += (channel_data[(int)j] - channel_cut);
			}

			return net_counts;

		} catch (Exception e) {

			return 0;
		}

	}


	public void setInitialROI() {

		long[] channels = mca_control.readChannels(0, 1023);
		if (channels == null) return;

		for (int i = 1; i < channels.length; i += 2) {

			// Only ROI numbers 1 to 10 found in the first 1024 channels are claimed.
			if (channels[i] != 0 && channels[i] < 11) {

				spectrum_mvc.spectrum_model.claimROI((int)channels[i]);

			}

		}
	}



	/*
	 * Method: setNextROI(int start, int end, boolean addCommand)
	 *
	 * Return value is either null (nothing was set), or the value of ROI Number actually set.
	 */
	public synchronized Integer setNextROI(int start, int end, boolean addCommand) {

		if (!spectrum_mvc.model.allowROI()) {

			spectrum_mvc.dialogs.roiWarningDialog();
			return null;
		}

		int roi = spectrum_mvc.spectrum_model.getNextROINumber();

		// Returns null when ROIs are not allowed, no number is free, or end < start. A file-view
		// spectrum stores the ROI in the model; other spectra store it in the device.
		if (roi == -1) return null;
		if (end < start) return null;

		if (spectrum_mvc.spectrum_type != SpectrumMVC.FILE_VIEW_MODE) {

			mca_control.setROI(start, end, roi);

		} else {

			spectrum_mvc.model.setFileViewROI(start, end, roi);
		}

		if (addCommand) {
			spectrum_mvc.commands.addNewCommand(new SetROICommand(spectrum_mvc, start, end, roi));

		}

		if (!isRunning()) {

			updateSpectrum();

		}

		postChannelInfo();
		return roi;
	}

	public synchronized void setNextROIBackgroundSpectrum(int start, int end, int roi) {

		spectrum_mvc.model.setFileViewROIBackground(start, end, roi);
	}

	public synchronized void setNextROIFromSetupFile(int roi, int start, int end) {

		if (!spectrum_mvc.model.allowROI()) {

			spectrum_mvc.dialogs.roiWarningDialog();
			return;
		}

		if (roi == -1) return;
		if (end < start) return;

		// Unlike setNextROI(), this claims the number it is given instead of taking the next free
		// one.
		mca_control.setROI(start, end, roi);
		spectrum_mvc.spectrum_model.claimROI(roi);

		if (!isRunning()) {

			updateSpectrum();
		}

		postChannelInfo();
	}

	/*
	 * Method: setROIByROINumber()
	 *
	 * Sets the given ROI number over the channel range start to end.
	 */
	public synchronized void setROIByROINumber(int roi, int start, int end, boolean update) {

		if (!spectrum_mvc.model.allowROI()) {

			spectrum_mvc.dialogs.roiWarningDialog();
			return;
		}

		if (roi == -1) return;
		if (end < start) return;

		mca_control.setROI(start, end, roi);
		spectrum_mvc.spectrum_model.claimROI(roi);

		if (!isRunning() && update) {

			updateSpectrum();
		}

		postChannelInfo();
	}

	public Point[] getROIRanges() {

		Point[] rois = new Point[256];
		Point current_point = null;
		int current_roi = 0;
		int first = -1;
		int last = -1;
		long[] spectrum = spectrum_mvc.model.getSpectrum();

		for (int i = 0; i < rois.length; i++) {
			rois[i] = null;
		}

		for (int i = 0; i < rois.length; i++) {
			rois[i] = null;
		}

		int i;
		// Index roi-1 holds the range of ROI number roi, and numbers of 256 and up are skipped in
		// the loop. When a number appears in several runs, the last run wins.
		for (i = 0; i < spectrum.length; i += 2) {

			int roi = (int)spectrum[i+1];

			if (roi != current_roi) {

				last = i/2 - 1;

				if (first != -1 && current_roi != 0 && current_roi < 256) {

					rois[current_roi - 1] = new Point(first, last);
				}

				first = i/2;
				current_roi = roi;
			}
		}

		// After the loop i equals the length, so spectrum[i-1] is the ROI entry of the last
		// channel. A run that reaches the top channel is closed only here.
		if ((int)spectrum[i - 1] == current_roi && current_roi != 0) {

			rois[current_roi - 1] = new Point(first, i/2 - 1);
		}


		return rois;
	}



	/*
	 * Method: getROIRange(int roi)
	 *
	 * O(n) method that will give a Point value with the start channel as x, end channel as y of the given
	 * ROI number.
	 */
	public Point getROIRange(int roi) {

		Point p = null;
		int first = -1, last = -1;
		long[] spectrum = spectrum_mvc.model.getSpectrum();

		if (spectrum != null) {

			// ROI 0 yields the range of unmarked channels.
			for (int i = 0; i < spectrum.length; i += 2) {

				if (roi == spectrum[i+1]) {

					last = i/2;

					if (first == -1) {

						first = i/2;
					}
				}
			}
		}

		p = new Point(first, last);

		return p;
	}

	public Point getROIRange(int roi, long[] spectrum) {

		Point p = null;
		int first = -1, last = -1;

		if (spectrum != null) {

			for (int i = 0; i < spectrum.length; i += 2) {

				if (roi == spectrum[i+1]) {

					last = i/2;

					if (first == -1) {

						first = i/2;
					}
				}
			}
		}

		p = new Point(first, last);

		return p;
	}

	/*** Window options ***/

	public void displayHelp() {

		HelpSet hs;

		try {

			URL jarURL;

			if (Main.dev_mode) {

				jarURL = new URL("jar:file:C:/stdev/devuser/MCAX/MCA_Help.jar!/main_en_US.hs");
			} else {

				// The relative path resolves against the working directory. A failure is logged
				// and no help window opens.
				jarURL = new URL("jar:file:lib/MCA_Help.jar!/main_en_US.hs");
			}

			System.out.println("jarURL = " + jarURL.getPath());
			hs = new HelpSet(null, jarURL);

		} catch (Exception ee) {

			System.out.println("HelpSet " + ee.getMessage());

			return;
		}

		HelpBroker hb = hs.createHelpBroker();
		// From a modal dialog (the F3 dialog's Help) the help is a dialog of its own that it does not block
		((DefaultHelpBroker) hb).setActivationWindow(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
		hb.setDisplayed(true);
	}


	/** File I/O **/

	/*
	 * Method: openIsotopeLibrary(File itm)
	 */
	public void openIsotopeLibrary(File itm) {

		file_control.openIsotopeLibrary(itm);
	}

	public void openSpectrum(int load_type, String file_name) {

		if (file_name == null) {

			file_control.openSpectrum(load_type);

		} else {

			file_control.openSpectrum(file_name);
		}

	}

	public void genericSaveOption() {

		file_control.genericSave();
	}

	public void openSetup() {

		clearAllROI();
		file_control.openSetup();

	}

	public void saveSetup() {

		file_control.saveSetup(null);

	}

	/*
	 * Method: saveIsotopeLibrary()
	 *
	 */
	public void saveIsotopeLibrary() {

		file_control.saveIsotopeLibrary();
	}

	/*
	 * Method: loadHexFile()
	 */
	public boolean loadHexFile() {

		return file_control.loadHexFile();
	}

	/*
	 * Method:removeAllInstancesOfDevice(String device)
	 *
	 * Removes all old device entries with the given name.
	 */
	public void removeAllInstancesOfDevice(String device) {

		file_control.removeAllInstancesOfDevice(device);
	}

	/*
	 * Method: saveRadon()
	 *
	 * Saves a Radon data file, i.e., all parameters that the user can set in the text fields.
	 */
	public void saveRadon() {

		file_control.radonSave();
	}

	/** Run/Erase/Print options */

	/*
	 * Method: startRun()
	 * 		Starts a data run through the thread controller.
	 *
	 */
	public void startRun() {

		thread_control.startRun();
	}

	public void setupRun() {

		thread_control.setupRun();
	}

	/*
	 * Method: isRunning()
	 *
	 */
	public boolean isRunning() {

		return thread_control.isRunning();
	}

	/*
	 * Method: stopRun()
	 * 		Stops the data run through the thread controller.
	 *
	 */
	public void stopRun() {

		thread_control.stopRun();
	}

	/*
	 * Method: tempCalibrate()
	 *
	 */
	public void tempCalibrate() {

		thread_control.tempCalibrate();
	}

	/*
	 * Method: stopTempCalibrate()
	 *
	 */
	public void stopTempCalibrate() {

		thread_control.stopTempCalibrate();
	}

	/*
	 * Method: autoCalibrate()
	 *
	 */
	public void autoCalibrate() {

		thread_control.autoCalibrate();
	}

	/*
	 * Method: isAutoCalibrateRunning()
	 *
	 */
	public boolean isAutoCalibrateRunning() {

		return thread_control.isAutoCalibrateRunning();
	}

	/*
	 * Method: stopAutoCalibrate()
	 *
	 */
	public void stopAutoCalibrate() {

		thread_control.stopAutoCalibrate();
	}

	/*
	 * Method: launchNewDeviceMonitor()
	 *
	 */
	public void launchNewDeviceMonitor() {

		thread_control.launchNewDeviceMonitor();
	}

	public void launchMonitorThread(int i) {

		thread_control.launchMonitorThread(i);
	}

	/**
	 * Method: launchMultiRun(int run_time, int time_type, int wait_time, int number_of_runs, String file_name, String directory, int file_ext)
	 *
	 * @param run_time				The time of the data run.
	 * @param time_type 			Timer of the data run (Live/Real).
	 * @param wait_time				The wait time between runs.
	 * @param number_of_runs		The number of runs to be performed.
	 * @param file_name				The base file name.
	 * @param directory				The folder location.
	 * @param file_ext				The type of file extension desired.
	 *
	 */
	public void launchMultiRun(int run_time, int time_type, int wait_time, int number_of_runs, String file_name, String directory, int file_ext) {

		thread_control.launchMultiRun(run_time, time_type, wait_time, number_of_runs, file_name, directory, file_ext);
	}

	public void stopMultiRun() {

		thread_control.stopMultiRun();
	}

	/*
	 * Method: printSpectrum(boolean data)
	 *
	 */
	public void printSpectrum(boolean data) {

		print_spectrum_control.printSpectrum(data);
	}

	public void printSetup() {

		print_spectrum_control.printSetup();
	}

	public void printPreview() {

		print_spectrum_control.printPreview();
	}

	public void dataPrintPreview() {

		print_spectrum_control.dataPrintPreview();
	}

	/*
	 * Method: print(Graphics gr, PageFormat pf, int page)
	 *
	 */
	public int print (Graphics g, PageFormat pf, int page) throws PrinterException {

		return print_spectrum_control.print(g, pf, page);
	}

	public void printRadon() {

		print_spectrum_control.printRadon();
	}

	public ROIData[] dumbSortROIData(ROIData[] rois) {

		int size = rois.length;
		int min = 100000;
		int current = -1;

		// Selection sort by start_channel, ascending and in place; the same array is returned.
		// Entries must be non-null, with start channels below the scan's starting value of 100000.
		for (int i = 0; i < size; i++) {

			for (int j = i; j < size; j++) {

				if (rois[j].start_channel < min) {

					min = rois[j].start_channel;
					current = j;
				}
			}

			ROIData temp = rois[current];
			rois[current] = rois[i];
			rois[i] = temp;
			min = 100000;
		}

		return rois;
	}

	public void processKeyPress(KeyEvent e) {

		switch (e.getKeyCode()) {

		case(KeyEvent.VK_PAGE_UP): {

			if (spectrum_mvc.model.isZoomed()) {

				// Page keys move the selection by the zoom width, only while zoomed, clamped to
				// the channel range.
				int channel_jump = spectrum_mvc.model.getZoomValue();
				int current_channel = getSelectedChannel();
				int max_channel = getConversionGain() - 1;

				current_channel = current_channel + channel_jump;

				if (current_channel > max_channel) {

					setSelectedChannel(max_channel);

				} else {

					setSelectedChannel(current_channel);
				}
			}

			break;
		}

		case(KeyEvent.VK_PAGE_DOWN): {

			if (spectrum_mvc.model.isZoomed()) {

				int channel_jump = spectrum_mvc.model.getZoomValue();
				int current_channel = getSelectedChannel();

				current_channel = current_channel - channel_jump;

				if (current_channel < 0) {

					setSelectedChannel(0);

				} else {

					setSelectedChannel(current_channel);
				}
			}

			break;
		}

		case(KeyEvent.VK_UP): {

			if (e.isShiftDown()) {

				zoomIn();

			} else {

				if (!spectrum_mvc.model.getLog()) {

					int l = spectrum_mvc.model.getLinearScale();
					l = (int)(Math.log(l)/Math.log(2))+1;
					if (l > LinearScrollBar.MAX_EXPONENT) l = LinearScrollBar.MAX_EXPONENT;
					// The scroll position is 180 - 10*(l - 6), so l of 6 gives 180 and l of 24
					// gives 0.
					int scroll_value = -(10*(l-6) - 180);
					spectrum_mvc.gui.y_scroll.setValue(scroll_value);
					spectrum_mvc.model.setLinearScale((double)l);
					spectrum_mvc.gui.repaint();
				}
			}

			e.consume();
			break;
		}

		case(KeyEvent.VK_DOWN): {

			if (e.isShiftDown()) {

				zoomOut();

			} else {

				if (!spectrum_mvc.model.getLog()) {

					int l = spectrum_mvc.model.getLinearScale();
					l = (int)(Math.log(l)/Math.log(2))-1;
					if (l < LinearScrollBar.MIN_EXPONENT) l = LinearScrollBar.MIN_EXPONENT;
					int scroll_value = -(10*(l-6) - 180);
					spectrum_mvc.gui.y_scroll.setValue(scroll_value);
					spectrum_mvc.model.setLinearScale((double)l);
					spectrum_mvc.gui.repaint();
				}
			}

			e.consume();
			break;
		}

		case(KeyEvent.VK_RIGHT): {

			int i = getSelectedChannel();
			i++;

			if (i > spectrum_mvc.model.getCurrentConversionGain() - 1) {

				i = spectrum_mvc.model.getCurrentConversionGain() - 1;
			}

			setSelectedChannel(i);

			if (spectrum_mvc.model.getEnergyCalibrationMode()) {

				spectrum_mvc.dialogs.energy.setChannel(i);
			}

			e.consume();
			break;
		}

		case(KeyEvent.VK_LEFT): {

			int i = getSelectedChannel();
			i--;

			if (i < 0) {

				i = 0;
			}
			setSelectedChannel(i);

			if (spectrum_mvc.model.getEnergyCalibrationMode()) {

				spectrum_mvc.dialogs.energy.setChannel(i);
			}

			e.consume();
			break;
		}

		case(KeyEvent.VK_F1): {

			if (spectrum_mvc.actions.isRunning()) {

				spectrum_mvc.actions.stopRun();

			} else {

				spectrum_mvc.actions.startRun();
			}
			e.consume();
			break;
		}

		case(KeyEvent.VK_F2): {

			spectrum_mvc.actions.erase();
			e.consume();
			break;
		}

		case(KeyEvent.VK_F3): {

			spectrum_mvc.dialogs.voltageSettingsDialog();
			e.consume();
			break;
		}

		case(KeyEvent.VK_F4): {

			spectrum_mvc.dialogs.presetTimeDialog();
			e.consume();
			break;
		}

		case(KeyEvent.VK_F5): {

			spectrum_mvc.dialogs.integralDialog();
			e.consume();
			break;
		}

		case(KeyEvent.VK_L): {

			if (e.isControlDown()) {

				// Ctrl+L is not consumed, unlike the other handled keys.
				setLogState(!spectrum_mvc.model.getLog());
			}
			break;
		}

		case (KeyEvent.VK_2): {

			if (e.isControlDown()) {

				spectrum_mvc.actions.newCalibration(2);
			}

			// Keys 2, 3, O, S and Q are consumed even when Ctrl is not held.
			e.consume();
			break;
		}

		case (KeyEvent.VK_3): {

			if (e.isControlDown()) {

				spectrum_mvc.actions.newCalibration(3);
			}

			e.consume();
			break;

		}

		case (KeyEvent.VK_O): {

			if (e.isControlDown()) {

				spectrum_mvc.actions.openSpectrum(NEW_SPECTRUM_MVC, null);
			}

			e.consume();
			break;
		}

		case (KeyEvent.VK_S): {

			if (e.isControlDown()) {

				spectrum_mvc.actions.genericSaveOption();

			}

			e.consume();
			break;
		}

		case (KeyEvent.VK_Q): {

			if (e.isControlDown()) {

				spectrum_mvc.actions.exitApplication();
			}

			e.consume();
			break;
		}

		}
	}
}
