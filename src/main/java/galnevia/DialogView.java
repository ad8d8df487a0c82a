/*
 * Opens the program's pop-up windows and yes/no prompts, passing the shared SpectrumMVC to each
 * dialog it builds. Most dialogs are created and left to run on their own. The temperature
 * calibration, auto calibration, multi-run, opcode load, measurement and energy calibration
 * dialogs are kept in fields, so later calls can update or dispose them. Confirmation prompts
 * first set the option pane and panel background defaults in UIManager, then return a boolean or
 * one of the mode constants below. setEnergyCalChannel works only after calibratePoints has built
 * an EnergyCalDialog.
 */
package galnevia;

import java.awt.Color;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** This class is intended to be a container for all
 *  the windows that pop up during typical operation.
 **/
public class DialogView{
	SpectrumMVC spectrum_mvc;
	JDialog device_select;
	JDialog voltage_settings;
	VoltageDialog volt_dialog;
	EnergyCalDialog energy;
	EnergyUnitsDialog full_energy;
	
	/**
	 * These three start as null and go back to null when their kill method runs, so each update or
	 * kill method checks for null and does nothing once the dialog is gone.
	 */
	AutoCalDialog auto_cal_dialog = null;
	MultiRunDialog multi_run_dialog = null;
	TemperatureCalDialog temp_cal_dialog = null;
		
	LoadOpCodeDialog oc_dialog;
	IsotopeMeasurementDialog measure_dialog;
	
	/**
	 * Only the four values from FORCE_OPEN up are returned here, by selectDifferentDeviceDialog
	 * and forceOpenOrCancelDialog; they sit apart from the two mode values so a caller can tell
	 * them apart.
	 */
	final static int LAUNCH_MODE = 1;
	final static int POST_LAUNCH_SELECT_MODE = 2;
	final static int FORCE_OPEN = 10;
	final static int FILE_MODE_OPEN = 11;
	final static int SELECT_NEW_DEVICE = 12;
	final static int CANCEL_OPEN = 13;

		
	/** Constructor for the DialogView class **/
	public DialogView(SpectrumMVC mvc){
		spectrum_mvc = mvc;
	}
		
		
	/** Displays a dialog for the user to interact with
	 *	to modify the settings of the detector high voltage
	 **/
	public void voltageSettingsDialog(){
		volt_dialog = new VoltageDialog(spectrum_mvc);
	}
	
	/**
	 * Differs from isotopeEditDialog only in passing false instead of true as the second
	 * constructor argument.
	 */
	public void isotopeSelectionDialog(){
		IsotopeSelectionDialog isd = new IsotopeSelectionDialog(
			spectrum_mvc, false
		);
	}
	
	public void isotopeEditDialog(){
		IsotopeSelectionDialog isd = new IsotopeSelectionDialog(
			spectrum_mvc, true
		);
	}
	
	/**
	 * Opens the peak editor in EDIT_MODE on an existing isotope; the selection dialog is passed
	 * along so the editor can refer back to the window that opened it.
	 */
	public void isotopePeakEditDialog(
		IsotopeData iso, IsotopeSelectionDialog isd
	){
		IsotopePeakEditDialog ipe = new IsotopePeakEditDialog(
			spectrum_mvc, IsotopePeakEditDialog.EDIT_MODE, iso, isd
		);
	}
	
	/**
	 * Same editor in NEW_MODE, with no isotope to start from, so null is passed in its place.
	 */
	public void newIsotopeDialog(IsotopeSelectionDialog isd){
		IsotopePeakEditDialog ipe = new IsotopePeakEditDialog(
			spectrum_mvc, IsotopePeakEditDialog.NEW_MODE, null,
			isd
		);
	}
	
	public void EditPeakAbundanceDialog(IsotopeData iso,
			Double peak, String abundance, IsotopePeakEditDialog iso_edit){
		// The mode is the only difference from AddPeakAbundanceDialog.
		EnergyAbundanceDialog ead = new EnergyAbundanceDialog(spectrum_mvc,
			EnergyAbundanceDialog.EDIT_MODE, iso_edit, peak, abundance, iso
		);
	}
	
	public void AddPeakAbundanceDialog(IsotopeData iso,
			Double peak, String abundance, IsotopePeakEditDialog iso_edit){
		EnergyAbundanceDialog ead = new EnergyAbundanceDialog(spectrum_mvc,
			EnergyAbundanceDialog.ADD_MODE, iso_edit, peak, abundance, iso
		);
	}
	
	public void roiDialog(){
		ROIDialog rd = new ROIDialog(spectrum_mvc);
	}
	
	public void temperatureStabilizationSetupDialog(){
		TemperatureStabilizationSetupDialog tssd = new
				TemperatureStabilizationSetupDialog(spectrum_mvc);
	}
	
	public void temperatureStabilizationParametersDialog(){
		TemperatureStabilizationParametersDialog tspd = new
				TemperatureStabilizationParametersDialog(spectrum_mvc);
	}
	
	public void presetTimeDialog(){
		PresetTimeDialog ptd = new PresetTimeDialog(spectrum_mvc);
	}
	
	public void integralDialog(){
		IntegralDialog id = new IntegralDialog(spectrum_mvc);
	}
	
	/**
	 * A null units value means units are not chosen yet, so EnergyUnitsDialog opens with the point
	 * count. Otherwise the model enters energy calibration mode before EnergyCalDialog starts at
	 * the given channel. Focus goes back to the main window in both cases.
	 */
	public void calibratePoints(int channel, int points, String units){
		if (units == null){
			full_energy = new EnergyUnitsDialog(spectrum_mvc, points);
		} else {
			spectrum_mvc.model.setEnergyCalibrationMode(true);
			energy = new EnergyCalDialog(channel, points, spectrum_mvc,units);
		}
		spectrum_mvc.gui.regainFocus();
	}
	
	/**
	 * Requires a prior calibratePoints call with non-null units, because energy is assigned only
	 * on that branch.
	 */
	public void setEnergyCalChannel(int channel){
		energy.setChannel(channel);
	}
	
	public void tempCalDialog(){
		temp_cal_dialog = new TemperatureCalDialog(spectrum_mvc);
	}
	
	public void spectrumColorDialog(){
		SpectrumColorDialog scd = new SpectrumColorDialog(spectrum_mvc);
	}
	
	/**
	 * Disposes the dialog and clears the field, so a second call does nothing and does not pull
	 * focus again.
	 */
	public void killTempCalDialog(){
		if (temp_cal_dialog != null){
			temp_cal_dialog.dispose();
			temp_cal_dialog = null;
			spectrum_mvc.gui.regainFocus();
		}
	}
	
	/**
	 * Ignored once the dialog has been killed, so a reading that arrives late does not touch a
	 * disposed window.
	 */
	public void incrementTempDialog(double temp){
		if (temp_cal_dialog != null){
			temp_cal_dialog.incrementRunNumber(temp);
		}
	}
	
	public void autoCalDialog(){
		auto_cal_dialog = new AutoCalDialog(spectrum_mvc);
	}
	
	public void killAutoCalDialog(){
		if (auto_cal_dialog != null){
			auto_cal_dialog.dispose();
			auto_cal_dialog = null;
			spectrum_mvc.gui.regainFocus();
		}
	}
	
	/**
	 * Forwards the step only while the auto calibration dialog is open.
	 */
	public void updateAutoCalStep(int step){
		if (auto_cal_dialog != null){
			auto_cal_dialog.displayStep(step);
		}
	}
	
	/**
	 * Replaces any earlier reference, so only the most recent multi-run dialog can be updated or
	 * killed.
	 */
	public void multRunDialog(int runs, int wait, String dir){
		multi_run_dialog = new MultiRunDialog(
			spectrum_mvc, runs, wait, dir
		);
	}
	
	public void killMultiRunDialog(){
		if (multi_run_dialog != null){
			multi_run_dialog.dispose();
			multi_run_dialog = null;
			spectrum_mvc.gui.regainFocus();
		}
	}
	
	public void updateMultiRunDialog(int run){
		if (multi_run_dialog != null){
			multi_run_dialog.updateRunCount(run);
		}
	}

	public void ocLoadDialog(){
		oc_dialog = new LoadOpCodeDialog(spectrum_mvc);
	}
	
	public void killOCLoadDialog(){
		System.out.println("Kill OC Load Dialog");
		try{
			if (oc_dialog != null){
				oc_dialog.dispose();
			}
		} catch (Exception e){
			// Dropped first, so the retry below does not dispose it again without end.
			oc_dialog = null;
			killOCLoadDialog();
			System.out.println("killOCLoadDialog:  " + e.getMessage());
		}
	}
	
	/**
	 * The type is handed to DwellDialog unchanged.
	 */
	public void dwellDialog(int type){
		DwellDialog dd = new DwellDialog(type, spectrum_mvc);
	}
	
	public void labelDialog(){
		LabelDialog ld = new LabelDialog(spectrum_mvc);
	}
	
	public void printPreviewDialog(Image image, int width, int height){
		PrintPreviewDialog ppd = new PrintPreviewDialog(
			spectrum_mvc, image, width, height
		);
	}
	
	/**
	 * Array overload of the preview above, for more than one image.
	 */
	public void printPreviewDialog(Image[] images, int width, int height){
		PrintPreviewDialog ppd = new PrintPreviewDialog(
			spectrum_mvc, images, width, height
		);
	}
	
	public void ColorDialog(){
		ColorDialog cd = new ColorDialog(spectrum_mvc);
	}
	
	/** Displays a dialog for the user to interact with
	 *	when selecting a device to be used
	 **/
	public boolean deviceSelectionDialog(String[] devices, int mode){
		DeviceSelectionDialog dsd = new DeviceSelectionDialog(spectrum_mvc);
		dsd.getSelectionScreen(devices, mode);
		return dsd.isCanceled();
	}
	
	/**
	 * Uses the fixed mode 3 and returns the device the dialog reports as selected.
	 */
	public String deviceSelectionDialog(String[] devices){
		DeviceSelectionDialog dsd = new DeviceSelectionDialog(spectrum_mvc);
		dsd.getSelectionScreen( devices, 3 );
		String device = dsd.getSelectedDevice();
		dsd = null;
		return device;
	}
	
	/**
	 * Sets UIManager defaults that later components also pick up. An RGB of 192,192,192 matches
	 * the Color.LIGHT_GRAY used by the message dialogs below.
	 */
	public boolean beginTemperatureCalibration(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice = JOptionPane.showConfirmDialog(spectrum_mvc.gui,
			"Begin temperature calibration immediately?\n" +
			"\nNote: To begin later, select Temperature Calibrate" +
			"\nunder the Settings->Temperature Compensation menu.",
			"Begin Temperature Calibration",JOptionPane.YES_NO_OPTION);
		// Closing the window gives CLOSED_OPTION, so anything other than an explicit Yes counts as
		// No.
		if (choice == JOptionPane.YES_OPTION){
			return true;
		} else {
			return false;
		}
	}
	
	public boolean haltActiveRun(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice = JOptionPane.showConfirmDialog(spectrum_mvc.gui,
		"Device is still aquiring data, halt?","Aquiring Data",
		JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION){
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * With more than one known device a third button lets the user pick another one. Button index
	 * 0 equals YES_OPTION and maps to FORCE_OPEN, index 1 equals NO_OPTION and maps to
	 * FILE_MODE_OPEN. Any other result, including CLOSED_OPTION (-1) when the window is shut,
	 * becomes SELECT_NEW_DEVICE, even when only two buttons are shown.
	 */
	public int selectDifferentDeviceDialog(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice;
		// For example, two devices give three buttons, and choosing "Select Different Device"
		// returns index 2, which falls to the last branch.
		if ( spectrum_mvc.actions.getAllDevices().length > 1 ){
			Object[] buttons = {
				"Open","Start in File Mode",
				"Select Different Device"
			};
			choice = JOptionPane.showOptionDialog( spectrum_mvc.gui,
				"Device is locked and may alredy be in use.\n" +
				"If the device is not in use and this message\n" +
				"was reached in error, select 'open'", "Use Device",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]
			);
		} else {
			Object[] buttons = {"Open","Start in File Mode"};
			choice = JOptionPane.showOptionDialog( spectrum_mvc.gui,
				"Device is locked and may alredy be in use.\n" +
				"If the device is not in use and this message\n" +
				"was reached in error, select 'open'", "Use Device",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, buttons, buttons[0]
			);
		}
		if ( choice == JOptionPane.YES_OPTION ){
			return FORCE_OPEN;
		} else if (choice == JOptionPane.NO_OPTION){
			return FILE_MODE_OPEN;
		} else {
			return SELECT_NEW_DEVICE;
		}
	}	
	
	/**
	 * Only an explicit "Open" gives FORCE_OPEN; Cancel or closing the window gives CANCEL_OPEN.
	 */
	public int forceOpenOrCancelDialog(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		Object[] buttons = {"Open","Cancel"};
		int choice = JOptionPane.showOptionDialog( spectrum_mvc.gui,
			"Device is locked and may alredy be in use.\n" +
			"If the device is not in use and this message\n" +
			"was reached in error, select 'open'", "Use Device",
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
			null, buttons, buttons[0]
		);
		if ( choice == JOptionPane.YES_OPTION ){
			return FORCE_OPEN;
		} else {
			return CANCEL_OPEN;
		}
	}
	
	/**
	 * True only for an explicit Yes; closing the prompt keeps the voltage on.
	 */
	public boolean turnOffVoltageDialog(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice = JOptionPane.showConfirmDialog(spectrum_mvc.gui,
		"Turn off High Voltage?","Voltage",JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The peak must be non-null, since its display name is read to build the question.
	 */
	public boolean verifyPeakDeletion(Peak p){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice = JOptionPane.showConfirmDialog( spectrum_mvc.gui,
			"Are you sure you want to delete \n" + p.getHumanName() + "?",
			"Delete Activity", JOptionPane.YES_NO_OPTION
		);
		if (choice == JOptionPane.YES_OPTION){
			return true;
		} else {
			return false;
		}
	}
	
	/** Asks the user to confirm erasing the data **/
	public boolean clearData(){
		UIManager um = new UIManager();
		UIManager.put("OptionPane.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		UIManager.put("Panel.background",
			new javax.swing.plaf.ColorUIResource(192,192,192));
		int choice = JOptionPane.showConfirmDialog(spectrum_mvc.gui,
		"Confirm Erase","Clear",JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION){
			return true;
		} else {
			return false;
		}
	}
	
	
	
	/** Generic warning dialog, shown as an error message **/
	public void warningDialog(String message, String title){
		JOptionPane jop = new JOptionPane();
		UIManager.put("OptionPane.background",Color.LIGHT_GRAY);
		UIManager.put("Panel.background",Color.LIGHT_GRAY);		
		JOptionPane.showMessageDialog(spectrum_mvc.gui,message,title,
			JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Behaves the same as infoDialog: a light gray information message with the given text and
	 * title.
	 */
	public void messageUser(String message, String title){
		JOptionPane jop = new JOptionPane();
		UIManager.put("OptionPane.background",Color.LIGHT_GRAY);
		UIManager.put("Panel.background",Color.LIGHT_GRAY);		
		JOptionPane.showMessageDialog(spectrum_mvc.gui,message,title,
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	/** Information Dialog **/
	public void infoDialog(String message, String title){
		JOptionPane jop = new JOptionPane();
		UIManager.put("OptionPane.background",Color.LIGHT_GRAY);
		UIManager.put("Panel.background",Color.LIGHT_GRAY);
		JOptionPane.showMessageDialog(spectrum_mvc.gui,message,title,
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	/** Warns the user that ROI assignments are not allowed while
	 *	the device is in acquiring mode
	 */
	public void roiWarningDialog(){
		String message = "Cannot assign regions of interest while in " + 
			"acquiring data";
		String title = "ROI Disabled";
		JOptionPane jop = new JOptionPane();
		UIManager.put("OptionPane.background",Color.LIGHT_GRAY);
		UIManager.put("Panel.background",Color.LIGHT_GRAY);
		JOptionPane.showMessageDialog(
			spectrum_mvc.gui, message,title,JOptionPane.INFORMATION_MESSAGE
		);
	}
	
	public void roiOutputDialog(){
		ROIOutputDialog rod = new ROIOutputDialog(spectrum_mvc);
	}
	
	public void multiRunSetupDialog(){
		MultiRunSetupDialog mrsd = new MultiRunSetupDialog(spectrum_mvc);
	}
	
	public void radonDialog(){
		RadonDialog rd = new RadonDialog(spectrum_mvc);
	}
	
	//The opening of this dialog and the killing of this dialog are independent
	//of the main class so the instance is maintained here.
	public void measurementDialog(){
		measure_dialog = new IsotopeMeasurementDialog(spectrum_mvc);
	}
	
	/**
	 * Same pattern as the other kill methods: dispose, clear the field, return focus to the main
	 * window.
	 */
	public void killMeasurementDialog(){
		if (measure_dialog != null){
			measure_dialog.dispose();
			measure_dialog = null;
			spectrum_mvc.gui.regainFocus();
		}
	}
	
	public void peakFinderDialog(){
		PeakFinderDialog pfd = new PeakFinderDialog(
			spectrum_mvc
		);
	}
	
	/**
	 * Chooses the showDialog overload by which arguments are present, since a null cannot be
	 * unboxed. For example, abundance 0.85 with a null ROI calls showDialog(0.85), and both null
	 * calls the no-argument form. The result is whatever that overload returns.
	 */
	public Double efficiencyCalculatorDialog(Double abundance, Integer roi){
		EfficiencyCalculator cal = new EfficiencyCalculator(spectrum_mvc);
		// Starts as null and is overwritten on every branch below.
		Double d = null;
		System.out.println("Dialog View:");
		// Printing the boxed values shows "null" for a missing argument instead of throwing.
		System.out.println("\tAbundance = " + abundance + "\n\tROI = " + roi);
		if ((roi != null) && (abundance != null)){
			System.out.println("\tBoth Valid");
			d = cal.showDialog(abundance.doubleValue(), roi.intValue());
		} else if ((roi == null) && (abundance != null)){
			System.out.println("\tAbundance Valid");
			d = cal.showDialog(abundance.doubleValue());
		} else if ((roi != null) && (abundance == null)){
			System.out.println("\tRoi Valid");
			d = cal.showDialog(roi.intValue());
		} else {
			System.out.println("\tNeither Valid");
			d = cal.showDialog();
		}
			
		return d;
	}
}
