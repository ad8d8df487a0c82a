/*
 * Calculates the activity of the selected reference isotope in microcuries from the current
 * spectrum, and the detector efficiency from a known activity. calculateActivity takes the model's
 * Peak and looks through the detected spectrum peaks for the first one within 10% of the isotope
 * energy that has enough counts. It then scales the Peak's region widths to that channel, records
 * the accepted region on the Peak and sums the counts over it. calculateEfficiency solves the same
 * formula for efficiency, using the gross counts of a numbered ROI. Both methods read the elapsed
 * live time from the actions object.
 */
package galnevia;

public class IsotopeActivityControl {
    SpectrumMVC spectrum_mvc;
    
    public IsotopeActivityControl(SpectrumMVC mvc) {
        spectrum_mvc = mvc;
        
    }
    
    public double calculateActivity() {
        double activity = 0;
        int peak = -1;
        boolean print = false;
        
        // The method returns 0 when isotope measurement is turned off, when no Peak is selected,
        // or when no spectrum peaks are found.
        if ( ! Main.allow_isotope_measurement ) return(0.0);
        
        Peak activity_peak = spectrum_mvc.spectrum_model.getPeak();
        
        if ( activity_peak == null ) return(0.0);
        
        double live_time = spectrum_mvc.actions.getElapsedLiveTime();
        double abundance = activity_peak.abundance;
        double efficiency = activity_peak.efficiency;
        // start_channel and end_channel are used as widths below and above the isotope energy, not
        // as absolute positions.
        double roi_before = activity_peak.start_channel;
        double roi_after = activity_peak.end_channel;
        double iso_peak = activity_peak.energy;
        
        // This list contains actual data spectrum channels
        long[] spectrum = spectrum_mvc.model.getSpectrum();
        
        // Channels of all peaks found in the spectrum
        Integer[] spectrum_peaks = spectrum_mvc.actions.getAllPeaks(spectrum);
        
        if ( spectrum_peaks == null ) return(0.0);
        
        // Peaks are checked in the order getAllPeaks returns them, and the first candidate wins,
        // even if a later peak is closer in energy.
        for ( int i : spectrum_peaks ) {
            if ( isPeakCandidate(iso_peak,
                    spectrum_mvc.spectrum_model.channelToEnergy(i),
                    spectrum[i*2]) ) {
                peak = i;
                break;
            }
        }
        
        if ( peak != -1 ) {
            if ( print ) {
                System.out.println("Peak = " + peak);
                System.out.println("Iso_Peak = " + iso_peak);
            }
            
            // With calibration shown, the energy and the widths are converted to channels.
            // Example: for 662 ± 20, the channels for 642, 662 and 682 are looked up, and the
            // widths become the distances from the 662 channel.
            if ( spectrum_mvc.spectrum_model.isShowingCalibration() ) {
                if ( print ) {
                    System.out.println("roi_before: " + roi_before);
                    System.out.println("roi_after:  " + roi_after);
                    System.out.println("iso_peak:   " + iso_peak);
                }
                
                int true_value_low = spectrum_mvc.spectrum_model.energyToChannel(iso_peak - roi_before);
                int true_value_high = spectrum_mvc.spectrum_model.energyToChannel(iso_peak + roi_after);
                
                
                iso_peak = spectrum_mvc.spectrum_model.energyToChannel(iso_peak);
                
                // Express the ROI limits in channels around the peak channel
                roi_before = (iso_peak - true_value_low);
                roi_after = (true_value_high - iso_peak);
                
                if ( print ) {
                    System.out.println("Iso_Peak   (Calibrate): " + iso_peak);
                    System.out.println("Roi_Before (Calibrate): " + roi_before);
                    System.out.println("Roi_After  (Calibrate): " + roi_after);
                    
                    System.out.println("Start as Double: " + ((double)peak/iso_peak)*roi_before);
                    System.out.println("End as Double:   " + ((double)peak/iso_peak)*roi_after);
                }
            }
            
            
            
            // The widths are scaled by the ratio of the found peak channel to the expected
            // channel. Example: peak 330, expected 300, width 20 gives 330/300*20 = 22, so the
            // region is 308 to 352.
            int start = (int)Math.round(((double)peak/iso_peak)*roi_before);
            int end = (int)Math.round(((double)peak/iso_peak)*roi_after);
            
            activity_peak.setAcceptedPeak(peak,peak-start,peak+end);
            
            if ( print ) {
                System.out.println("Start " + start);
                System.out.println("End   " + end);
            }
            
            System.out.flush();
            
            // The counts are summed over the same limits that were just stored on the Peak as the
            // accepted region.
            long gross_counts = spectrum_mvc.actions.getCountsOverRegion(peak-start,peak+end,spectrum);
            
            if ( print ) {
                System.out.println("Gross " + gross_counts);
                System.out.println("Live  " + live_time);
            }
            
            // A = N/(ε*I*3.7e+4*LT)
            // N is gross counts, ε is the detector efficiency (normalized to one),
            // I is the emission fraction (% abundance normalized to one),
            // 3.7e+4 is the conversion factor from µCi to disintegrations/sec
            // LT is live time
            activity = (gross_counts) / (efficiency*abundance*37000*live_time);
            
            if ( print ) {
                System.out.println(activity + " µCi");
            }
        } else {
            // With no match, the Peak's accepted region is cleared and the method returns 0.
            activity_peak.clearAcceptedPeak();
        }
        
        return(activity);
    }
    
    public double calculateEfficiency(double abundance, double known_activity, int roi) {
        double efficiency = 0;
        
        ROIData roi_data = spectrum_mvc.actions.getROIData(roi);
        
        long gross_counts = roi_data.gross;
        double live_time = spectrum_mvc.actions.getElapsedLiveTime();
        
        // This is the activity formula rearranged for efficiency. Example: 37000 counts, 1 µCi,
        // abundance 0.5 and 100 s live time give 37000/(1*0.5*37000*100) = 0.02.
        efficiency = gross_counts/(known_activity*abundance*37000*live_time);
        
        
        return(efficiency);
    }
    
    
    protected Boolean isPeakCandidate(double iso_peak, double spectrum_peak, long counts) {
        // Example: for an isotope at 662, a peak qualifies between 595.8 and 728.2 inclusive, and
        // only if it has at least 10 counts.
        double low_range = iso_peak*0.9;
        double high_range = iso_peak*1.1;
        long minimum_counts = 10;
        
        
        if ( spectrum_peak >= low_range && spectrum_peak <= high_range && counts >= minimum_counts ) {
            return(true);
        }
        
        return(false);
    }
        
}
