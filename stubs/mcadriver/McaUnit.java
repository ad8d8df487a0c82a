// STAND-IN: this file is not a real instrument. It simulates one MCA unit answering the text
// protocol that galnevia.MCAController speaks, with made-up counts from a Cs-137/Co-60-like source.
package mcadriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A simulated MCA. Settings are stored and read back ("VOLT 1", "VOLT?" -> "VOLT 1"); a reply is
 * the keyword, a space and the value. While acquiring (ACQU 1) counts, live and real time advance
 * with the wall clock, brought up to date before every command: PHA modes (0, 3, 4) add Poisson
 * counts around peaks whose channels follow conversion, coarse and fine gain, only between the
 * discriminators; MCS modes (1, 2) and Mossbauer modes (5, 6) sweep the channels one dwell time
 * each, counting passes. The run stops by itself at the live, real, integral or passes preset.
 */
public class McaUnit {

	static final int MAX_CHANNELS = 8192;
	/** Dead time per counted pulse, seconds. */
	static final double TAU = 20e-6;
	/** Source: peak energies (keV) and rates (counts/s); plus an exponential continuum. */
	static final double[] PEAK_KEV = {32, 662, 1173, 1332};
	static final double[] PEAK_CPS = {150, 600, 160, 140};
	static final double CONTINUUM_CPS = 1200, CONTINUUM_KEV = 250;

	final String family, serial;
	final boolean ucs20;
	final Map<String, String> values = new HashMap<>();
	String[] keys = new String[0];
	final long[] counts = new long[MAX_CHANNELS];
	final int[] roi = new int[MAX_CHANNELS];
	final Random random = new Random();

	boolean acquiring, hex_loaded, in_ram, hex_pending;
	double live, real, sweep;
	int pint_roi, pint_value;
	long last_nanos;
	/** channelRates for the settings in rates_key */
	double[] rates;
	String rates_key;

	McaUnit(String family, String serial) {
		this.family = family;
		this.serial = serial;
		ucs20 = family.equals("UCS20");
		String[] defaults = {"VOLT", "0", "DETV", "0", "DETF", "0", "CSGN", "1", "FNGN", "0",
			"CVGN", ucs20 ? "1" : "2", "LLDR", ucs20 ? "5" : "20", "ULDR", ucs20 ? "255" : "1023",
			"PSLT", "0", "PSRT", "0", "MODE", "0", "DWLL", "1", "PPAS", "0", "STAB", "0",
			"SFAC", "1", "SCOE", "0", "VPOL", "0", "IPOL", "0", "SHAP", "0", "ROIW", "80", "ROIA", "80"};
		for (int i = 0; i < defaults.length; i += 2) values.put(defaults[i], defaults[i + 1]);
	}

	synchronized void setKeys(String[] line) {
		keys = line;
		if (!hex_loaded && "1".equals(key("iram"))) in_ram = true;
	}

	String key(String name) {
		for (String k : keys) {
			if (k.startsWith(name + "=")) return k.substring(name.length() + 1);
		}
		return null;
	}

	public int getSerialNumber() {
		try {
			return Integer.parseInt(serial);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The cable is pulled: the run ends where it stands. */
	synchronized void unplugged() {
		advance();
		acquiring = false;
	}

	int intValue(String k) {
		try {
			return Integer.parseInt(values.get(k).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Channels in use: the conversion gain number indexes 256, 512, ... (the UCS20 counts from 512). */
	int channelCount() {
		int n = 256 << Math.max(0, Math.min(5, intValue("CVGN") + (ucs20 ? 1 : 0)));
		return Math.min(n, MAX_CHANNELS);
	}

	/** A discriminator as a fraction of full scale (0-1000 units; the UCS20 uses 0-240). */
	double discriminator(String k) {
		return intValue(k) / (ucs20 ? 240.0 : 1000.0);
	}

	int mode() {
		return intValue("MODE");
	}

	boolean sweeping() {
		int m = mode();
		return m == 1 || m == 2 || m == 5 || m == 6;
	}

	synchronized String transact(String line) {
		advance();
		if (hex_pending) {
			// the op code that follows a bare LDOC header (PCI cards send it separately)
			hex_pending = false;
			hex_loaded = !line.trim().isEmpty();
			return "OK";
		}
		line = line.trim();
		if (line.endsWith("?")) {
			String k = line.substring(0, line.length() - 1).trim();
			String v = query(k);
			return v == null ? null : k + " " + v;
		}
		String k = line.length() > 4 ? line.substring(0, 4) : line;
		String arg = line.length() > 4 ? line.substring(4).trim() : "";
		return command(k, arg) ? k + " OK" : null;
	}

	String query(String k) {
		switch (k) {
			case "ACQU": return acquiring ? "1" : "0";
			case "ELLT": return String.format(java.util.Locale.ROOT, "%.2f", live);
			case "ELRT": return String.format(java.util.Locale.ROOT, "%.2f", real);
			case "EPAS": return Integer.toString(passes());
			case "PINT": return Integer.toString(pint_value);
			case "IRAM": return in_ram ? "1" : "0";
			case "PARM": return family + " " + maxGain() + " " + serial + " " + (key("opts") != null ? key("opts") : "0000");
			case "GTMP":
				try {
					return Long.toString(Math.round(Double.parseDouble(key("temp")) * 10));
				} catch (Exception e) {
					return "1000";
				}
			default: return values.get(k);
		}
	}

	int maxGain() {
		switch (family) {
			case "UCS30": case "PCI_8K": return 8192;
			case "MiniMCA": return 2048;
			case "RA100": return 1024;
			default: return 4096;
		}
	}

	boolean command(String k, String arg) {
		switch (k) {
			case "ACQU":
				acquiring = arg.equals("1");
				last_nanos = System.nanoTime();
				advance();
				return true;
			case "ERAS":
				java.util.Arrays.fill(counts, 0);
				return true;
			case "ELLT": live = parse(arg); return true;
			case "ELRT": real = parse(arg); if (real == 0) sweep = 0; return true;
			case "EINT": return true;
			case "EPAS": sweep = parse(arg) * passSeconds(); return true;
			case "PINT": {
				String[] p = arg.split(",");
				if (p.length != 2) return false;
				pint_roi = (int) parse(p[0]);
				pint_value = (int) parse(p[1]);
				return true;
			}
			case "SROI": {
				String[] p = arg.split(",");
				if (p.length != 3) return false;
				int a = Math.max(0, (int) parse(p[0])), b = Math.min(MAX_CHANNELS - 1, (int) parse(p[1]));
				for (int c = a; c <= b; c++) roi[c] = (int) parse(p[2]);
				return true;
			}
			case "LDOC": case "LDFW": {
				int nl = arg.indexOf('\n');
				String hex = nl < 0 ? "" : arg.substring(nl + 1).trim();
				hex_pending = hex.isEmpty();
				hex_loaded = !hex.isEmpty();
				in_ram = false;
				return true;
			}
			case "JRAM":
				in_ram = hex_loaded;
				return true;
			default:
				if (!values.containsKey(k) || arg.isEmpty()) return false;
				values.put(k, arg);
				return true;
		}
	}

	double parse(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	double dwellSeconds() {
		// the DWLL index counts 10 ms steps, as the MCS add-in sends it (5 = 50 ms)
		return Math.max(1, intValue("DWLL")) / 100.0;
	}

	double passSeconds() {
		return dwellSeconds() * channelCount();
	}

	int passes() {
		return (int) (sweep / passSeconds() + 1e-9);
	}

	synchronized long[] readChannels(int start, int end) {
		advance();
		if (end < start) return null;
		long[] data = new long[2 * (end - start + 1)];
		for (int c = start; c <= end; c++) {
			if (c >= 0 && c < MAX_CHANNELS) {
				data[2 * (c - start)] = counts[c];
				data[2 * (c - start) + 1] = roi[c];
			}
		}
		return data;
	}

	/** Counts per second of each channel for the current gains, zero outside the discriminators. */
	double[] channelRates() {
		String cache = String.join(",", values.get("CVGN"), values.get("CSGN"), values.get("FNGN"), values.get("LLDR"), values.get("ULDR"));
		if (cache.equals(rates_key)) return rates;
		rates_key = cache;
		int n = channelCount();
		double gain = Math.pow(2, intValue("CSGN")) * (1 + 0.005859375 * intValue("FNGN"));
		double kev_per_channel = 3000.0 / gain / n;
		double lld = discriminator("LLDR"), uld = discriminator("ULDR");
		double[] r = new double[n];
		for (int c = 0; c < n; c++) {
			double x = (c + 0.5) / n;
			if (x < lld || x > uld) continue;
			double lo = c * kev_per_channel, hi = lo + kev_per_channel;
			double rate = CONTINUUM_CPS * (Math.exp(-lo / CONTINUUM_KEV) - Math.exp(-hi / CONTINUUM_KEV));
			for (int p = 0; p < PEAK_KEV.length; p++) {
				// source=cs137: a Cs-137 source alone, without the Co-60 lines
				if ("cs137".equals(key("source")) && PEAK_KEV[p] > 1000) continue;
				double sigma = 19.7 * Math.sqrt(PEAK_KEV[p] / 662);
				rate += PEAK_CPS[p] * (phi((hi - PEAK_KEV[p]) / sigma) - phi((lo - PEAK_KEV[p]) / sigma));
			}
			r[c] = rate;
		}
		return rates = r;
	}

	/** Brings counts and times up to now, in steps, stopping at a preset. */
	synchronized void advance() {
		long now = System.nanoTime();
		double dt = (now - last_nanos) / 1e9;
		last_nanos = now;
		if (!acquiring) return;
		if ((intValue("PSLT") > 0 && live >= intValue("PSLT")) || (intValue("PSRT") > 0 && real >= intValue("PSRT"))) {
			acquiring = false;
			return;
		}
		double[] r_now = channelRates();
		double total = 0;
		for (double r : r_now) total += r;
		double live_fraction = 1 / (1 + total * TAU);
		double step = Math.max(0.1, dt / 50);
		while (acquiring && dt > 0) {
			double d = Math.min(step, dt);
			dt -= d;
			double pslt = intValue("PSLT"), psrt = intValue("PSRT");
			if (sweeping()) live_fraction = 1;
			if (pslt > 0 && live + d * live_fraction >= pslt) {
				d = Math.max(0, (pslt - live) / live_fraction);
				acquiring = false;
			}
			if (psrt > 0 && real + d >= psrt) {
				d = Math.max(0, psrt - real);
				acquiring = false;
			}
			real += d;
			live += d * live_fraction;
			if (sweeping()) {
				sweepCounts(d, total);
			} else {
				for (int c = 0; c < r_now.length; c++) counts[c] += poisson(r_now[c] * d * live_fraction);
				if (pint_value > 0 && integral() >= pint_value) acquiring = false;
			}
		}
	}

	/** MCS counts all pulses of each dwell into one channel; Mossbauer has an absorption dip mid-sweep. */
	void sweepCounts(double d, double total) {
		double dwell = dwellSeconds();
		int n = channelCount();
		int ppas = intValue("PPAS");
		double end = sweep + d;
		if (ppas > 0 && end >= ppas * n * dwell) {
			end = ppas * n * dwell;
			acquiring = false;
		}
		boolean moss = mode() >= 5;
		while (sweep < end) {
			long slot = (long) (sweep / dwell + 1e-9);
			double stop = Math.min(end, (slot + 1) * dwell);
			int c = (int) (slot % n);
			double rate = total;
			if (moss) {
				double u = (c - n / 2.0) / (n / 60.0);
				rate *= 1 - 0.15 / (1 + u * u);
			}
			counts[c] += poisson(rate * (stop - sweep));
			sweep = stop;
		}
	}

	long integral() {
		long sum = 0;
		for (int c = 0; c < MAX_CHANNELS; c++) {
			if (roi[c] == pint_roi && pint_roi != 0) sum += counts[c];
		}
		return sum;
	}

	long poisson(double mean) {
		if (mean <= 0) return 0;
		if (mean > 30) return Math.max(0, Math.round(mean + Math.sqrt(mean) * random.nextGaussian()));
		double limit = Math.exp(-mean), p = random.nextDouble();
		long k = 0;
		while (p > limit) {
			p *= random.nextDouble();
			k++;
		}
		return k;
	}

	/** Standard normal distribution function (Abramowitz-Stegun 7.1.26). */
	static double phi(double z) {
		double x = Math.abs(z) / Math.sqrt(2), t = 1 / (1 + 0.3275911 * x);
		double erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
		return z >= 0 ? 0.5 * (1 + erf) : 0.5 * (1 - erf);
	}
}
