// STAND-IN: this file is not the real instrument driver. It simulates the USB/PCI driver of the
// MCA instruments for development and tests: the units that "exist" are the lines of a settings
// file, and each one is a simulated instrument (McaUnit).
package mcadriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One driver handle per comm object. The units come from the file named by the system property
 * galnevia.instruments (default instruments.txt in the working directory), one unit a line:
 * "<FAMILY> <serial> [key=value ...]". The file is read again on every listing, and at most every
 * 200 ms while a unit is open, so a unit can be unplugged (line removed) and plugged back. A unit
 * keeps its state per family and serial for the life of the JVM.
 */
public class McaDriver {

	static final Map<String, McaUnit> units = new HashMap<>();
	static List<String[]> lines = new ArrayList<>();
	static long last_read = 0;

	final String[] families;
	McaUnit open_unit;

	public McaDriver(String... families) {
		this.families = families;
	}

	/** Rereads the settings file (always when force, else at most every 200 ms). */
	static synchronized List<String[]> readUnits(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - last_read < 200) return lines;
		last_read = now;
		List<String[]> list = new ArrayList<>();
		File f = new File(System.getProperty("galnevia.instruments", "instruments.txt"));
		if (f.isFile()) {
			// a plain reader: an interrupted caller must not read as "all units gone"
			try (BufferedReader in = new BufferedReader(new FileReader(f))) {
				String l;
				while ((l = in.readLine()) != null) {
					l = l.trim();
					if (l.isEmpty() || l.startsWith("#")) continue;
					String[] w = l.split("\\s+");
					if (w.length >= 2) list.add(w);
				}
			} catch (IOException e) {
				System.out.println("Instrument settings unreadable: " + e.getMessage());
				return lines;
			}
		}
		lines = list;
		return list;
	}

	/** The line of a unit, or null when it is not plugged in. */
	static String[] findLine(String family, String serial, boolean force) {
		for (String[] w : readUnits(force)) {
			if (w[0].equals(family) && w[1].equals(serial)) return w;
		}
		return null;
	}

	/** Names "<FAMILY> <serial>" of the units of this driver's families that are plugged in. */
	public String[] listDevices() {
		List<String> names = new ArrayList<>();
		for (String[] w : readUnits(true)) {
			for (String fam : families) {
				if (w[0].equals(fam)) names.add(w[0] + " " + w[1]);
			}
		}
		return names.toArray(new String[0]);
	}

	public synchronized boolean open(String family, String serial) {
		String[] w = findLine(family, serial, true);
		if (w == null) return false;
		synchronized (units) {
			McaUnit u = units.get(family + " " + serial);
			if (u == null) {
				u = new McaUnit(family, serial);
				units.put(family + " " + serial, u);
			}
			open_unit = u;
		}
		open_unit.setKeys(w);
		return true;
	}

	public synchronized void close() {
		open_unit = null;
	}

	/** False once the open unit's line has gone from the settings file; the handle is then lost. */
	public synchronized boolean isOpen() {
		if (open_unit == null) return false;
		String[] w = findLine(open_unit.family, open_unit.serial, false);
		if (w == null) {
			open_unit.unplugged();
			open_unit = null;
			return false;
		}
		open_unit.setKeys(w);
		return true;
	}

	public synchronized McaUnit getOpenDevice() {
		return open_unit;
	}

	/** Sends one command or query; the reply, or null when no unit answers. */
	public synchronized String send(String line) {
		if (!isOpen()) return null;
		return open_unit.transact(line);
	}

	public synchronized long[] readChannels(int start, int end) {
		if (!isOpen()) return null;
		return open_unit.readChannels(start, end);
	}
}
