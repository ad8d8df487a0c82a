/*
 * Builds and runs a modal Swing dialog that shows an MCA device's current high voltage, polarity,
 * amp-in polarity, coarse, fine and conversion gain, discriminator thresholds and peak time, and
 * sends the user's edits back through the actions object of the shared SpectrumMVC. The
 * constructor reads device state while createVoltageDialog assembles the panels, and
 * setEnableState then disables the controls that the device type or model flags rule out. The
 * dialog blocks until Ok or Cancel disposes it. processVoltage checks the text fields and marks
 * bad ones red, keeping the dialog open, or else pushes every setting and closes. The fine gain
 * text field and the slider stay in step through setFineSlider and stateChanged, and discriminator
 * values move between device, channel and energy units through spectrum_model.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The VoltageDialog
 * allows the user to adjust the voltage, fine, coarse and conversion gains,
 * the Lower and Upper Level Discriminators and the peak time. The user can also turn 
 * high voltage on/off and set the polarity.
 */

public class VoltageDialog
	implements ChangeListener
{
	/**
	 * Shared hub: gui owns this dialog and takes focus back after it, actions and
	 * actions.mca_control read and write device settings, model supplies feature flags and
	 * conversion gains, and spectrum_model converts between discriminator, channel and energy
	 * values.
	 */
	SpectrumMVC spectrum_mvc;
	/**
	 * Modal dialog owned by the main window. processVoltage disposes it on success and
	 * killVoltageDialog disposes it on Cancel, which releases the blocked setVisible call in the
	 * constructor.
	 */
	JDialog voltage_settings;
	
	/**
	 * High voltage entry. processVoltage parses it as an Integer and, when that fails, replaces
	 * the text with 0 under a red border.
	 */
	JTextField volt_field;
	JRadioButton volt_on;
	JRadioButton volt_off;
	
	JRadioButton positive_radio;
	JRadioButton negative_radio;
	
	/**
	 * Coarse gain choices. Each label is 2 raised to the device index it stands for, so c1 maps to
	 * index 0 and c64 to index 6, both when reading getCoarseGain and when calling setCoarseGain.
	 */
	JRadioButton c1;
	JRadioButton c2;
	JRadioButton c4;
	JRadioButton c8;
	JRadioButton c16;
	JRadioButton c32;
	JRadioButton c64;
	
	/**
	 * Fine gain as a user value between 1 and 2.5, kept in step with fine_slider, which holds the
	 * raw device value.
	 */
	JTextField fine_value;
	/**
	 * The discriminator fields hold channel numbers, or energies when spectrum_model is showing
	 * calibration, and processDiscriminatorValue reads them back in that same unit.
	 */
	JTextField low_discriminator;
	JTextField high_discriminator;
	
	/**
	 * Peak time choices, mapped to device values 0 to 3 in the order 1, 2, 4 and 8 microseconds.
	 */
	JRadioButton micro1;
	JRadioButton micro2;
	JRadioButton micro4;
	JRadioButton micro8;
	
	/**
	 * Raw device fine gain from 0 to 255, watched by this object through stateChanged.
	 */
	JSlider fine_slider;
	
	/**
	 * Amp-in polarity pair. As with the polarity pair, clicking either button turns high voltage
	 * off at once through polarityChange.
	 */
	JRadioButton amp_in_positive;
	JRadioButton amp_in_negative;
	
	// the border of the JTextField when the LLDR value is valid
	Border old_border;
	
	// this stores the modifier for the LLDR value on the Discriminator Dialog
	double discriminator_mod = 1000. / 1024.;
	
	// array list of JRadioButtons for the conversion gain radio buttons
	ArrayList<JRadioButton> conversion_gain_buttons;
	
	public VoltageDialog(SpectrumMVC mvc)
	{
		this.spectrum_mvc = mvc;
		
		// The true flag makes the dialog modal, so the main window takes no input while it is
		// open.
		voltage_settings = new JDialog(spectrum_mvc.gui, "Voltage Settings", 
									   true);
		voltage_settings.setMinimumSize(new Dimension(250,510));
		voltage_settings.setPreferredSize(new Dimension(260,520));
		// The offsets place the dialog near the owner's centre. An owner at (100, 50) sized 800 by
		// 600 puts the dialog at (100+400-100, 50+300-220) = (400, 130).
		voltage_settings.setLocation(spectrum_mvc.gui.getLocation().x + spectrum_mvc.gui.getBounds().width/2-100, 
									 spectrum_mvc.gui.getLocation().y + spectrum_mvc.gui.getBounds().height/2 - 220);
		// Content must be added before pack, so that pack can size the window from the panels'
		// preferred sizes.
		voltage_settings.getContentPane().add(createVoltageDialog());
		voltage_settings.pack();
		
		// setVisible on a modal dialog blocks until dispose, so the constructor returns only after
		// a successful Ok or after Cancel.
		voltage_settings.setVisible(true);
		
	}
	/**
	 * creates the main JPanel and populates it with the appropriate Components
	 * @return JPanel
	 */
	protected JPanel createVoltageDialog()
	{
		// Two columns of fixed 120-pixel width sit side by side. The left column holds voltage,
		// polarity, amp-in, coarse and fine gain. The right column holds conversion gain,
		// discriminators, peak time and the buttons.
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.LINE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		
		JPanel left = new JPanel();
		left.setOpaque(false);
		left.setMaximumSize(new Dimension(120,490));
		left.setPreferredSize(new Dimension(120,490));
		left.setMinimumSize(new Dimension(120,490));
		left.setLayout(new BoxLayout(left,BoxLayout.PAGE_AXIS));
		
		JPanel right = new JPanel();
		right.setOpaque(false);
		right.setMaximumSize(new Dimension(120,490));
		right.setPreferredSize(new Dimension(120,490));
		right.setMinimumSize(new Dimension(120,490));
		right.setLayout(new BoxLayout(right,BoxLayout.PAGE_AXIS));
		
		//HIGH VOLTAGE
		JPanel voltage_panel = new JPanel();
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Voltage",TitledBorder.CENTER, TitledBorder.TOP);
		voltage_panel.setBorder(border);
		voltage_panel.setLayout(new BoxLayout(voltage_panel,BoxLayout.PAGE_AXIS));
		voltage_panel.setMaximumSize(new Dimension(120,75));
		voltage_panel.setPreferredSize(new Dimension(120,75));
		voltage_panel.setOpaque(false);
		// Start values come from the device through mca_control, so the dialog opens showing the
		// current hardware settings.
		int current_volts = spectrum_mvc.actions.mca_control.getVoltageValue();
		
		volt_field = new JTextField(Integer.toString(current_volts));		
		volt_field.setMaximumSize(new Dimension(80,30));
			volt_field.setHorizontalAlignment(JTextField.RIGHT);
		volt_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		volt_on = new JRadioButton("On"); volt_on.setOpaque(false);
		volt_off = new JRadioButton("Off"); volt_off.setOpaque(false);
		
		// One of On or Off always starts selected, so processVoltage sends a definite on or off
		// state.
		if(spectrum_mvc.actions.mca_control.isVoltageOn())
			volt_on.setSelected(true);
		else
			volt_off.setSelected(true);
		ButtonGroup volt_group = new ButtonGroup();
		volt_group.add(volt_on);
		volt_group.add(volt_off);
		
		JPanel volt_radio = new JPanel();
		volt_radio.setLayout(new BoxLayout(volt_radio, BoxLayout.LINE_AXIS));
		volt_radio.setOpaque(false);
		volt_radio.add(volt_on);
		volt_radio.add(Box.createHorizontalStrut(10));
		volt_radio.add(volt_off);
		
		voltage_panel.add(volt_field);
		voltage_panel.add(volt_radio);
		
		//POLARITY
		int voltage_polarity = spectrum_mvc.actions.getVoltagePolarity();
		
		positive_radio = new JRadioButton("Positive");
		positive_radio.setOpaque(false);
		
		negative_radio = new JRadioButton("Negative");
		negative_radio.setOpaque(false);
		ButtonGroup polarity_group = new ButtonGroup();
		polarity_group.add(positive_radio);
		polarity_group.add(negative_radio);
		
		// Any other polarity leaves both unselected, and processVoltage then skips
		// setVoltagePolarity.
		if(voltage_polarity == ActionControl.POSITIVE_POLARITY)
			positive_radio.setSelected(true);
		else if(voltage_polarity == ActionControl.NEGATIVE_POLARITY)
			negative_radio.setSelected(true);
		
		// Clicking either polarity button turns high voltage off straight away, before Ok is
		// pressed. Cancel does not undo this.
		positive_radio.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				polarityChange();
			}
		});
		
		negative_radio.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				polarityChange();
			}
		});
		
		JPanel positive_panel = createSimplePanel(positive_radio,0.0f);
		JPanel negative_panel = createSimplePanel(negative_radio,0.0f);
		
		JPanel polarity_panel = new JPanel();
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Polarity",TitledBorder.CENTER, TitledBorder.TOP);
		polarity_panel.setBorder(border);
		polarity_panel.setMaximumSize(new Dimension(120,75));
		polarity_panel.setPreferredSize(new Dimension(120,75));
		polarity_panel.setLayout(new BoxLayout(polarity_panel,BoxLayout.PAGE_AXIS));
		polarity_panel.setOpaque(false);
		polarity_panel.add(positive_panel);
		polarity_panel.add(negative_panel);
		
		//Amp-In Polarity
		amp_in_positive = new JRadioButton("Positive");
		amp_in_positive.setOpaque(false);
		amp_in_negative = new JRadioButton("Negative");
		amp_in_negative.setOpaque(false);
		ButtonGroup amp_in_group = new ButtonGroup();
		amp_in_group.add(amp_in_positive);
		amp_in_group.add(amp_in_negative);
		// A newly created button is enabled, and setEnableState runs only at the end of this
		// method, so this branch runs here. Any amp-in value other than positive selects Negative.
		if(amp_in_positive.isEnabled())
		{
		int amp_in = spectrum_mvc.actions.getVoltageInputPolarity();
		if(amp_in == ActionControl.POSITIVE_POLARITY)
			amp_in_positive.setSelected(true);
		else
			amp_in_negative.setSelected(true);
		}
		amp_in_positive.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				polarityChange();
			}
		});
		
		amp_in_negative.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				polarityChange();
			}
		});
		
		JPanel amp_pos_panel = createSimplePanel(amp_in_positive,0.0f);
		JPanel amp_neg_panel = createSimplePanel(amp_in_negative,0.0f);
		
		JPanel amp_in_panel = new JPanel();
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Amp In Polarity",TitledBorder.CENTER, TitledBorder.TOP);
		amp_in_panel.setBorder(border);
		amp_in_panel.setMaximumSize(new Dimension(120,75));
		amp_in_panel.setPreferredSize(new Dimension(120,75));
		amp_in_panel.setLayout(new BoxLayout(amp_in_panel,BoxLayout.PAGE_AXIS));
		amp_in_panel.setOpaque(false);
		amp_in_panel.add(amp_pos_panel);
		amp_in_panel.add(amp_neg_panel);
		
		//COARSE GAIN
		
		c1 = new JRadioButton("1"); c1.setOpaque(false);
		c2 = new JRadioButton("2"); c2.setOpaque(false);
		c4 = new JRadioButton("4"); c4.setOpaque(false);
		c8 = new JRadioButton("8"); c8.setOpaque(false);
		c16 = new JRadioButton("16"); c16.setOpaque(false);
		c32 = new JRadioButton("32"); c32.setOpaque(false);
		c64 = new JRadioButton("64"); c64.setOpaque(false);
		
		// The CW100 card offers coarse gains 1 to 8 only.
		if(spectrum_mvc.actions.mca_control.device_type == MCAController.CW100_CARD)
		{
			c16.setEnabled(false);
			c32.setEnabled(false);
			c64.setEnabled(false);
		}
		
		ButtonGroup coarse_group = new ButtonGroup();
		coarse_group.add(c1);
		coarse_group.add(c2);
		coarse_group.add(c4);
		coarse_group.add(c8);
		coarse_group.add(c16);
		coarse_group.add(c32);
		coarse_group.add(c64);
		
		// getCoarseGain returns a device index, not the gain. Index 3 selects the button labelled
		// 8. An index outside 0 to 6 leaves no button selected, and processVoltage then sends no
		// coarse gain.
		int current_coarse = spectrum_mvc.actions.mca_control.getCoarseGain();
		if(current_coarse == 0)
			c1.setSelected(true);
		else if(current_coarse == 1)
			c2.setSelected(true);
		else if(current_coarse == 2)
			c4.setSelected(true);
		else if(current_coarse == 3)
			c8.setSelected(true);
		else if(current_coarse == 4)
			c16.setSelected(true);
		else if(current_coarse == 5)
			c32.setSelected(true);
		else if(current_coarse == 6)
			c64.setSelected(true);
		
		JPanel p1 = createSimplePanel(c1,0.0f);
		JPanel p2 = createSimplePanel(c2,0.0f);
		JPanel p4 = createSimplePanel(c4,0.0f);
		JPanel p8 = createSimplePanel(c8,0.0f);
		JPanel p16 = createSimplePanel(c16,0.0f);
		JPanel p32 = createSimplePanel(c32,0.0f);
		JPanel p64 = createSimplePanel(c64,0.0f);
		
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Coarse Gain",TitledBorder.CENTER, TitledBorder.TOP);
		JPanel coarse_panel = new JPanel();
		coarse_panel.setBorder(border);
		coarse_panel.setOpaque(false);
		coarse_panel.setMaximumSize(new Dimension(120,200));
		coarse_panel.setPreferredSize(new Dimension(120,200));
		coarse_panel.setLayout(new BoxLayout(coarse_panel,BoxLayout.PAGE_AXIS));
		coarse_panel.add(p1);
		coarse_panel.add(p2);
		coarse_panel.add(p4);
		coarse_panel.add(p8);
		coarse_panel.add(p16);
		coarse_panel.add(p32);
		coarse_panel.add(p64);
				
		// The device stores a raw fine gain value. calculateFineGainValue turns it into the 1 to
		// 2.5 figure shown in the field.
		int raw_fine = spectrum_mvc.actions.getFineGain();
		double fine = spectrum_mvc.actions.calculateFineGainValue(raw_fine);
		
		String fg_string = Double.toString(fine);
		// Cuts the text to two decimals without rounding. For 1.2378, indexOf gives 1 and the
		// length of 6 exceeds 4, so the text becomes 1.23. A shorter string such as 1.5 is left
		// unchanged.
		if(fg_string.length() > (fg_string.indexOf(".") + 3))
			fg_string = fg_string.substring(0, (fg_string.indexOf(".") + 3));
		
		fine_value = new JTextField(fg_string);
		fine_value.setMaximumSize(new Dimension(80,30));
		fine_value.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Pressing Enter in the field moves the slider through setFineSlider.
		fine_value.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				setFineSlider();
			}
		});
		
		// keep the slider value within its 0-255 range
		if(raw_fine < 0)
			raw_fine = 0;
		else
			if(raw_fine > 255)
				raw_fine = 255;
		
		// Orientation 0 is horizontal. The clamp just above is needed because JSlider throws
		// IllegalArgumentException when the start value lies outside its minimum and maximum.
		fine_slider = new JSlider(0,0,255,raw_fine);
		fine_slider.setMaximumSize(new Dimension(110,30));
		fine_slider.setOpaque(false);
		// Registering this object means every slider move rewrites fine_value through
		// stateChanged.
		fine_slider.addChangeListener(this);
		
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Fine Gain: 1 - 2.5",TitledBorder.CENTER, TitledBorder.TOP);
		JPanel fine_panel = new JPanel(); fine_panel.setOpaque(false);
		fine_panel.setMaximumSize(new Dimension(120,60));
		fine_panel.setLayout(new BoxLayout(fine_panel,BoxLayout.PAGE_AXIS));
		fine_panel.setBorder(border);
		fine_panel.add(fine_value);
		fine_panel.add(fine_slider);
		
		
		// CONVERSION GAIN
		JPanel conversion_panel = createConversionGainPanel();
		
		//DISCRIMINATOR
		JPanel discriminator_panel = createDiscriminatorPanel();
		
		// The device LLDR and ULDR are in discriminator units and pass through
		// discriminatorToChannel before display. low_discriminator and high_discriminator already
		// exist at this point because createDiscriminatorPanel ran just above.
		int lldr = spectrum_mvc.actions.getLLDR();
		System.out.println("LLDR prior to disc_to_channel " + lldr);
		lldr = spectrum_mvc.spectrum_model.discriminatorToChannel(lldr);
		  // this is the max energy in the currently-specified unit
		double max_uldr = spectrum_mvc.spectrum_model.getMaxEnergy();
		int uldr = spectrum_mvc.actions.getULDR();
		uldr = spectrum_mvc.spectrum_model.discriminatorToChannel(uldr);
		  
		System.out.println("LLDR: " + lldr + "  ULDR: " + uldr);
		// With calibration shown, both thresholds appear as energies trimmed to two decimals;
		// otherwise they appear as channel numbers. In both cases the upper value is capped at
		// getMaxEnergy, so a ULDR channel of 1100 with a maximum of 1023 is shown as 1023.
		if(spectrum_mvc.spectrum_model.isShowingCalibration())
		{
			double lldr_energy = spectrum_mvc.spectrum_model.channelToEnergy(lldr);
			double uldr_energy = spectrum_mvc.spectrum_model.channelToEnergy(uldr);
			if(uldr_energy > max_uldr)
				uldr_energy = max_uldr;
			low_discriminator.setText(spectrum_mvc.actions.trimDouble(lldr_energy,2));
			high_discriminator.setText(spectrum_mvc.actions.trimDouble(uldr_energy,2));
		}
		else
		{
			if(uldr > max_uldr){
				uldr = (int)max_uldr;
			}
			low_discriminator.setText(Integer.toString(lldr));
			high_discriminator.setText(Integer.toString(uldr));
		}
		
		//PEAK TIME SHAPING
		int peak_time_value = spectrum_mvc.actions.getPeakTimeShaping();
		
		ButtonGroup peak_group = new ButtonGroup();
		micro1 = new JRadioButton("1 Micro Sec"); micro1.setOpaque(false);
		micro2 = new JRadioButton("2 Micro Sec"); micro2.setOpaque(false);
		micro4 = new JRadioButton("4 Micro Sec"); micro4.setOpaque(false);
		micro8 = new JRadioButton("8 Micro Sec"); micro8.setOpaque(false);
		peak_group.add(micro1);
		peak_group.add(micro2);
		peak_group.add(micro4);
		peak_group.add(micro8);
		
		// Any value outside 0 to 3 leaves no peak time selected, and processVoltage then skips
		// setPeakTimeShaping.
		if(peak_time_value == 0)
			micro1.setSelected(true);
		else if(peak_time_value == 1)
			micro2.setSelected(true);
		else if(peak_time_value == 2)
			micro4.setSelected(true);
		else if(peak_time_value == 3)
			micro8.setSelected(true);
		
		JPanel ms1 = createSimplePanel(micro1,0.0f);
		JPanel ms2 = createSimplePanel(micro2,0.0f);
		JPanel ms4 = createSimplePanel(micro4,0.0f);
		JPanel ms8 = createSimplePanel(micro8,0.0f);
		
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Peak Time",TitledBorder.CENTER, TitledBorder.TOP);
		JPanel peak_panel = new JPanel();
		peak_panel.setOpaque(false);
		peak_panel.setMaximumSize(new Dimension(120,90));
		peak_panel.setMinimumSize(new Dimension(120,90));
		peak_panel.setLayout(new BoxLayout(peak_panel,BoxLayout.PAGE_AXIS));
		peak_panel.setBorder(border);
		peak_panel.add(ms1);
		peak_panel.add(ms2);
		peak_panel.add(ms4);
		peak_panel.add(ms8);
		
		//BUTTONS
		
		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setMaximumSize(button_size);
		ok_button.setPreferredSize(button_size);
		ok_button.setMinimumSize(button_size);
		// Ok checks the fields and only sends all settings and closes the dialog when every field
		// passes. Otherwise the dialog stays open with the bad fields outlined in red.
		ok_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				processVoltage();
			}
		});
		
		JButton cancel_button = new JButton("Cancel");
		cancel_button.setMaximumSize(button_size);
		cancel_button.setPreferredSize(button_size);
		cancel_button.setMinimumSize(button_size);
		// Cancel closes without sending the fields, though a polarity click may already have
		// turned high voltage off.
		cancel_button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				killVoltageDialog();
			}
		});
		
		JButton help_button = new JButton("Help");
		help_button.setMaximumSize(button_size);
		help_button.setPreferredSize(button_size);
		help_button.setMinimumSize(button_size);
		help_button.addActionListener(e -> spectrum_mvc.actions.displayHelp());
		
		// An alignment of 0.5 centres each button between two glues.
		JPanel ok_panel = createSimplePanel(ok_button,0.5f);
		JPanel cancel_panel = createSimplePanel(cancel_button,0.5f);
		JPanel help_panel = createSimplePanel(help_button,0.5f);
		
		JPanel button_panel = new JPanel();
		button_panel.setOpaque(false);
		button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.PAGE_AXIS));
		button_panel.setMaximumSize(new Dimension(120,105));
		button_panel.setPreferredSize(new Dimension(120,105));
		button_panel.setMinimumSize(new Dimension(120,105));
		button_panel.add(Box.createVerticalGlue());
		button_panel.add(ok_panel);
		button_panel.add(Box.createVerticalGlue());
		button_panel.add(cancel_panel);
		button_panel.add(Box.createVerticalGlue());
		button_panel.add(help_panel);
		button_panel.add(Box.createVerticalGlue());
		
		// Vertical glue between the left panels spreads any spare height evenly among them.
		left.add(voltage_panel);
		left.add(Box.createVerticalGlue());
		left.add(polarity_panel);
		left.add(Box.createVerticalGlue());
		left.add(amp_in_panel);
		left.add(Box.createVerticalGlue());
		left.add(coarse_panel);
		left.add(Box.createVerticalGlue());
		left.add(fine_panel);
		left.add(Box.createVerticalGlue());
		
		right.add(conversion_panel);
		right.add(discriminator_panel);
		right.add(peak_panel);
		right.add(Box.createVerticalGlue());
		right.add(button_panel);
		
		dialog.add(left);
		dialog.add(Box.createHorizontalStrut(5));
		dialog.add(right);
		
		//call set enable
		setEnableState();
		
		// Saves the black line border set in createDiscriminatorPanel, so validateLLDR can put it
		// back after marking the field red.
		old_border = low_discriminator.getBorder();
		
		return dialog;
	}
	
	/**
	 * this method polls the radio buttons for the conversion gain and 
	 * returns the value the user chose
	 * @return int - the integer representation of the conversion gain
	 */
	protected int processConversionGain()
	{
		// Returns the label of the first selected button parsed as an int. The labels come from
		// the model's conversion gains, so a selected button labelled 4096 yields 4096. With no
		// button selected the method returns 0, and processVoltage passes that 0 on to
		// setConversionGain.
		for(JRadioButton jrb : conversion_gain_buttons)
			if(jrb.isSelected())
			{
				System.out.println("Process conversion gain: " + jrb.getText());
				return new Integer(jrb.getText());
			}
		System.out.println("fail!");
		return 0;
	}
	
	/**
	 * createDiscriminatorPanel()
	 * @return JPanel - a properly-formatted panel with two text boxes for LLDR and ULDR values
	 */
	protected JPanel createDiscriminatorPanel()
	{
		// The two text fields get a fixed size of 70 by 25, so BoxLayout does not stretch them
		// across the row.
		Dimension disc_size = new Dimension(70,25);
		
		JLabel high_label = new JLabel("High"); high_label.setOpaque(false);
		JLabel low_label = new JLabel("Low"); low_label.setOpaque(false);
		// the units label will signify the unit of measure used
		JLabel units_label = new JLabel("Units of " + spectrum_mvc.spectrum_model.getCalibrationUnits() + "s");
		units_label.setOpaque(false);
		
		Border border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Discriminator",TitledBorder.CENTER, TitledBorder.TOP);
		JPanel discriminator_panel = new JPanel();
		discriminator_panel.setOpaque(false);
		discriminator_panel.setLayout(new BoxLayout(discriminator_panel,BoxLayout.PAGE_AXIS));
		discriminator_panel.setBorder(border);
		
		// Both fields start empty, and createVoltageDialog fills them after this method returns.
		low_discriminator = new JTextField();
		low_discriminator.setHorizontalAlignment(JTextField.RIGHT);
		low_discriminator.setMaximumSize(disc_size);
		low_discriminator.setPreferredSize(disc_size);
		low_discriminator.setMinimumSize(disc_size);
		low_discriminator.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		high_discriminator = new JTextField();
		high_discriminator.setHorizontalAlignment(JTextField.RIGHT);
		high_discriminator.setMaximumSize(disc_size);
		high_discriminator.setPreferredSize(disc_size);
		high_discriminator.setMinimumSize(disc_size);
		high_discriminator.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// The units label is centred between two glues above the Low and High rows.
		JPanel label_panel = new JPanel();
		label_panel.setOpaque(false);
		label_panel.setLayout(new BoxLayout(label_panel,BoxLayout.LINE_AXIS));
		label_panel.setMaximumSize(new Dimension(110,25));
		label_panel.setPreferredSize(new Dimension(110,25));
		label_panel.setMinimumSize(new Dimension(110,25));
		label_panel.add(Box.createHorizontalGlue());
		label_panel.add(units_label);
		label_panel.add(Box.createHorizontalGlue());
		
		JPanel low_disc_field_panel = new JPanel();
		low_disc_field_panel.setOpaque(false);
		low_disc_field_panel.setLayout(new BoxLayout(low_disc_field_panel,BoxLayout.LINE_AXIS));
		low_disc_field_panel.setMaximumSize(new Dimension(110,25));
		low_disc_field_panel.setPreferredSize(new Dimension(110,25));
		low_disc_field_panel.setMinimumSize(new Dimension(110,25));
		low_disc_field_panel.add(Box.createHorizontalStrut(5));
		low_disc_field_panel.add(low_label);
		low_disc_field_panel.add(Box.createHorizontalGlue());
		low_disc_field_panel.add(low_discriminator);
		low_disc_field_panel.add(Box.createHorizontalStrut(5));
		
		JPanel high_disc_field_panel = new JPanel();
		high_disc_field_panel.setOpaque(false);
		high_disc_field_panel.setLayout(new BoxLayout(high_disc_field_panel,BoxLayout.LINE_AXIS));
		high_disc_field_panel.setMaximumSize(new Dimension(110,25));
		high_disc_field_panel.setPreferredSize(new Dimension(110,25));
		high_disc_field_panel.setMinimumSize(new Dimension(110,25));
		high_disc_field_panel.add(Box.createHorizontalStrut(5));
		high_disc_field_panel.add(high_label);
		high_disc_field_panel.add(Box.createHorizontalGlue());
		high_disc_field_panel.add(high_discriminator);
		high_disc_field_panel.add(Box.createHorizontalStrut(5));
		discriminator_panel.add(label_panel);
		discriminator_panel.add(Box.createVerticalStrut(2));
		discriminator_panel.add(low_disc_field_panel);
		discriminator_panel.add(Box.createVerticalStrut(2));
		discriminator_panel.add(high_disc_field_panel);
		
		return discriminator_panel;
	}
	
	/**
	 * creates the conversion gain radio buttons
	 * @return JPanel with the CC buttons
	 */
	protected JPanel createConversionGainPanel()
	{
		ButtonGroup conversion_group = new ButtonGroup();
		// current_cg is matched below against each gain value itself, not against a position in
		// the list.
		int current_cg = spectrum_mvc.model.getCurrentConversionGain();
		int max_cg = spectrum_mvc.actions.getMaxConversionGain();
		Border conversion_border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
		"Conversion Gain",TitledBorder.CENTER, TitledBorder.TOP);
		JPanel conversion_panel = new JPanel();
		conversion_panel.setOpaque(false);
		conversion_panel.setLayout(new BoxLayout(conversion_panel,BoxLayout.PAGE_AXIS));
		conversion_panel.setBorder(conversion_border);
		
		conversion_gain_buttons = new ArrayList<JRadioButton>();
		
		// get the list of available conversion gains
		Integer[] device_conversion_gains = spectrum_mvc.model.getConversionGainArray().clone();
		// Sorting the cloned array orders the buttons from smallest to largest without reordering
		// the model's own array.
		Arrays.sort(device_conversion_gains);
		
		// dynamically create the necessary JRadioButtons
		for(Integer cvgn : device_conversion_gains)
		{
			JRadioButton jrb = new JRadioButton(cvgn.toString());
			jrb.setOpaque(false);
			conversion_gain_buttons.add(jrb);
			conversion_group.add(jrb);
			// The comparison of the int current_cg with the Integer cvgn below unboxes cvgn, so it
			// tests by value. A gain above max_cg is disabled, but it can still be the selected
			// button when it is the current gain.
			conversion_panel.add(createSimplePanel(jrb,0f));
			// only select the "current" conversion gain
			if(current_cg == cvgn)
				jrb.setSelected(true);
			else
				jrb.setSelected(false);
			// a conversion gain may be greater than the maximum conversion gain
			// allowed. If this is true, then disable this jrb
			if(max_cg < cvgn)
				jrb.setEnabled(false);
		}
		
		return conversion_panel;
	}
	
	/**
	 * creates a simple JPanel with a radio button or JButton with little alignment flexibility
	 * @param radio
	 * @param alignment
	 * @return JPanel
	 */
	protected JPanel createSimplePanel(JComponent radio, float alignment)
	{
		// Glue sets the position. At 0.0 the glue goes after the component (left-aligned), at 1.0
		// before it (right-aligned), and at 0.5 on both sides (centred). Any other value adds no
		// glue.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		p.setOpaque(false);
		
		if(alignment == 1.0f || alignment == 0.5f)
			p.add(Box.createHorizontalGlue());
		
		p.add(radio);
		
		if(alignment == 0.0f || alignment == 0.5f)
			p.add(Box.createHorizontalGlue());
			
		return p;
	}
	
	/**
	 * this method reads the values of each component of the VoltageDialog, 
	 * and send the information to the device
	 */
	protected void processVoltage()
	{
		// error gathers every check failure, so all bad fields are marked in one pass before the
		// early return.
		Integer volt_value = 0;
		Integer lldr = -1;
		Integer uldr = -1;
		Double fine_gain = 0.0;
		boolean error = false;
		
		// Polarity, amp-in polarity and peak time are sent here, before any text field is checked.
		// They therefore reach the device even when a bad field later keeps the dialog open.
		int amp_polarity = -1;
		if(positive_radio.isSelected())
			amp_polarity = ActionControl.POSITIVE_POLARITY;
		else if(negative_radio.isSelected())
			amp_polarity = ActionControl.NEGATIVE_POLARITY;
		if(amp_polarity != -1)
			spectrum_mvc.actions.setVoltagePolarity(amp_polarity);
		
		/*AMP IN POLARITY*/
		int amp_in_polarity = -1;
			if(amp_in_negative.isSelected())
				amp_in_polarity = ActionControl.NEGATIVE_POLARITY;
			else if(amp_in_positive.isSelected())
				amp_in_polarity = ActionControl.POSITIVE_POLARITY;
			if(amp_in_polarity != -1)
				spectrum_mvc.actions.setInputVoltagePolarity(amp_in_polarity);
		
		int peak_time_value = -1;
		// Peak time is sent only while its buttons are enabled, so when setEnableState has
		// disabled them, setPeakTimeShaping is not called.
		if(micro1.isEnabled())
		{
			if(micro1.isSelected())
				peak_time_value = 0;
			else if(micro2.isSelected())
				peak_time_value = 1;
			else if(micro4.isSelected())
				peak_time_value = 2;
			else if(micro8.isSelected())
				peak_time_value = 3;
		}
		if(peak_time_value != -1)
			spectrum_mvc.actions.setPeakTimeShaping(peak_time_value);
		
		/*
		 * VOLTAGE
		 */
		try
		{
			// Input such as 12.5, or an empty field, throws NumberFormatException, which the catch
			// below handles.
			volt_value = new Integer(volt_field.getText());
			volt_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		catch(Exception e)
		{
			volt_field.setBorder(BorderFactory.createLineBorder(Color.RED));
			volt_field.setText("0");
			error = true;
		}
		
		/*
		 * DISCRIMINATORS
		 */
		// LOWER LEVEL DISCRIMINATOR
		lldr = processDiscriminatorValue(low_discriminator.getText());
		// UPPER LEVEL DISCRIMINATOR
		uldr = processDiscriminatorValue(high_discriminator.getText());
		System.out.println("Processed LLDR = " + lldr + "\nProcessed ULDR = " + uldr);

		// The LLDR is rejected if it is at or below the model minimum, above the ULDR, or above
		// 767. A field that fails to parse comes back as -1, so an unparseable ULDR makes any
		// non-negative LLDR exceed it and the low field is marked. This method never marks the
		// high field itself.
		if(lldr <= spectrum_mvc.model.getLLDRMinimum() || 
		   lldr > uldr || lldr > 767)
		{
			low_discriminator.setBorder(BorderFactory.createLineBorder(Color.RED));
			low_discriminator.setText("0");
			error = true;
		}
		
		try
		{
			// Parse errors and range errors share one catch, so entries of 0.9 or 3 are handled
			// like text that is not a number.
			fine_gain = new Double(fine_value.getText());
			// The range of the panel's title, as setFineSlider takes it
			if(fine_gain < 1.0 || fine_gain > 2.5)	throw new NumberFormatException();
			fine_value.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
		catch(Exception e)
		{
			fine_value.setBorder(BorderFactory.createLineBorder(Color.RED));
			fine_value.setText("0");
			error = true;
		}
		
		// A field marked red keeps the dialog open and sends none of these.
		if(error)	return;
		
		// Every value has passed its check by this point, so the device is updated in this order:
		// voltage, on/off, thresholds, fine, coarse and conversion gain.
		spectrum_mvc.actions.setHighVoltage(volt_value);
		if(volt_on.isSelected())
			spectrum_mvc.actions.toggleHighVoltage(true);
		else
			spectrum_mvc.actions.toggleHighVoltage(false);
		spectrum_mvc.actions.setLLDR(lldr);
		spectrum_mvc.actions.setULDR(uldr);
		// The 1 to 2.5 value is turned back into the raw device value, using the same conversion
		// that setFineSlider uses for the slider.
		Integer fine_device_value = spectrum_mvc.actions.calculateFineGainForDevice(fine_gain);
		spectrum_mvc.actions.setFineGain(fine_device_value);
		
		// This mirrors the reading in createVoltageDialog: the selected label 32 sends index 5,
		// and no selection sends nothing.
		if(c1.isSelected())
			spectrum_mvc.actions.setCoarseGain(0);
		else if(c2.isSelected())
			spectrum_mvc.actions.setCoarseGain(1);
		else if(c4.isSelected())
			spectrum_mvc.actions.setCoarseGain(2);
		else if(c8.isSelected())
			spectrum_mvc.actions.setCoarseGain(3);
		else if(c16.isSelected())
			spectrum_mvc.actions.setCoarseGain(4);
		else if(c32.isSelected())
			spectrum_mvc.actions.setCoarseGain(5);
		else if(c64.isSelected())
			spectrum_mvc.actions.setCoarseGain(6);
		
		// get the JRadioButton character value
		spectrum_mvc.actions.setConversionGain(processConversionGain());
		
		// Refreshes the main window's tool bars after the device settings change, then closes the
		// dialog and hands focus back to the main window.
		spectrum_mvc.actions.updateToolBars();
		
		voltage_settings.dispose();
		
		spectrum_mvc.gui.regainFocus();
	}
	
	/**
	 * this method parses the discriminator values from the text fields
	 * on the Voltage Dialog panel.
	 * It also correctly uses the units specified on the dialog
	 * @param disc - String value of either nChannel or eV unit
	 * @return the discriminator converted to an integer value
	 */
	protected int processDiscriminatorValue(String disc)
	{
		// -1 is returned for any parse or conversion exception below.
		int return_value = -1;
		
		// we only need convert to eV if we're supposed to, otherwise the value that the user
		// types will be nChannel/eV based on the boolean value
		int channel;
		// The text is read in the unit the dialog showed. With calibration shown it is parsed as a
		// double energy and converted through energyToChannel; otherwise it must be a whole
		// channel number, so 12.7 fails and yields -1.
		if(spectrum_mvc.spectrum_model.isShowingCalibration())
		{
			try
			{
				double d = new Double(disc);
				channel = spectrum_mvc.spectrum_model.energyToChannel(d);
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		else // value in integer
		{
			try
			{
				channel = new Integer(disc);
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		// Both branches end with a channel, which is converted to the discriminator value later
		// passed to setLLDR or setULDR.
		return_value = spectrum_mvc.spectrum_model.channelToDiscriminator(channel);
		System.out.println("Discriminator = " + return_value);
		
		return return_value;
	}
	
	/**
	 * this method determines which features are available, based on the hardware and code
	 */
	protected void setEnableState()
	{
		// The PCI, CW100 and UCS20 return early, so the model flag checks below never run for them.
		// The MiniMCA and PCI 8K fall through to those checks, and any other type is governed by
		// the model flags alone.
		int device_type = spectrum_mvc.actions.mca_control.getDeviceType();
		
		// This method only disables controls, so anything not named here keeps its enabled
		// default. The PCI and CW100 keep voltage, gain and discriminators editable but lose
		// polarity, amp-in and peak time.
		if(device_type == MCAController.PCI_CARD || device_type == MCAController.CW100_CARD)
		{
			positive_radio.setEnabled(false);
			negative_radio.setEnabled(false);
			amp_in_positive.setEnabled(false);
			amp_in_negative.setEnabled(false);
			micro1.setEnabled(false);
			micro2.setEnabled(false);
			micro4.setEnabled(false);
			micro8.setEnabled(false);
			return;
		}
		else if(device_type == MCAController.UCS20)
		{
			// The UCS20 loses the same controls as the PCI and CW100.
			positive_radio.setEnabled(false);
			negative_radio.setEnabled(false);
			amp_in_positive.setEnabled(false);
			amp_in_negative.setEnabled(false);
			micro1.setEnabled(false);
			micro2.setEnabled(false);
			micro4.setEnabled(false);
			micro8.setEnabled(false);
			return;
		}
		else if(device_type == MCAController.MINIMCA)
		{
			// The MiniMCA also loses voltage and gain. Discriminators and conversion gain stay
			// enabled, unless the discriminator flag below turns the discriminators off.
			positive_radio.setEnabled(false);
			negative_radio.setEnabled(false);
			amp_in_positive.setEnabled(false);
			amp_in_negative.setEnabled(false);
			micro1.setEnabled(false);
			micro2.setEnabled(false);
			micro4.setEnabled(false);
			micro8.setEnabled(false);
			volt_field.setEnabled(false);
			volt_on.setEnabled(false);
			volt_off.setEnabled(false);
			c1.setEnabled(false);	c2.setEnabled(false); 
			c4.setEnabled(false);	c8.setEnabled(false); 
			c16.setEnabled(false); 	c32.setEnabled(false);	
			c64.setEnabled(false);
			fine_slider.setEnabled(false);
			fine_value.setEnabled(false);
		}
		else if(device_type == MCAController.PCI8K_CARD)
		{
			// The PCI 8K disables the same set of controls as the MiniMCA, listed in a different
			// order.
			volt_field.setEnabled(false);
			volt_on.setEnabled(false);
			volt_off.setEnabled(false);
			c1.setEnabled(false);	c2.setEnabled(false); 
			c4.setEnabled(false);	c8.setEnabled(false); 
			c16.setEnabled(false); 	c32.setEnabled(false);	
			c64.setEnabled(false);
			fine_slider.setEnabled(false);
			fine_value.setEnabled(false);
			positive_radio.setEnabled(false);
			negative_radio.setEnabled(false);
			amp_in_positive.setEnabled(false);
			amp_in_negative.setEnabled(false);
			micro1.setEnabled(false);
			micro2.setEnabled(false);
			micro4.setEnabled(false);
			micro8.setEnabled(false);
		}
		// disable the negative voltage button if negative voltage is not supported
		if(!spectrum_mvc.model.getNegVoltageFlag())
			negative_radio.setEnabled(false);
		// Each model flag can only disable controls. A flag that is on leaves the earlier
		// device-type choices as they are.
		if(!spectrum_mvc.model.isVoltagePolarityOn())
		{
			positive_radio.setEnabled(false);
			negative_radio.setEnabled(false);
		}
		if(!spectrum_mvc.model.isGainOn())
		{
			c1.setEnabled(false);	c2.setEnabled(false); 
			c4.setEnabled(false);	c8.setEnabled(false); 
			c16.setEnabled(false); 	c32.setEnabled(false);	
			c64.setEnabled(false);
			fine_value.setEnabled(false);
			fine_slider.setEnabled(false);
		}
		// processVoltage reads and sends the discriminator text whether or not these fields are
		// enabled.
		if(!spectrum_mvc.model.isDiscriminatorOn())
		{
			low_discriminator.setEnabled(false);
			high_discriminator.setEnabled(false);
		}
		/*AMP-IN POLARITY*/
		if(!spectrum_mvc.model.isAmpInPolarityOn())
		{
			amp_in_positive.setEnabled(false);
			amp_in_negative.setEnabled(false);
		}
		// Turning peak time off here also makes processVoltage skip sending it, because that
		// method tests micro1.isEnabled.
		if(!spectrum_mvc.model.isPeakTimeOn())
		{
			micro1.setEnabled(false);
			micro2.setEnabled(false);
			micro4.setEnabled(false);
			micro8.setEnabled(false);
		}
	}
	
	/**
	 * removes the VoltageDialog from view
	 */
	protected void killVoltageDialog()
	{
		// Disposing the modal dialog ends the blocked setVisible call in the constructor, and
		// focus then returns to the main window.
		voltage_settings.dispose();
		spectrum_mvc.gui.regainFocus();
	}
	
	/**
	 * this method takes the value from the JTextField "fine_value" and sets the JSlider accordingly
	 */
	protected void setFineSlider()
	{
		// An entry that cannot be parsed or lies outside 1 to 2.5 restores the text from the
		// current slider position through stateChanged(null). A valid entry moves the slider, and
		// JSlider fires a change event only when its value actually changes. That event rewrites
		// the field from the converted slider value, so the result can differ slightly from what
		// was typed. If the slider value does not change, the text stays as typed.
		boolean error = false;
		try
		{
			double d = new Double(fine_value.getText());
			if(d < 1.0 || d > 2.5)
				error = true;
			else
			{
				int fg = spectrum_mvc.actions.calculateFineGainForDevice(d);
				fine_slider.setValue(fg);
			}
		}
		catch(Exception e)
		{
			error = true;
		}
		if(error)
			this.stateChanged(null);
	}
	
	/**
	 * stateChanged:ChangeListener method
	 * Response for the JSlider value change
	 */
	public void stateChanged(ChangeEvent e)
	{
		
		// The event argument is never read, which is what lets setFineSlider call this method with
		// null.
		int fine_gain = fine_slider.getValue();
		Double d = spectrum_mvc.actions.calculateFineGainValue(fine_gain);
		String s = d.toString();
		// Pads the text to at least five characters, then keeps the first four. So 1.5 becomes
		// 1.500 and then 1.50, and 2.34567 becomes 2.34, cut rather than rounded.
		while(s.length() < 5)
			s = s.concat("0");
		s = s.substring(0, 4);
		fine_value.setText(s);
	}
	
	/**
	 * if the polarity changes, the high voltage is turned off
	 */
	protected void polarityChange()
	{
		// High voltage is switched off on the device at once. Ok later applies the On/Off choice
		// again, so with On still selected a successful Ok turns high voltage back on, while
		// Cancel leaves it off.
		spectrum_mvc.actions.toggleHighVoltage(false);
	}

	/**
	 * marks the LLDR field red when its value is out of range or not a number
	 */
	protected void validateLLDR()
	{
		// Reads the field as a whole channel, converts it to the discriminator scale, and accepts
		// values from getLLDRMinimum() - 1 up to 767. A valid value restores old_border. Anything
		// else, including text that is not an integer, gets a red border.
		try
		{
			Integer i = spectrum_mvc.spectrum_model.channelToDiscriminator(
					new Integer(low_discriminator.getText()));
			if(i >= spectrum_mvc.model.getLLDRMinimum() - 1 && 
					i <= 767)
				low_discriminator.setBorder(old_border);
			else
				low_discriminator.setBorder(BorderFactory.createLineBorder(Color.RED));
		}
		catch(Exception e)
		{
			low_discriminator.setBorder(BorderFactory.createLineBorder(Color.RED));
		}
		// The repaint makes the border change show at once.
		low_discriminator.repaint();
	}
}
