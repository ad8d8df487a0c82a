package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The comm layer and the simulated instruments behind it: opening a unit, reading its
 * settings back, acquiring, and the device monitor noticing an unplugged unit.
 */
public class CommTest {

	@AfterEach
	void close() throws Exception {
		closeWindows();
	}

	static long total(long[] channels) {
		long sum = 0;
		for (int i = 0; i < channels.length; i += 2)	sum += channels[i];
		return sum;
	}

	/** The mean channel of the counts from channel lo to hi. */
	static double centroid(long[] channels, int lo, int hi) {
		double sum = 0, weighted = 0;
		for (int c = lo; c <= hi; c++) {
			sum += channels[2*c];
			weighted += c * channels[2*c];
		}
		return weighted / sum;
	}

	/** A configured UCS30 opens with its serial and mode in the title and keeps what it is sent. */
	@Test
	void openUCS30ReadsBackSettings() throws Exception {
		instruments("UCS30 4101 temp=23.5 iram=1");
		SpectrumMVC mvc = open("UCS30 4101");
		assertTrue(mvc.gui.getTitle().startsWith("UCS30 - SN: 4101 - PHA"), mvc.gui.getTitle());
		MCAController mca = mvc.actions.mca_control;
		mca.setVoltageValue(900);
		mca.setFineGain(77);
		mca.setROI(100, 120, 3);
		assertEquals(900, mca.getVoltageValue());
		assertEquals(77, mca.getFineGain());
		assertEquals(3, mca.readChannels(0, 1023)[2*110+1]);
		assertEquals(0, mca.readChannels(0, 1023)[2*121+1]);
		assertEquals(23.5, mvc.actions.calculateTemp(true), 1e-9);
	}

	/** A unit whose RAM is empty gets the hex file on open; each family, the PCI card included. */
	@Test
	void hexLoadOnOpenForEveryFamily() throws Exception {
		instruments("UCS20 4201", "ICSPCI 4202", "MiniMCA 4203", "RA100 4204");
		for (String device : new String[] {"UCS20 4201", "ICSPCI 4202", "MiniMCA 4203", "RA100 4204"}) {
			SpectrumMVC mvc = open(device);
			assertEquals(1, mvc.actions.mca_control.inRam(), device);
			assertTrue(mvc.gui.getTitle().contains("SN: " + device.split(" ")[1]), mvc.gui.getTitle());
		}
		// every family is offered for selection, the RA100 included
		List<String> all = Arrays.asList(opened.get(0).actions.getAllDevices());
		assertTrue(all.contains("*RA100 4204") && all.contains("*UCS20 4201"), all.toString());
	}

	/** Acquiring adds counts around peaks that follow the gain, and the live preset ends the run. */
	@Test
	void acquisitionGrowsAndStopsAtPresetLiveTime() throws Exception {
		instruments("UCS30 4301 iram=1");
		SpectrumMVC mvc = open("UCS30 4301");
		MCAController mca = mvc.actions.mca_control;
		mca.setConversionGain(2);
		mca.setCoarseGain(1);
		mca.setFineGain(0);
		mca.setLLDR(20);
		mca.setPresetLiveTime(2);
		mca.eraseData();
		mca.setAcquireState(true);
		Thread.sleep(700);
		long first = total(mca.readChannels(0, 1023));
		assertTrue(first > 0);
		waitFor("end of run", 5000, () -> !mca.isAcquiringData());
		long[] data = mca.readChannels(0, 1023);
		assertTrue(total(data) > first);
		assertEquals(2.0, mca.getLiveTime(), 0.02);
		assertTrue(mca.getRealTime() > mca.getLiveTime(), "dead time");
		// the 662 keV peak sits at 662/1500 of 1024 channels with coarse gain 2^1, at twice that with 2^2
		assertEquals(452, centroid(data, 400, 504), 6);
		Thread.sleep(300);
		assertEquals(total(data), total(mca.readChannels(0, 1023)), "counts after the stop");
		mca.setCoarseGain(2);
		mca.setPresetLiveTime(1);
		mca.eraseData();
		mca.setAcquireState(true);
		waitFor("end of run", 5000, () -> !mca.isAcquiringData());
		assertEquals(904, centroid(mca.readChannels(0, 1023), 850, 958), 8);
	}

	/** Pulling the unit disables the window; plugging it back reconnects it. */
	@Test
	void monitorNoticesUnpluggedUnit() throws Exception {
		instruments("UCS30 4401 iram=1");
		SpectrumMVC mvc = open("UCS30 4401");
		assertTrue(mvc.model.monitor_thread.isAlive());
		instruments("UCS20 4402");
		AbstractButton start = button(mvc.gui.getContentPane(), "Start");
		assertTrue(start.isEnabled());
		waitFor("loss", 6000, () -> !start.isEnabled());
		assertFalse(mvc.actions.isDeviceConnected());
		// No parm string from a lost unit: the F3 dialog's maximum gain is -1, not a stack overflow.
		assertEquals(-1, mvc.actions.getMaxConversionGain());
		instruments("UCS30 4401 iram=1");
		waitFor("reconnect", 10000, () -> mvc.actions.mca_control.isConnected());
		onEdt(() -> { });
		assertTrue(mvc.gui.getTitle().startsWith("UCS30 - SN: 4401"), mvc.gui.getTitle());
	}
}
