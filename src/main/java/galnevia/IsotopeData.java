package galnevia;

import java.util.ArrayList;

/**
 * One isotope of the isotope library: its name, its peaks (energy in keV with the abundance as the
 * user typed it, e.g. "85.1%") and whether its markers are drawn on the spectrum.
 */
public class IsotopeData {
	String name;
	ArrayList<Double> energies = new ArrayList<Double>();
	ArrayList<String> abundances = new ArrayList<String>();
	boolean selected = false;

	public IsotopeData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getNumberOfPeaks() {
		return energies.size();
	}

	public double getEnergyOfPeak(int i) {
		return energies.get(i);
	}

	public String getAbundanceOfPeak(int i) {
		return abundances.get(i);
	}

	/** A null abundance is kept as an empty one. */
	public void addPeak(double energy, String abundance) {
		energies.add(energy);
		abundances.add(abundance == null ? "" : abundance);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}
}
