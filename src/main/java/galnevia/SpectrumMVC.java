package galnevia;

import java.awt.Dimension;
import java.io.File;

/**
 * Encapsulates MVC tool for use and placement within the panels of a single acquisition instance
 */
public class SpectrumMVC {
	/**
	 * Values for spectrum_type: LIVE_MODE for the device constructors, FILE_VIEW_MODE for the
	 * saved-file constructor.
	 */
	final static int LIVE_MODE = 1;
	final static int FILE_VIEW_MODE = 2;
	
	final static int DEVICE_PROCESSED = 10;
	final static int SELECT_AGAIN = 11;
	final static int DEVICE_FAILED = 12;
	
	/**
	 * Outcomes of processDeviceRequestExplicitReturn. PICK_AGAIN makes the constructor loops ask
	 * the user for another device.
	 */
	final static int SUCCESSFUL_OPEN = 20;
	final static int FAILED_OPEN = 21;
	final static int CANCELED_OPEN = 22;
	final static int FILE_MODE_OPEN = 23;
	final static int PICK_AGAIN = 24;
	final static int NO_DEVICE_REQUEST = 25;
	
	
	ActionControl actions;	// Actions activities
	MultiDeviceMVC md_mvc;	// Connect to the main viewable windows
	MCAGui gui;				// GUI holder
	StateValues model;		// Hardware, measurement, save and GUI states
	SpectrumModel spectrum_model;	// Saving model
	DialogView dialogs;		// Dialog boxes
	CommandStack commands;	// Status of commands and their undo/redo
	int spectrum_type;		// LIVE_MODE | FILE_VIEW_MODE

	boolean cancel_open = false;	// Cancel window open due to a double open attempt
	boolean open_device = false;	// Success or failure


	/**
	 * Constructor for an available MCA
	 * @param open_new		Open a new connection to a device or the same device as a suggested name for subsequent use
	 * @param first			The first model instances
	 * @param window_size	Dimensions for the main window
	 */
	public SpectrumMVC(boolean open_new, boolean first, Dimension window_size, MultiDeviceMVC mvc) {
		System.out.println("SpecMVC 1");

		// Both counters go up on every construction path, before any device is opened.
		Main.active_window_count++;
		Main.total_windows_opened++;

		// These are all built before a device is opened, because
		// processDeviceRequestExplicitReturn uses actions and dialogs.
		actions = new ActionControl(this);
		model = new StateValues(this);
		dialogs = new DialogView(this);
		spectrum_model = new SpectrumModel(this);
		commands = new CommandStack(this);

		md_mvc = mvc;
		spectrum_type = LIVE_MODE;

		// With new_device null and open_result at FAILED_OPEN, nothing is opened when open_new is
		// false, and the failure warning is skipped because it requires a non-null device.
		String new_device = null;
		int open_result = FAILED_OPEN;
		// Open a device in a new window
		if(open_new) {
			do	{
				// The user is prompted on the first pass and again after each PICK_AGAIN. A null
				// choice returns NO_DEVICE_REQUEST, which ends the loop.
				if(open_result == PICK_AGAIN || new_device == null)		new_device = requestDifferentDevice();
				open_result = processDeviceRequestExplicitReturn(new_device);
			} while(open_result == PICK_AGAIN);
		}
				
		// Wait until the HEX file has been loaded
		synchronized (this)	{
			// Polls every 50 ms until model.loading_hex clears. wait releases this monitor between
			// checks, and interruptions are ignored so the loop keeps waiting.
			while(model.loading_hex)	{
				try	{	this.wait(50); }	catch(Exception e) { }
			}
		}
		
		// If the temperature is not OFF (1000), look for Stabilization
		if(actions.getTemperature() != 1000)	model.temp_stabilization = true;

		
		// Create visible display
		gui = new MCAGui(actions.getTitle(), this, open_new, window_size);

		// Notify the operator of the error
		if(open_result == FAILED_OPEN && new_device != null)	{
			// The device string must hold a name and a serial separated by a space, since
			// serial[1] is read.
			String[] serial = new_device.split(" ");
			dialogs.warningDialog(serial[0]+": Serial Number" + serial[1] +
					" has experienced an error\nand was unable to open.\n\n" +
					"Please contact Example Instruments if you\ncontinue to have this problem.", "ERROR:  Failed to Open");
		}

		// The library loaders fill gui.menu, so they must run after MCAGui is created.
		isotopeLibrary();
		if(Main.allow_isotope_measurement)		loadPeakLibrary();

		// postOpen fills the GUI from a config file or from the device. ramCheck then warns only
		// for a connected device.
		postOpen();
		ramCheck();
		
		// md_mvc is dereferenced here, so this constructor needs a non-null MultiDeviceMVC.
		md_mvc.md_actions.updateDevices();
	}

	
	/**
	 * Constructor to access a file from the saved state
	 * @param md	Multi-device display, may be null
	 */
	public SpectrumMVC(MultiDeviceMVC md) {
		System.out.println("SpecMVC 2");

		// File-view path: only actions and commands are built here. model, dialogs, spectrum_model
		// and gui stay null until setModelsAndLaunch supplies them.
		actions = new ActionControl(this);
		
		Main.active_window_count++;
		Main.total_windows_opened++;
		
		md_mvc = md;
		// md may be null. When present, it counts this window as a file-view spectrum.
		if(md_mvc != null)		md_mvc.md_model.addFileViewSpectrum();
		
		commands = new CommandStack(this);
		spectrum_type = FILE_VIEW_MODE;
	}

		
	/**
	 * Constructor for an available MCA
	 * @param new_device	Specific device to open on the calling thread
	 * @param mvc			Referrence to display output
	 */
	public SpectrumMVC(String new_device, MultiDeviceMVC mvc) {
		System.out.println("SpecMVC 3 " + new_device);

		Main.active_window_count++;
		Main.total_windows_opened++;

		actions = new ActionControl(this);
		model = new StateValues(this);
		dialogs = new DialogView(this);
		spectrum_model = new SpectrumModel(this);

		md_mvc = mvc;
		commands = new CommandStack(this);
		spectrum_type = LIVE_MODE;
		// Unlike the first constructor, the first pass opens the given device without prompting.
		// Only PICK_AGAIN asks for another, and a null device ends the loop with
		// NO_DEVICE_REQUEST.
		int open_result = FAILED_OPEN;
		do	{
			if(open_result == PICK_AGAIN)		new_device = requestDifferentDevice();
			open_result = processDeviceRequestExplicitReturn(new_device);
		} while(open_result == PICK_AGAIN);
		
		// Wait until the HEX file has been loaded
		synchronized (this)	{
			while(model.loading_hex)	{
				try	{	this.wait(50); }	catch(Exception e) { }
			}
		}

		// If the temperature is not OFF (1000), look for Stabilization
		if(actions.getTemperature() != 1000)	model.temp_stabilization = true;
		
		// Always built as a new window with no size hint.
		gui = new MCAGui(actions.getTitle(), this, true, null);
		
		// Notify the operator of the error
		if(open_result == FAILED_OPEN && new_device != null)	{
			String[] serial = new_device.split(" ");
			dialogs.warningDialog(serial[0]+": Serial Number" + serial[1] +
					" has experienced an error\nand was unable to open.\n\n" +
					"Please contact Example Instruments if you\ncontinue to have this problem.", "ERROR:  Failed to Open");
		}

		isotopeLibrary();
		if(Main.allow_isotope_measurement)		loadPeakLibrary();

		postOpen();
		ramCheck();
	}

	
	/**
	 * Replace models and launch a new GUI from a spectrum file
	 * @param sv
	 * @param sm
	 * @param title
	 */
	public void setModelsAndLaunch(StateValues sv, SpectrumModel sm, String title)	{
		// Set the models
		// The new version of the model
		model = sv;
		
		// Created here because the file-view constructor does not create dialogs.
		dialogs = new DialogView(this);

		spectrum_model = sm;

		// Restart the GUI
		gui = new MCAGui(actions.getTitle(), this, false);
		// Replaces the device title with the caller's title.
		gui.setTitle(title);

		// Match with the calibration state in the model
		actions.toggleCalibration(sm.isShowingCalibration());		
		actions.updateSpectrum();

		// Load the isotope library
		File itm;
		// The default library is loaded only when the restored model carries none.
		if(model.getIsotopeLibrary() == null)	{
			if(Main.dev_mode)	itm = new File("C:/stdev/devuser/MCAX/isotopes.itm");
			else				itm = new File("lib/isotopes.itm");
		
			actions.openIsotopeLibrary(itm);
		}
		// Populate the isotope menu (library and device)
		gui.menu.isotopeLibraryState(true);
		gui.menu.loadIsotopeSubMenu();
		gui.menu.loadDeviceSubMenu();
		if(Main.allow_isotope_measurement)		loadPeakLibrary();

		// Save the sup tool details to show the original acquisition
		// Update the updatable information
		gui.complex_bar.sup_tool.volts.setHighVoltageValue(sm.getSavedHighVoltage() * 2);

		gui.complex_bar.sup_tool.gains.setCoarseGain(sm.getSavedCoarseGain());
		gui.complex_bar.sup_tool.gains.setFineGain(sm.getSavedFineGain());
		
		gui.complex_bar.sup_tool.time.updateLiveTime(sm.getSavedElapsedLiveTime());
		gui.complex_bar.sup_tool.time.updateRealTime(sm.getSavedElapsedRealTime());
		
		gui.complex_bar.sup_tool.mcs.setStartTime(sm.getSavedStartTime());
		gui.complex_bar.sup_tool.mcs.setDwellInput(sm.getSavedDwellTime());
		// Saved dwell and pass values are shown read-only, because they describe the stored
		// acquisition.
		gui.complex_bar.sup_tool.mcs.toggleDwellInput(false);
		
		gui.complex_bar.sup_tool.moss.setDwellTime(sm.getSavedDwellTime());
		gui.complex_bar.sup_tool.moss.updatePasses(sm.getSavedElapsedPasses());
		gui.complex_bar.sup_tool.moss.toggleInputs(false);
		
		// Determine which items to display
		gui.complex_bar.sup_tool.setAddsByMode(sm.getSavedAcquisitionMode());	// Invisible adds

		Integer mode = sm.getSavedAcquisitionMode();
		
		// Modes 1 and 2 are MCS and 5 and 6 are Mossbauer, matching the mapping in postOpen. These
		// have no ROIs, so the PHA state is turned off.
		if(mode == 2 || mode == 1  || mode == 6 || mode == 5)	{
			gui.bottom_info.setPHAState(false);	// No ROIs
		}
	}
	
	
	/**
	 * Swaps models into the existing window. gui must already exist, and dialogs and menus are not
	 * rebuilt.
	 */
	public void setModels(StateValues sv, SpectrumModel sm, String title)	{
		// Set the models
		// The new version of the model
		model = sv;
		spectrum_model = sm;

		gui.setTitle(title);

		// Match with the calibration state in the model
		actions.toggleCalibration(sm.isShowingCalibration());		
		actions.updateSpectrum();
	}
	
	
	private boolean processDeviceRequest(String new_device)	{
		// If this differs from the present and is found, open it unprompted
		if(new_device != null)	{
			// First check to see if the new device is running
			if(!actions.isDeviceAlreadyOpen(new_device))	{
				open_device = actions.openDevice(new_device);
				return open_device;
			}
			// Device is already open, handle this condition
			else	{
				// Another active modal spectrum window
				// Force this open or cancel
				if(md_mvc != null && md_mvc.md_model.getActiveSpectrums() != 0)	{
					int answer = dialogs.forceOpenOrCancelDialog();
					
					// Attempt to force the open operation
					if(answer == DialogView.FORCE_OPEN)	{
						actions.removeAllInstancesOfDevice(new_device);
						open_device = actions.openDevice(new_device);
						return open_device;
					}
					// Cancel the open
					if(answer == DialogView.CANCEL_OPEN)	{
						cancel_open = true;
						return false;
					}
				}
				// No other windows open, select again or force open
				else	{
					int answer = dialogs.selectDifferentDeviceDialog();
					if(answer == DialogView.FORCE_OPEN)	{
						actions.removeAllInstancesOfDevice(new_device);
						open_device = actions.openDevice(new_device);
						return open_device;
					}
					if(answer == DialogView.FILE_MODE_OPEN)		return true;
					if(answer == DialogView.SELECT_NEW_DEVICE)		return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * Device null gives NO_DEVICE_REQUEST. A device not yet open gives SUCCESSFUL_OPEN or
	 * FAILED_OPEN. An open device asks the user: with other active spectra, the answer forces or
	 * cancels; as the sole window, it forces, gives FILE_MODE_OPEN or gives PICK_AGAIN. Any
	 * other answer falls through to NO_DEVICE_REQUEST.
	 */
	private int processDeviceRequestExplicitReturn(String new_device)	{
		if(new_device != null)	{
			// First check to see if the new device is running
			if(!actions.isDeviceAlreadyOpen(new_device))	{
				open_device = actions.openDevice(new_device);
				if(open_device==true)	return SUCCESSFUL_OPEN;
				else					return FAILED_OPEN;
			}
			// Device is already open, handle this condition
			else	{
				// Another active modal spectrum window
				// Force this open or cancel
				if(md_mvc != null && md_mvc.md_model.getActiveSpectrums() != 0)	{
					int answer = dialogs.forceOpenOrCancelDialog();
					
					// Attempt to force the open operation
					if(answer == DialogView.FORCE_OPEN)	{
						// Every existing instance of the device is removed before reopening, so it
						// is held by one window only.
						actions.removeAllInstancesOfDevice(new_device);
						if(actions.openDevice(new_device))	return SUCCESSFUL_OPEN;
						else								return FAILED_OPEN;
					}
					// Cancel the open
					if(answer == DialogView.CANCEL_OPEN)	{
						// Recorded so callers can query it through isOpenCanceled.
						cancel_open = true;
						return CANCELED_OPEN;
					}
				}
				// No other windows open, select again or force open
				else	{
					int answer = dialogs.selectDifferentDeviceDialog();
					if(answer == DialogView.FORCE_OPEN)	{
						actions.removeAllInstancesOfDevice(new_device);
						if(actions.openDevice(new_device))	return SUCCESSFUL_OPEN;
						else								return FAILED_OPEN;
					}
					if(answer == DialogView.FILE_MODE_OPEN)		return FILE_MODE_OPEN;
					if(answer == DialogView.SELECT_NEW_DEVICE)		return PICK_AGAIN;	// Repeat selection
				}
			}
		}
		return NO_DEVICE_REQUEST;
	}

	
	private String requestDifferentDevice()	{
		// Open a dialog
		String[] devices = actions.getAllDevices();
		return dialogs.deviceSelectionDialog(devices);
	}
	
		
	/**
	 * Needs gui to exist. A missing library file leaves the isotope menu disabled instead of
	 * failing.
	 */
	private void isotopeLibrary() {
		File itm;
		
		// Load the isotope library as default
		if(Main.dev_mode)	itm = new File("C:/stdev/devuser/MCAX/isotopes.itm");
		else				itm = new File("lib/isotopes.itm");

		if(itm.exists())	{
			actions.openIsotopeLibrary(itm);
			gui.menu.isotopeLibraryState(true);
			gui.menu.loadIsotopeSubMenu();
			gui.menu.loadDeviceSubMenu();
		}
		else	gui.menu.isotopeLibraryState(false);
	}

	
	/**
	 * Warns only for a connected device whose HEX file is not in RAM. The PCI8K card is exempt.
	 */
	private void ramCheck()	{
		// Warn when the HEX file was not loaded into RAM
		if(actions.mca_control.isConnected() && 
				actions.mca_control.inRam() == 0 && actions.mca_control.getDeviceType() != MCAController.PCI8K_CARD)	{
			dialogs.warningDialog("Failed to load the HEX file.\nSome features may be diabled.\n" +
					"Please contact Example Instruments for a solution.", "HEX File Error");
		}
	}
	
	
	/**
	 * Three paths: a loaded config file drives the GUI and resumes the run; otherwise a connected
	 * device's state is read back; otherwise the controls are disabled. Calibration state is set
	 * in every case.
	 */
	private void postOpen() {
		// Try to open a configuration file with the detector name if one exists
		if(actions.file_control.loadConfigFile())	{
			actions.updateGUIData();
			actions.launchRunResume();
			gui.menu.setEnableState(true);
		}
		else	{
			// Enable all menu items
			if(actions.mca_control.isConnected())	{
				// Report back to the screen the state information
				gui.complex_bar.sup_tool.volts.setHighVoltageValue(actions.getHighVoltage());
				gui.complex_bar.sup_tool.volts.setVoltageState(actions.isVoltageOn());

				gui.mca_panel.updateLLDR(actions.getLLDR());
				gui.mca_panel.updateULDR(actions.getULDR());

				gui.complex_bar.sup_tool.gains.setCoarseGain(actions.getCoarseGain());
				gui.complex_bar.sup_tool.gains.setFineGain(actions.getFineGain());
				
				gui.complex_bar.sup_tool.time.setPresetValue(actions.getPresetLiveTime(), "Live");

				actions.updateGUIData();
		
				gui.setTitle(actions.getTitle());

				int mode = actions.getMode();
				// Modes 1 and 2 give MCS, 5 and 6 give Mossbauer, and any other mode gives PHA
				// with that mode passed on.
				if(mode != 1 && mode != 2)	{
					if(mode != 5 && mode != 6)	{
						actions.setPHAState(mode);			// The Spectrum is Live
					}
					else	{
						actions.setMossbauerState();		// The MOSS is Live
					}
				}
				else	{
					actions.setMCSState();					// The MCS is Live
				}
				
				actions.launchRunResume();
				gui.menu.setEnableState(true);
			}
			else	{
				gui.complex_bar.setEnableState(false);
				gui.menu.setEnableState(false);
				gui.popup_menu.setPopupEnableState(false);
			}
		}
		
		actions.setCalibrationState();
	}

	
	@SuppressWarnings("unused")
	private void cancelOpen() {
		Main.active_window_count--;
		Main.total_windows_opened--;
	}

	
	/**
	 * Reads the activity library first, because the peak submenu is filled from it.
	 */
	private void loadPeakLibrary() {
		System.out.println("SpectrumMVC::loadPeakLibrary");
		actions.file_control.readActivityLibrary();
		gui.menu.loadPeakSubMenu();
	}

	
	public boolean isOpenCanceled()	{
		return cancel_open;
	}
}
