/*
 * Holds the display-side state of one spectrum view: ROI slot allocation and colors, display
 * colors and toggles, the channel-to-energy calibration, values recalled from a saved spectrum,
 * and the list of isotope peaks with the one chosen for activity measurement. Calibration is a
 * state code plus coefficients, and each energy conversion applies the linear or quadratic formula
 * only when that state is set and show_calibration is true, otherwise working in raw channels.
 * Discriminator and maximum-energy conversions read the current conversion gain from the
 * containing MVC's actions object. Turning calibration display on or off re-checks the selected
 * peak against the new energy range and may clear it or show a warning dialog. The color setters
 * ask the MCA panel to repaint, so the containing MVC's gui must exist before they are called.
 */
package galnevia;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;

/*      This Model represents the local state of the spectrum model.
 * 
 *      Since only the last read data is stored here rather than attempting to record
 *      all spectrum information for significant period of time, the objects in this model
 *      have been specifically identified so as to avoid copying data back and forth between
 *      classes when it would be better to just receive a pointer to the local device.
 */ 

public class SpectrumModel
{
    /*   The containing model.                           */
    SpectrumMVC spectrum_mvc;
    
    /**
     * Calibration state codes equal the number of calibration points, with 0 for none; the
     * getCoefficient methods and every conversion branch on them. The ROI codes 10 to 13 are
     * command values passed to setLastROICommand.
     */
    static final int NOT_CALIBRATE = 0;
    static final int TWO_POINT_CALIBRATION = 2;
    static final int THREE_POINT_CALIBRATION = 3;
    static final int CLEAR_SINGLE_ROI = 10;
    static final int CLEAR_ALL_ROIS = 11;
    static final int SET_SINGLE_ROI = 12;
    static final int SET_ALL_ROIS = 13;
    
    /*   The color used for each ROI.                    */
    Color[] roi_colors;
    /*   The background color.                           */
    Color background_color;
    /*   The spectrum's color.                           */
    Color spectrum_color;
    /*   The color of the axis.                          */
    Color axis_color;
    /*   Stores which ROIs are currently active.         */
    boolean[] active_roi;
    /*   Represents the data that is suppose to be shown.*/
    long[] spectrum;
    /*   Stores which ROI is selected by the user.       */
    long selected_roi;
    /*   Which scale is currently active.                */
    boolean log = true;
    /*   Allows doing grid drawing on the screen. */
    boolean draw_grid = false;
    /*   Linear value for graph scale threshold   */
    int linear_scale = 300;
    /*   The maximum conversion gain, i.e. the total
     *   number of channels possible in the given MCA.
     */
    Integer max_conversion_gain;
    /*   The current conversion gain that may not the
     *   max_conversion_gain.
     */
    Integer current_conversion_gain;
    /*   Stores how the last erased ROI was defined      */
    Point last_erased_roi;
    /*   When restoring ROIs, this is a defined constant
     *   from a command used to erase the ROI.
     */
    Integer last_roi_command;
    /*   Stores which calibration state the spectrum
     *   is in.  0 = no calibratoin, 2 = E(ch) = m*ch + b
     *   and 3 = E(ch) = a*ch^2 + b*ch + c.
     */
    int calibartion_state;
    
    /**
     * Read only when calibartion_state is TWO_POINT_CALIBRATION; both stay 0 until
     * set2PointCalibration runs.
     */
    double slope, intercept;    // coefficients for exact y = slope * x + intercept
    /**
     * Read only in the THREE_POINT_CALIBRATION branches. The field b is shadowed by the parameter
     * b in set2PointCalibration, so that setter writes intercept and never touches this b.
     */
    double a, b, c;             // coeffficeints for exact y = a*x^2 + b*x + c
    
    /*   Stores if the calibration values are actually used
     *   or turned off.
     */
    boolean show_calibration;
    /*   Stores if the ROIs are shown or not.            */
    boolean show_roi = true;
    /*   Stores if the peaks are shown or not.           */
    boolean show_peaks = false;
    /*   The original channel used as 1st calibration point.*/
    int calibration_channel_1;
    /*   The original channel used as 2nd calibration point.*/
    int calibration_channel_2;
    /*   The original channel used as 3rd calibration point.*/
    int calibration_channel_3;
    /*   The original energy used as 1st calibration point.*/
    double calibration_energy_1;
    /*   The original energy used as 2nd calibration point.*/
    double calibration_energy_2;
    /*   The original energy used as 3rd calibration point.*/
    double calibration_energy_3;
    
    /*   Whether the spectrum has been smoothed. */
    boolean smoothed = false;
    
    /**
     * Holds whatever string setStartTime was given; null until then.
     */
    String start_time;
    
    /**
     * Raw value from setDwellTime; it starts at 0, so each dwell-time getter returns 0 until it is
     * set.
     */
    int dwell_time;
    
    boolean showing_ROI_popups = true;
    
    /*  Recall data.                                    */
    Integer saved_acquisition_mode;
    /**
     * Like the recall fields around it these start null; most getters return them as they are, so
     * callers must handle null, while a few getters and setters substitute defaults.
     */
    Integer saved_high_voltage;
    Integer saved_conversion_gain;
    Integer saved_coarse_gain;
    Integer saved_fine_gain;
    Integer saved_upper_discriminator;
    Integer saved_lower_discriminator;
    Integer saved_elapsed_real_time_seconds;
    Integer saved_elapsed_live_time_seconds;
    Integer saved_elapsed_real_time_hundreths;
    Integer saved_elapsed_live_time_hundreths;
    Integer saved_preset_real_time;
    Integer saved_preset_live_time;
    Integer saved_preset_integral_counts;
    Integer saved_integral_roi;
    Integer saved_dwell_time;
    Integer saved_preset_passes;
    Integer saved_elapsed_passes;
    Integer saved_voltage_polarity;
    Integer saved_input_ploarity;
    Integer peak_time_shaping;
    Integer saved_roi_width;
    Integer saved_roi_amp;
    String saved_start_time;
    String saved_end_time;
    String current_isotope_library;
    Double saved_temp_coefficient;
    Double saved_temp_factor;
    
    /**
     * Null until setRadonModel; getRadonModel returns whatever was set, including null.
     */
    RadonModel radon_model;
    
    /*  How the program keeps track of which isotope peaks are
     *  stored.  This handles activity measurements.
     */
    Peak measure_peak;
    /**
     * Kept in insertion order; addPeak does not check names, so isPeakNameUnique is the only guard
     * against two peaks sharing a name, and every lookup returns the first match.
     */
    ArrayList<Peak> peak_library;
    
    /*  Defaults for the actual peak finder.
     */
    int peak_finder_smoothing_window = 10;
    /**
     * The peak finder settings are only stored and returned by this class; nothing here applies
     * them.
     */
    int peak_finder_minimum_counts = 8;
    int peak_finder_skip_back = 10;
    double peak_finder_peak_fall = 0.8;
    double peak_finder_peak_rise = 1.15;
    
    
    /**
     * Builds the default state. calibartion_state is assigned directly rather than through
     * setCalibrationState, so no peak validation or menu clearing runs while the object is being
     * constructed.
     */
    public SpectrumModel(SpectrumMVC mvc)
    {
        spectrum_mvc = mvc;
        // Sixteen ROI slots: ROI numbers 1 to 16 map to indices 0 to 15 in both arrays, and every
        // ROI method below relies on that offset of one.
        roi_colors = new Color[16];
        active_roi = new boolean[16];
        start_time = null;
        last_erased_roi = null;
        
        // The same palette is written again in restoreFactoryROIColors; a change here must be made
        // there too, or a restore will not return to these colors.
        roi_colors[0] = new Color(0, 255, 255);
        roi_colors[1] = new Color(0, 255, 0);
        roi_colors[2] = new Color(255, 0, 0);
        roi_colors[3] = new Color(255, 255, 0);
        roi_colors[4] = new Color(255, 128, 0);
        roi_colors[5] = new Color(255, 0, 255);
        roi_colors[6] = new Color(0, 128, 0);
        roi_colors[7] = new Color(128, 0, 128);
        roi_colors[8] = new Color(128, 0, 0);
        roi_colors[9] = new Color(0, 128, 128);
        roi_colors[10] = new Color(255, 128, 128);
        roi_colors[11] = new Color(192, 192, 192);
        roi_colors[12] = new Color(128, 128, 128);
        roi_colors[13] = new Color(100, 100, 100);
        roi_colors[14] = new Color(0, 0, 0);
        roi_colors[15] = new Color(255, 255, 255);

        background_color = Color.BLUE;
        spectrum_color = Color.WHITE;
        axis_color = Color.YELLOW;
        
        for (int i = 0; i < active_roi.length; i++)
        {
            active_roi[i] = false;
        }
        
        // Null means the maximum gain is unknown; no method in this class assigns it afterwards.
        max_conversion_gain = null;
        calibartion_state = NOT_CALIBRATE;
        show_calibration = false;
        
        slope = 0;
        intercept = 0;
        c = 0;
        b = 0;
        a = 0;
        
        calibration_channel_1 = 0;
        calibration_channel_2 = 0;
        calibration_channel_3 = 0;
        calibration_energy_3 = 0;
        calibration_energy_2 = 0;
        calibration_energy_1 = 0;
        
        saved_acquisition_mode = null;
        saved_high_voltage = null;
        saved_conversion_gain = null;
        saved_coarse_gain = null;
        saved_fine_gain = null;
        saved_upper_discriminator = null;
        saved_lower_discriminator = null;
        saved_elapsed_real_time_seconds = null;
        saved_elapsed_live_time_seconds = null;
        saved_elapsed_real_time_hundreths = null;
        saved_elapsed_live_time_hundreths = null;
        saved_start_time = null;
        saved_end_time = null;
        
        current_isotope_library = null;
        saved_temp_coefficient = null;
        saved_temp_factor = null;
        
        radon_model = null;
        
        measure_peak = null;
        // Starts empty, so getPeaks and getPeakNames return null until addPeak is called.
        peak_library = new ArrayList<Peak>();
    }
    
    /**
     * Coefficients are reported by position, not by meaning: for two-point calibration position 1
     * is the intercept, for three-point it is the squared term a, and uncalibrated gives 0.
     * show_calibration is not consulted, so the stored values are reported even while calibration
     * display is off.
     */
    public double getCoefficient1()
    {
        if (calibartion_state == TWO_POINT_CALIBRATION)
        {
            return intercept;
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION)
        {
            return a;
        }
        return 0;
    }
    
    /**
     * Position 2 is the slope for two-point, the linear term b for three-point, and 0 otherwise.
     */
    public double getCoefficient2()
    {
        if (calibartion_state == TWO_POINT_CALIBRATION)
        {
            return slope;
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION)
        {
            return b;
        }
        return 0;
    }
    
    /**
     * Only the quadratic fit has a third coefficient, the constant c; two-point and uncalibrated
     * both give 0.
     */
    public double getCoefficient3()
    {
        if (calibartion_state == THREE_POINT_CALIBRATION)
        {
            return c;
        }
        return 0;
    }
    
    /**
     * Returns the live array, so a caller writing into it changes the slot flags directly.
     */
    public boolean[] getActiveROIs()
    {
        return active_roi;
    }
    
    /**
     * Frees all sixteen slots but leaves the colors and the last erased ROI as they are.
     */
    public void clearAllROIs()
    {
    	for(int i = 0; i < active_roi.length; i++)
        {
            active_roi[i] = false;
        }
    }
 
    /**
     * Claims the lowest free slot and returns its 1-based ROI number; the i++ turns the index into
     * that number. With slots 0 and 1 taken, slot 2 is marked and 3 is returned. When all sixteen
     * are taken nothing changes and -1 comes back, so callers must check for it.
     */
    public int getNextROINumber()
    {
        for (int i = 0; i < active_roi.length; i++)
        {
            if (active_roi[i] == false)
            {
                active_roi[i] = true;
                i++;
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Marks a specific 1-based ROI number as used; the caller must pass 1 to 16, since the value
     * is used as an index after subtracting one.
     */
    public void claimROI(int i)
    {
        i = i - 1;
        active_roi[i] = true;
    }
    
    /**
     * Out-of-range ROI numbers yield null rather than an exception, so callers must check the
     * result.
     */
    public Color getROIColor(int roi)
    {
        if ((roi - 1) < roi_colors.length && (roi - 1) >= 0)
        {
            return roi_colors[roi - 1];
        }
        return null;
    }
    
    /**
     * An out-of-range number changes no color, but a repaint is still requested, which needs
     * spectrum_mvc.gui and its mca_panel to exist.
     */
    public void setROIColor(int roi, Color c)
    {
        if ((roi - 1) < roi_colors.length && (roi - 1) >= 0)
        {
            roi_colors[roi - 1] = c;
        }
        spectrum_mvc.gui.mca_panel.requestRepaint();
    }
    
    /**
     * Numbers outside 1 to 16 are ignored here, unlike claimROI.
     */
    public void setROIFalse(int i)
    {
        i--;
        if(i >= 0 && i < active_roi.length)
            active_roi[i] = false;
    }
    
    /**
     * The containing model's spectrum interleaves two longs per channel and the odd entry holds
     * the ROI number, so channel 5 reads index 11. A null spectrum gives 0, and any exception,
     * such as an index past the end, also gives 0, so 0 is returned both for an unusable channel
     * and for a stored 0.
     */
    public int getROIOfChannel(int raw_spectrum_data_channel)
    {
        int roi = 0;
        long[] channel_data = spectrum_mvc.model.getSpectrum();
        try{
            if(channel_data != null)
                roi = (int)channel_data[raw_spectrum_data_channel*2 + 1];
            
            return roi;
        }catch(Exception e)
        {
            return 0;
        }
    }
    
    /**
     * The parameter b shadows the quadratic coefficient field b; only show_roi is written.
     */
    public void toggleROIView(boolean b)
    {
        show_roi = b;
    }
    
    public boolean isShowingROIs()
    {
        return show_roi;
    }
    
    public void setLastROICommand(int command)
    {
        last_roi_command = command;
    }
    
    /**
     * Packs the erased range into a Point with start in x and end in y; getLastErasedROI hands
     * back that same object.
     */
    public void setLastErasedROI(int start, int end)
    {
        last_erased_roi = new Point(start, end);
    }
    
    /**
     * After this getLastErasedROI returns null, so any restore must check it first.
     */
    public void clearLastErasedROI()
    {
        last_erased_roi = null;
    }
    
    public Point getLastErasedROI()
    {
        return last_erased_roi;
    }
    
    public void setRadonModel(RadonModel r)
    {
        radon_model = r;
    }
    
    public RadonModel getRadonModel()
    {
        return radon_model;
    }
    
    /**
     * The state is stored first so that the peak re-check inside toggleShowCalibration sees the
     * new state. Any nonzero code, including codes other than 2 and 3, turns calibration display
     * on, and the conversions then fall through to raw channels for unknown codes.
     */
    public void setCalibrationState(int i)
    {
        calibartion_state = i;
        if (i == NOT_CALIBRATE)
        {
            toggleShowCalibration(false);
        }
        else
        {
            toggleShowCalibration(true);
        }
    }
    
    public int getCalibrationState()
    {
        return calibartion_state;
    }
    
    /**
     * Example: m 0.5 and b 10 map channel 100 to 60 once show_calibration is on. Unlike
     * setCalibrationState, this neither toggles the display nor re-checks the selected peak.
     */
    public void set2PointCalibration(double m, double b)
    {
        slope = m;
        intercept = b;
        calibartion_state = TWO_POINT_CALIBRATION;
    }
    
    /**
     * As with the linear setter, show_calibration is left unchanged.
     */
    public void set3PointCalibration(double coeff_a, double coeff_b, double coeff_c)
    {
        a = coeff_a;
        b = coeff_b;
        c = coeff_c;
        calibartion_state = THREE_POINT_CALIBRATION;
    }
    
    /**
     * Accepts a fractional channel. With a 0.001, b 0.5 and c 2 under a shown three-point
     * calibration, channel 100 gives 10 + 50 + 2 = 62; with calibration hidden or absent the
     * channel comes back unchanged.
     */
    public double getPerciseChannelValue(double channel)
    {
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
        {
            return (slope * channel) + intercept;
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
        {
            return (a * (channel * channel)) + (b * channel) + c;
        }
        return channel;
    }
    
    /**
     * Converts both ends of the pair separately and subtracts y from x. For a linear fit this
     * reduces to slope * (x - y), so slope 0.5 with x 110 and y 100 gives 5. For a quadratic fit
     * the width depends on where the pair sits. A pair with x below y gives a negative width.
     */
    public double getPerciseFWHMValue(Point2D.Double fwhm)
    {
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
        {
            double x = (slope * fwhm.x) + intercept;
            double y = (slope * fwhm.y) + intercept;
            
            return (x -y);
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
        {
            double x = (a * (fwhm.x * fwhm.x)) + (b * fwhm.x) + c;
            double y = (a * (fwhm.y * fwhm.y)) + (b * fwhm.y) + c;
            
            return (x -y);
        }
        return fwhm.x - fwhm.y;
    }
    
    /**
     * Integer form of the same mapping. channel * channel is computed in int before the cast,
     * which stays exact for channels up to 46340, well past the largest gain of 8192 handled in
     * this class.
     */
    public double channelToEnergy(int channel)
    {
        double ret_channel;
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
            ret_channel = (slope * (double)channel) + intercept;
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
            ret_channel = (a * (double)(channel * channel)) + (b * (double)channel) + c;
        else 
            ret_channel = (double)channel;
        
        return ret_channel;
    }
    
    /**
     * First rescales the discriminator reading to a channel at the current gain by gain / 1024: at
     * gain 256 a value of 400 becomes 100, and at 4096 it becomes 1600. Division truncates, so at
     * 256 the values 400 to 403 all give 100. A gain outside the six listed leaves the value
     * unscaled. The result then goes through the same formulas as channelToEnergy.
     */
    public double discriminatorToEnergy(int channel)
    {
        int cvgn = spectrum_mvc.actions.getConversionGain();
        if(cvgn == 256)
            channel = channel/4;
        else if (cvgn == 512)
            channel = channel/2;
        else if (cvgn == 1024)
            channel = channel * 1;
        else if (cvgn == 2048)
            channel = channel * 2;
        else if (cvgn == 4096)
            channel = channel * 4;
        else if (cvgn == 8192)
            channel = channel * 8;
        
        double ret_channel;
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
        {
            ret_channel = ((slope * (double)channel) + intercept);
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
        {
            ret_channel = (a * (double)(channel * channel)) + (b * (double)channel) + c;
        }
        else
        {
            ret_channel = (double)channel;
        }
        
        return ret_channel;
    }
    
    /*  Converts a discriminator value to a channel value.  For all 
     *  conversion gains large than 1024, being able to determine the
     *  right minimum channel for an upper discriminator value is
     *  ambigous, but this method will favor a very slightly lower 
     *  value.
     */ 
    public int discriminatorToChannel(int disc_value)
    {   
        // temp works out to disc_value * gain / 1024 / discriminator_mod; at gain 1024 a value of
        // 500 gives 500 / 0.9765625 = 512. Above 1024 the remainder modulo gain / 1024, an int
        // division giving 2, 4 or 8 for the larger gains, is subtracted, so gain 2048 with value
        // 501 gives 1026.048 minus 0.048, which is 1026. Each step is printed to standard output.
        int cvgn = spectrum_mvc.actions.getConversionGain();
        double discriminator_mod = .9765625;
        double temp = disc_value * cvgn;
        System.out.println(disc_value + " * " + cvgn + " = " + temp);
        
        temp = temp / 1024.0;
        System.out.println("/ 1024.0 = " + temp);
        temp = temp / discriminator_mod;
        System.out.println("/ " + discriminator_mod + " = " + temp + "\n");
        if(cvgn > 1024)
        {
            double adjust = temp % (cvgn / 1024);
            System.out.println("Adjust = " + adjust);
            temp = temp - adjust;
            System.out.println("temp adjusted = " + temp);
        }
        return (int)temp;
    }
    
    /**
     * Reverse of discriminatorToChannel, rounded up: channel 512 at gain 1024 gives 500, and 512
     * at gain 2048 gives 250, the values the forward conversion maps to 512. The double constant
     * is multiplied first, so the product is computed in floating point.
     */
    public int channelToDiscriminator(int channel)
    {
        int cvgn = spectrum_mvc.actions.getConversionGain();
        double discriminator_mod = .9765625;
        return (int)Math.ceil(discriminator_mod * channel * 1024 / cvgn);
    }
    
    /**
     * Evaluates the calibration at a channel equal to the gain, so at gain 1024 the top of the
     * range is the energy of channel 1024. An unlisted gain leaves max_value at 0, giving the
     * calibration's value at channel 0, or 0 when uncalibrated; otherwise uncalibrated returns the
     * gain itself.
     */
    public double getMaxEnergy()
    {
        int max_value = 0;
        int cvgn = spectrum_mvc.actions.getConversionGain();
        if(cvgn == 256)
            max_value = 256;
        else if (cvgn == 512)
            max_value = 512;
        else if (cvgn == 1024)
            max_value = 1024;
        else if (cvgn == 2048)
            max_value = 2048;
        else if (cvgn == 4096)
            max_value = 4096;
        else if (cvgn == 8192)
            max_value = 8192;
        
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
        {
            return ((slope * (double)max_value) + intercept);
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
        {
            return (a * (double)(max_value * max_value)) + (b * (double)max_value) + c;
        }
        return (double)max_value;
    }
    
    /**
     * Linear: (energy - intercept) / slope rounded up, so with slope 0.5 and intercept 10 an
     * energy of 100 gives channel 180, and 100.1 gives 181 because 180.2 rounds up. Quadratic:
     * channels are scanned from 0 upward and the first whose energy reaches the target is
     * returned, which assumes energy rises with channel. Uncalibrated, the fraction is dropped.
     */
    public int energyToChannel(double energy)
    {
        if(calibartion_state == TWO_POINT_CALIBRATION && show_calibration)
        {
            System.out.println("Raw 2 channel for " + energy + ": " +
                    ((energy - intercept) / slope));
            return (int)Math.ceil(((energy - intercept) / slope));
        }
        else if (calibartion_state == THREE_POINT_CALIBRATION && show_calibration)
        {
            int cv = spectrum_mvc.actions.getConversionGain();
            for(int i = 0; i < cv; i++)
            {
                if(energy <= channelToEnergy(i))
                {
                    if(i == 0)
                    {
                        return 0;
                    }
                    return i;
                }
            }
            // No channel reached the energy, so the top channel of the current gain is returned; a
            // gain of 0 or less skips the loop and returns gain - 1.
            return cv - 1; 
        }
        else
        {
            return (int)energy;
        }
    }
    
    /**
     * After switching, the selected measurement peak is re-checked against the energy range now in
     * effect. A null peak fails that check, so clearIsotopeCountPeak runs on every call while no
     * peak is selected; an out-of-range peak also raises a warning dialog before the clear, which
     * only takes effect once the gui menu exists.
     */
    public void toggleShowCalibration(boolean b)
    {
        show_calibration = b;
        if(!validateIsotopePeak(measure_peak))
            clearIsotopeCountPeak();
    }
    
    public boolean isShowingCalibration()
    {
        return show_calibration;
    }
    
    public void toggleShowPeaks(boolean b)
    {
        show_peaks = b;
    }
    
    public boolean isShowingPeaks()
    {
        return show_peaks;
    }
    
    /**
     * Calibrated units come from the containing model, falling back to "Channels" when it supplies
     * none; with calibration hidden the answer is the singular "Channel".
     */
    public String getCalibrationUnits()
    {
        if (isShowingCalibration())
        {
            String s = spectrum_mvc.model.getCalibrationUnitType();
            if(s == null)
                s = "Channels";
            return s;
        }
        return "Channel";
    }
    
    /**
     * Only records the points a calibration was built from; the coefficients are set separately
     * through set2PointCalibration or set3PointCalibration, and nothing here derives them from
     * these values.
     */
    public void setChannelAndEnergyValues(int c1, int c2, int c3, double e1, double e2, double e3)
    {
        calibration_channel_1 =  c1;
        calibration_channel_2 =  c2;
        calibration_channel_3 =  c3;
        calibration_energy_1 =  e1;
        calibration_energy_2 =  e2;
        calibration_energy_3 =  e3;
    }
    
    /**
     * Restores the constructor's palette without requesting a repaint, unlike setROIColor, so the
     * caller must trigger one for the change to show.
     */
    public void restoreFactoryROIColors()
    {
        roi_colors[0] = new Color(0, 255, 255);
        roi_colors[1] = new Color(0, 255, 0);
        roi_colors[2] = new Color(255, 0, 0);
        roi_colors[3] = new Color(255, 255, 0);
        roi_colors[4] = new Color(255, 128, 0);
        roi_colors[5] = new Color(255, 0, 255);
        roi_colors[6] = new Color(0, 128, 0);
        roi_colors[7] = new Color(128, 0, 128);
        roi_colors[8] = new Color(128, 0, 0);
        roi_colors[9] = new Color(0, 128, 128);
        roi_colors[10] = new Color(255, 128, 128);
        roi_colors[11] = new Color(192, 192, 192);
        roi_colors[12] = new Color(128, 128, 128);
        roi_colors[13] = new Color(100, 100, 100);
        roi_colors[14] = new Color(0, 0, 0);
        roi_colors[15] = new Color(255, 255, 255);
    }
    
    public String getStartTime()
    {
        return start_time;
    }
    
    public void setStartTime(String s)
    {
        start_time = s;
    }
    
    /**
     * The seconds, milliseconds and microseconds views treat dwell_time as hundredths of a second,
     * so 250 gives 2.5 s, 2500 ms and 2,500,000 us.
     */
    public double getDwellTimeInSec()
    {
        return (double)dwell_time/100.0;
    }
    
    /**
     * Multiplies the hundredths by 10 in int arithmetic before the result widens to double.
     */
    public double getDwellTimeInMS()
    {
        return dwell_time *10;
    }
    
    public double getDwellTimeInUSec()
    {
        return dwell_time * 10000.0;
    }
    
    public void setDwellTime(int i)
    {
        dwell_time = i;
    }
    
    public boolean isShowingROIPopups()
    {
        return showing_ROI_popups;
    }
    
    /**
     * Takes a Boolean that is unboxed on assignment, so passing null throws a
     * NullPointerException.
     */
    public void setShowROIPopups(Boolean b)
    {
        showing_ROI_popups = b;
    }
    
    public Color getBackgroundColor()
    {
        return background_color;
    }
    
    public Color getAxisColor()
    {
        return axis_color;
    }
    
    public Color getSpectrumColor()
    {
        return spectrum_color;
    }
    
    /**
     * Each display color setter stores the color first and then asks the MCA panel to repaint, so
     * spectrum_mvc.gui must be set up before use.
     */
    public void setBackgroundColor(Color c)
    {
        background_color = c;
        spectrum_mvc.gui.mca_panel.requestRepaint();
    }
    
    public void setAxisColor(Color c)
    {
        axis_color = c;
        spectrum_mvc.gui.mca_panel.requestRepaint();
    }
    
    public void setSpectrumColor(Color c)
    {
        spectrum_color = c;
        spectrum_mvc.gui.mca_panel.requestRepaint();
    }
    
    public void setSavedAcquisitionMode(Integer i)
    {
        saved_acquisition_mode = i;
    }
    
    /**
     * Setters taking int box the value; the matching getters return Integer and stay null for any
     * value never set.
     */
    public void setSavedHighVoltage(int i)
    {
        saved_high_voltage = i;
    }
    
    public void setSavedConversionGain(int i)
    {
        saved_conversion_gain = i;
    }
    
    public void setSavedCoarseGain(int i)
    {
        saved_coarse_gain = i;
    }
    
    public void setSavedFineGain(int i)
    {
        saved_fine_gain = i;
    }
    
    public void setSavedUpperLevelDiscriminator(int i)
    {
        saved_upper_discriminator = i;
    }
    
    public void setSavedLowerLevelDiscriminator(int i)
    {
        saved_lower_discriminator = i;
    }
    
    public void setSavedStartTime(String s)
    {
        saved_start_time = s;
    }
    
    public void setSavedEndTime(String s)
    {
        saved_end_time = s;
    }
    
    public void setSavedPresetRealTime(int i)
    {
        saved_preset_real_time = i;
    }
    
    public void setSavedPresetLiveTime(int i)
    {
        saved_preset_live_time = i;
    }
    
    public void setSavedPresetIntegralCounts(int i)
    {
        saved_preset_integral_counts = i;
    }
    
    public void setSavedIntegralROI(int i)
    {
        saved_integral_roi = i;
    }
    
    public void setSavedDwellTime(Integer i)
    {
        saved_dwell_time = i;
    }
    
    public void setSavedPresetPasses(int i)
    {
        saved_preset_passes = i;
    }
    
    public void setSavedElapsedPasses(int i)
    {
        saved_elapsed_passes = i;
    }
    
    public void setCurrentIsotopeLibrary(String s)
    {
        current_isotope_library = s;
    }
    
    public void setSavedTemperatureCoefficient(Double d)
    {
        saved_temp_coefficient = d;
    }
    
    public void setSavedTemperatureFactor(Double d)
    {
        saved_temp_factor = d;
    }
    
    public String getCurrentIsotopeLibrary()
    {
        return current_isotope_library;
    }
    
    /**
     * The default is supplied on read only; the field stays null, so a later set still wins and
     * setting null brings the default back.
     */
    public Double getSavedTemperatureCoefficient()
    {
        if(saved_temp_coefficient == null)
        {
            return .01;
        }
        return saved_temp_coefficient;
    }
    
    public Double getSavedTemperatureFactor()
    {
        if(saved_temp_factor == null)
        {
            return .1;
        }
        return saved_temp_factor;
    }
    
    /**
     * A null argument stores 80 instead, so after any call getSavedROIAmp does not return null,
     * though before the first call it still does.
     */
    public void setSavedROIAmp(Integer i)
    {
        if(i != null)
            saved_roi_amp = i;
        else
            saved_roi_amp = 80;
    }
    
    public void setSavedROIWidth(Integer i)
    {
        if(i != null)
            saved_roi_width = i;
        else 
            saved_roi_width = 80;
    }
    
    /**
     * Null becomes 0 here rather than being stored.
     */
    public void setSavedPeakTimeShaping(Integer i)
    {
        if(i != null)
            peak_time_shaping = i;
        else 
            peak_time_shaping = 0;
    }
    
    /**
     * Null falls back to ActionControl.POSITIVE_POLARITY, as it also does in the voltage polarity
     * setter below.
     */
    public void setSavedInputPolarity(Integer i)
    {
        if(i != null)
            saved_input_ploarity = i;
        else 
            saved_input_ploarity = ActionControl.POSITIVE_POLARITY;
    }
    
    public void setSavedVoltagePolarity(Integer i)
    {
        if(i != null)
            saved_voltage_polarity = i;
        else 
            saved_voltage_polarity = ActionControl.POSITIVE_POLARITY;
    }
    
    /**
     * Both parts are stored together because getSavedElapsedRealTime unboxes and combines them.
     */
    public void setSavedElapsedRealTime(int seconds, int hundreths)
    {
        saved_elapsed_real_time_seconds = seconds;
        saved_elapsed_real_time_hundreths = hundreths;
    }
  
    public void setSavedElapsedLiveTime(int seconds, int hundreths)
    {
        saved_elapsed_live_time_seconds = seconds;
        saved_elapsed_live_time_hundreths = hundreths;
    }
    
    /**
     * An unset acquisition mode reads as 0, unlike most of the other recall getters, which return
     * null.
     */
    public Integer getSavedAcquisitionMode()
    {
        if(saved_acquisition_mode == null)
            return 0;
        return saved_acquisition_mode;
    }
    
    public Integer getSavedHighVoltage()
    {
        return saved_high_voltage;
    }
    
    public Integer getSavedConversionGain()
    {
        return saved_conversion_gain;
    }
    
    public Integer getSavedCoarseGain()
    {
        return saved_coarse_gain;
    }
    
    public Integer getSavedFineGain()
    {
        return saved_fine_gain;
    }
    
    public Integer getSavedUpperLevelDiscriminator()
    {
        return saved_upper_discriminator;
    }
    
    public Integer getSavedLowerLevelDiscriminator()
    {
        return saved_lower_discriminator;
    }
    
    public String getSavedStartTime()
    {
        return saved_start_time;
    }
    
    public String getSavedEndTime()
    {
        return saved_end_time;
    }
    
    public Integer getSavedPresetRealTime()
    {
        return saved_preset_real_time;
    }
    
    public Integer getSavedPresetLiveTime()
    {
        return saved_preset_live_time;
    }
    
    public Integer getSavedPresetIntegralCounts()
    {
        return saved_preset_integral_counts;
    }
    
    public Integer getSavedIntegralROI()
    {
        return saved_integral_roi;
    }
    
    public Integer getSavedDwellTime()
    {
        return saved_dwell_time;
    }
    
    public Integer getSavedPresetPasses()
    {
        return saved_preset_passes;
    }
    
    public Integer getSavedElapsedPasses()
    {
        return saved_elapsed_passes;
    }
    
    public Integer getSavedVoltagePolarity()
    {
        return saved_voltage_polarity;
    }
    
    public Integer getSavedInputPolarity()
    {
        return saved_input_ploarity;
    }
    
    public Integer getSavedPeakTimeShaping()
    {
        return peak_time_shaping;
    }
    
    public Integer getSavedROIWidth()
    {
        return saved_roi_width;
    }
    
    public Integer getSavedROIAmp()
    {
        return saved_roi_amp;
    }
    
    /**
     * Seconds plus hundredths / 100, so 4 s and 5 hundredths give 4.05. Both parts must have been
     * set through setSavedElapsedRealTime first.
     */
    public Double getSavedElapsedRealTime()
    {
        return new Double(saved_elapsed_real_time_seconds + saved_elapsed_real_time_hundreths / 100.0);
    }
    
    /**
     * Same seconds-plus-hundredths sum as the real-time getter, so 12 and 50 give 12.5; if
     * setSavedElapsedLiveTime was never called, unboxing the null fields throws a
     * NullPointerException. The raw parts are printed first.
     */
    public Double getSavedElapsedLiveTime()
    {
        System.out.println("Get Saved Elapsed Live Time: " + saved_elapsed_live_time_seconds + " " + saved_elapsed_live_time_hundreths);
        return new Double(saved_elapsed_live_time_seconds + saved_elapsed_live_time_hundreths / 100.0);
    }
    
    /**
     * Sets the measurement peak directly, without the library lookup or the range check that
     * setPeak(String) performs.
     */
    public void setPeak(Peak p)
    {
        measure_peak = p;
    }
    
    /**
     * Delegates the name comparison to Peak.isNameMatched; false when no peak is selected.
     */
    public boolean peakMatch(String human_readable_value)
    {
        if(measure_peak != null)
            if(measure_peak.isNameMatched(human_readable_value))
                return true;
        return false;
    }
    
    /**
     * measure_peak is nulled only when both the gui and its menu exist, so before the gui is built
     * this call leaves the selected peak in place.
     */
    public void clearIsotopeCountPeak()
    {
        if (spectrum_mvc.gui != null)
            if(spectrum_mvc.gui.menu != null)
            {
                spectrum_mvc.gui.menu.clearPeakGroup();
                measure_peak = null;
            }
    }
    
    /**
     * The low bound is the energy of channel 0 and the high bound is getMaxEnergy, both under the
     * calibration currently in effect. The start energy is checked before the end, so at most one
     * warning dialog appears, and a peak failing both reports only the low end. Null fails without
     * any dialog.
     */
    public boolean validateIsotopePeak(Peak p)
    {
        if(p == null)
            return false;
        double low_energy = spectrum_mvc.spectrum_model.channelToEnergy(0);
        System.out.println("Energy Range: " + low_energy + " - " + getMaxEnergy());
        System.out.println("Peak Range: " + p.getStartEnergy() + " - " + p.getEndEnergy());
        if(low_energy > p.getStartEnergy())
        {
            spectrum_mvc.dialogs.warningDialog(
                    "The peak's minimum energy is not in the calibrated spectrum's range.\n" +
                    "Because the spectrum is calibrated, the range required\n" +
                    "to measure " + p.symbol + "-" + p.mass + " is not available.  This\n" +
                    "can be resolved by turning off or recalibrating the spectrum.\n\n" +
                    "Calibrated Minimum Energy = " + spectrum_mvc.actions.trimDouble(low_energy, 2) + "\n" +
                    "Required Energy for Peak = " + spectrum_mvc.actions.trimDouble(p.getStartEnergy(), 2), "Error");
            return false;
        }
        else if(p.getEndEnergy() > getMaxEnergy())
        {
            spectrum_mvc.dialogs.warningDialog(
                    "The peak's maximum energy value is not in the calibrated spectrum's \n" +
                    "range.  Because the spectrum is calibrated, the range required\n" +
                    "to measure " + p.symbol + "-" + p.mass + " is not available.  This can be resolved by\n" +
                    "turning off or recalibrating the spectrum.\n\n" +
                    "Calibrated Maximum Energy for Spectrum = " + 
                    spectrum_mvc.actions.trimDouble(getMaxEnergy(), 2) + "\n" +
                    "Required Energy for Peak Measurement = " + 
                    spectrum_mvc.actions.trimDouble(p.getEndEnergy(), 2), "Error");
            return false;
        }
        return true;
    }
    
    /**
     * Uses Peak.isNameMatched, so uniqueness follows that rule rather than the exact string
     * equality used by getPeakByName.
     */
    public boolean isPeakNameUnique(String name)
    {
        Iterator it = peak_library.iterator();
        while(it.hasNext())
        {
            Peak p = (Peak)it.next();
            if(p.isNameMatched(name))
                return false;
        }
        return true;
    }
    
    /**
     * Selects the first library peak whose name matches. While calibration is shown, that peak
     * must also fit the energy range; if it fails, the selection is cleared and false returned.
     * With no match the current selection is left as it was and false is also returned, so false
     * alone does not tell whether the selection changed.
     */
    public boolean setPeak(String human_readable_value)
    {
        Iterator it = peak_library.iterator();
        while(it.hasNext())
        {
            Peak p = (Peak)it.next();
            if(p.isNameMatched(human_readable_value))
            {
                if(spectrum_mvc.spectrum_model.isShowingCalibration())
                {
                    if(!validateIsotopePeak(p))
                    {
                        measure_peak = null;
                        return false;
                    }
                }
                measure_peak = p;
                return true;
            }
        }
        return false;
    }
    
    public void clearPeak()
    {
        measure_peak = null;
    }
    
    public Peak getPeak()
    {
        return measure_peak;
    }
    
    public void addPeak(Peak p)
    {
        peak_library.add(p);
    }
    
    /**
     * ArrayList.remove drops the first element equal to p and reports whether one was found; the
     * remaining names are then printed. The selected measurement peak is not touched, so a removed
     * peak can stay selected.
     */
    public boolean removePeak(Peak p)
    {
        boolean b = peak_library.remove(p);
        String[] peaks = getPeakNames();
        if(peaks != null)
        {
            for(String s : peaks)
            {
                System.out.println(s);
            }
        }
        return b;
    }
    
    /**
     * An empty library gives null, not an empty array; otherwise the array follows library order.
     */
    public Peak[] getPeaks()
    {
        if(peak_library.size() == 0)
            return null;
        Peak[] return_peaks = new Peak[peak_library.size()];
        return peak_library.toArray(return_peaks);
    }
    
    /**
     * Same null-on-empty rule as getPeaks; names are in library order, so index i here matches
     * index i there.
     */
    public String[] getPeakNames()
    {
        if(peak_library.size() == 0)
            return null;
        String[] return_strings = new String[peak_library.size()];
        
        Iterator it = peak_library.iterator();
        int i = 0;
        while(it.hasNext())
        {
            Peak p = (Peak)it.next();
            return_strings[i] = p.getHumanName();
            i++;
        }
        return return_strings;
    }
    
    /**
     * The result always holds at least one entry: the placeholder sits at index 0 and library
     * names follow shifted by one, so a chosen index k refers to library peak k - 1.
     */
    public String[] getPeakNamesWithNoSelectionOption()
    {
        String[] peaks = getPeakNames();
        String[] return_value;
        if(peaks != null)
        {
            return_value = new String[peaks.length + 1];
            
            return_value[0] = "No Isotope Seleted";
            for(int i = 0; i < peaks.length; i++)
            {
                return_value[i+1] = peaks[i];
            }
        }
        else
        {
            return_value = new String[1];
            return_value[0] = "No Isotope Seleted";
        }
        return return_value;
    }
    
    /**
     * Returns the first peak whose human name equals the argument; an empty library returns null,
     * and a null argument throws on the first comparison when the library is not empty.
     */
    public Peak getPeakByName(String desired_peak_name)
    {
        Peak p = null;
        Iterator it = peak_library.iterator();
            while(it.hasNext())
            {
                p = (Peak)it.next();
                // Compared literally, so names with characters such as '(' or '+' match too.
                if(desired_peak_name.equals(p.getHumanName()))
                {
                    return p;
                }
            }
        return null;
    }
    
    /**
     * These accessors store and return the peak finder values without range checks; the defaults
     * come from the field initializers.
     */
    public int getPeakSmoothingWindow()
    {
        return peak_finder_smoothing_window;
    }
    
    public void setPeakSmoothingWindow(int size)
    {
        peak_finder_smoothing_window = size;
    }
    
    public int getPeakMinCounts()
    {
        return peak_finder_minimum_counts;
    }
    
    public void setPeakMinCounts(int min)
    {
        peak_finder_minimum_counts = min;
    }
    
    public int getPeakSkipBack()
    {
        return peak_finder_skip_back;
    }
    
    public void setPeakSkipBack(int i)
    {
        peak_finder_skip_back = i;
    }
    
    public double getPeakFall()
    {
        return peak_finder_peak_fall;
    }
    
    public void setPeakFall(double d)
    {
        peak_finder_peak_fall = d;
    }
    
    public double getPeakRise()
    {
        return peak_finder_peak_rise;
    }
    
    public void setPeakRise(double d)
    {
        peak_finder_peak_rise = d;
    }
}
