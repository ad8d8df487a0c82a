package galnevia;

/*
 * A Peak holds the attributes of one energy peak of an isotope,
 * along with the channels of the accepted peak and the counting
 * range used for spectrum measurements.
 */

public class Peak {
    String isotope_name, symbol, mass;                // Parent isotope attributes
    String human_name;                                // Concat name "I-M:  Peak E", pre-calculated
    double abundance, efficiency, energy;             // Peak attributes
    int accepted_peak;                                // Found peak identified by this channel
    double start_channel, end_channel;                // Channels or energy offset from accepted peak
    int count_start, count_end;                       // Counting channel for grabbing count stream

    public Peak(String name, String iso_sym, String iso_mass, double abund, 
            double eff, double eng, double before, double after) {
        isotope_name = name;
        symbol = iso_sym;
        mass = iso_mass;
        abundance = abund;
        efficiency = eff;
        energy = eng;
        start_channel = before;
        end_channel = after;
        // -1 in accepted_peak, count_start and count_end means no peak has been accepted;
        // clearAcceptedPeak restores exactly this state.
        accepted_peak = -1;
        count_start = -1;
        count_end = -1;

        // Create us a human name like: "Cs-137:  Peak 661.291"
        human_name = new String(isotope_name + "-" + mass + ":  Peak " + energy);
    }

    public void setAcceptedPeak(int p, int start, int end) {
        System.out.println("Peak::setAcceptedPeak - peak = " + p + "\n\tstart = " + start + "\n\tend = " + end);
        accepted_peak = p;
        count_start = start;
        count_end = end;
    }

    public void clearAcceptedPeak() {
        accepted_peak = -1;
        count_start = -1;
        count_end = -1;
    }

    /**
     * Rebuilt from the current fields each call; isNameMatched reads the stored copy instead.
     */
    public String getHumanName() {
        human_name = new String(isotope_name + "-" + mass + ":  Peak " + energy);
        return human_name;
    }

    /**
     * Same format as the constructor, so results compare equal to getHumanName.
     */
    public static String constructHumanName(String isotope_name, String mass, Double energy) {
        return new String(isotope_name + "-" + mass + ":  Peak " + energy);
    }

    /**
     * check_name must equal the stored name literally, brackets and plus signs included.
     */
    public boolean isNameMatched(String check_name) {
        return human_name.equals(check_name);
    }

    /**
     * start_channel and end_channel are offsets from the peak energy: energy 661.291 with 10
     * before and 15 after spans 651.291 to 676.291.
     */
    public double getStartEnergy() {
        return energy - start_channel;
    }

    public double getEndEnergy() {
        return end_channel + energy;
    }

    public String getName() {
        return isotope_name;
    }
}
