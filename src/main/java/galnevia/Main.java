package galnevia;

/**
 * Start of the program: the switches that the windows read, the window counters, and main,
 * which opens the first instrument window.
 */
public class Main {
	/** Developer paths on a C: drive; off for every user. */
	static boolean dev_mode = false;
	static boolean allow_UCS30 = true;
	static boolean allow_UCS20 = true;
	static boolean allow_PCI = true;
	static boolean allow_minimca = true;
	static boolean allow_ra100 = true;
	static boolean allow_isotope_measurement = true;
	static boolean allow_temperature_stabilization = true;

	/** Windows open now, and windows opened since the start (each new one is offset by 20 px). */
	static int active_window_count = 0;
	static int total_windows_opened = 0;

	public static void main(String[] args) {
		MultiDeviceMVC md = new MultiDeviceMVC();
		// The first window asks the user to pick a device.
		new SpectrumMVC(true, true, null, md);
	}
}
