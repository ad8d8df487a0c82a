package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The top toolbar, bottom panel, scroll bar, device list and device dialog, driven through the
 * windows as the program opens them.
 */
public class ToolbarTest {

	@AfterEach
	void close() throws Exception {
		closeWindows();
	}

	/** Starts a window as Main does; picks the device holding serial in the device dialog. */
	@SuppressWarnings("unchecked")
	SpectrumMVC start(String serial) throws Exception {
		AtomicReference<SpectrumMVC> ref = new AtomicReference<SpectrumMVC>();
		AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		Thread t = new Thread(() -> {
			try { ref.set(new SpectrumMVC(true, true, null, new MultiDeviceMVC())); }
			catch (Throwable e) { err.set(e); }
		});
		t.start();
		if (serial == null) {
			JDialog d = waitDialog(DeviceSelectionDialog.NONE_TITLE);
			onEdt(() -> d.dispose());
		} else {
			JDialog d = waitDialog(DeviceSelectionDialog.TITLE);
			onEdt(() -> {
				JList<String> list = find(d.getContentPane(), JList.class).get(0);
				for (int i = 0; i < list.getModel().getSize(); i++)
					if (list.getModel().getElementAt(i).endsWith(serial))	list.setSelectedIndex(i);
				button(d.getContentPane(), "Open").doClick();
			});
		}
		t.join(90000);
		if (err.get() != null)	throw new AssertionError(err.get());
		SpectrumMVC mvc = ref.get();
		assertNotNull(mvc);
		opened.add(mvc);
		for (int i = 0; i < 100 && !mvc.gui.isShowing(); i++)	Thread.sleep(50);
		onEdt(() -> { });
		return mvc;
	}

	/** Issue 2: no instrument found: the dialog says so, the window opens with no device. */
	@Test
	void noInstrumentStartSaysSoAndDisablesRunControls() throws Exception {
		instruments();
		SpectrumMVC mvc = start(null);
		assertTrue(mvc.gui.getTitle().startsWith("No Device Connected"));
		assertFalse(mvc.gui.complex_bar.top_tool.start.isEnabled());
		assertFalse(mvc.gui.complex_bar.top_tool.erase.isEnabled());
		assertTrue(mvc.gui.bottom_info.isShowing());
		assertTrue(mvc.gui.complex_bar.sup_tool.isShowing());
	}

	/** Issue 2/17: the start lists the instruments and opens the chosen one. */
	@Test
	void startOpensTheInstrumentChosenInTheDialog() throws Exception {
		instruments("UCS30 4101", "UCS20 4102");
		SpectrumMVC mvc = start("4102");
		assertTrue(mvc.gui.getTitle().startsWith("UCS20 - SN: 4102"), mvc.gui.getTitle());
		assertTrue(mvc.gui.complex_bar.top_tool.start.isEnabled());
	}

	/** Issue 7: Log button to linear shows the scroll bar; the bar and Up change the scale. */
	@Test
	void linearModeShowsScrollBarWhichSetsTheScale() throws Exception {
		instruments("UCS30 4201");
		SpectrumMVC mvc = start("4201");
		TopToolBar top = mvc.gui.complex_bar.top_tool;
		if (!mvc.model.getLog())	onEdt(() -> mvc.actions.setLogState(true));
		assertFalse(mvc.gui.y_scroll.isVisible());
		onEdt(() -> top.log.doClick());
		assertFalse(mvc.model.getLog());
		assertTrue(mvc.gui.y_scroll.isVisible());
		assertEquals("Linear", top.log.getText());

		onEdt(() -> mvc.gui.y_scroll.setValue(180));
		int low = mvc.model.getLinearScale();
		onEdt(() -> mvc.gui.y_scroll.setValue(0));
		int high = mvc.model.getLinearScale();
		assertTrue(high > low, low + " " + high);

		onEdt(() -> mvc.gui.y_scroll.setValue(100));
		onEdt(() -> mvc.actions.processKeyPress(new java.awt.event.KeyEvent(mvc.gui,
				java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_UP, (char)0)));
		assertEquals(90, mvc.gui.y_scroll.getValue());
	}

	/** Issue 7: the zoom buttons narrow and widen the shown range. */
	@Test
	void zoomButtonsChangeTheRange() throws Exception {
		instruments("UCS30 4301");
		SpectrumMVC mvc = start("4301");
		TopToolBar top = mvc.gui.complex_bar.top_tool;
		int full = mvc.model.getZoomValue();
		onEdt(() -> top.zoom_in.doClick());
		onEdt(() -> top.zoom_in.doClick());
		assertEquals(full / 4, mvc.model.getZoomValue());
		onEdt(() -> top.zoom_out.doClick());
		assertEquals(full / 2, mvc.model.getZoomValue());
	}

	/** Issue 7: the Display handlers hide and show the bottom panel and the supplemental toolbar. */
	@Test
	void bottomPanelAndSupplementalToolbarHide() throws Exception {
		instruments("UCS30 4401");
		SpectrumMVC mvc = start("4401");
		SupplementalToolBar sup = mvc.gui.complex_bar.sup_tool;
		onEdt(() -> { mvc.actions.toggleBottomPanel(false); mvc.actions.toggleSupplementalToolBar(false); });
		assertFalse(mvc.gui.bottom_info.isShowing());
		assertFalse(sup.isShowing());
		waitFor("the hidden bar laid out", 5000, () -> sup.getWidth() == 0);
		onEdt(() -> { mvc.actions.toggleBottomPanel(true); mvc.actions.toggleSupplementalToolBar(true); });
		assertTrue(mvc.gui.bottom_info.isShowing());
		assertTrue(sup.isShowing());
		// Issue 21: the gains come back with the bar.
		waitFor("the bar laid out", 5000, () -> sup.getWidth() > 0);
		onEdt(() -> { });
		assertTrue(sup.gains.isVisible());
	}

	/** Issue 25: after a narrow window the bar spans the wide one again and the gains come back. */
	@Test
	void gainsComeBackAfterANarrowWindow() throws Exception {
		instruments("UCS30 4402");
		SpectrumMVC mvc = start("4402");
		SupplementalToolBar sup = mvc.gui.complex_bar.sup_tool;
		onEdt(() -> mvc.gui.setSize(700, 700));
		waitFor("the gains hidden", 5000, () -> !sup.gains.isVisible());
		onEdt(() -> mvc.gui.setSize(1200, 700));
		waitFor("the gains shown", 5000, () -> sup.gains.isVisible());
		assertEquals(mvc.gui.complex_bar.getWidth(), sup.getWidth());
		onEdt(() -> sup.gains.coarse_combo.setSelectedIndex(3));
		assertEquals(3, mvc.actions.mca_control.getCoarseGain());
	}

	/** Issue 7: the selected channel's counts reach the bottom panel; after a run the meter moves. */
	@Test
	void selectedChannelReadOutAndDeadTime() throws Exception {
		instruments("UCS30 4401");
		SpectrumMVC mvc = start("4401");
		onEdt(() -> mvc.gui.complex_bar.top_tool.start.doClick());
		Thread.sleep(1500);
		onEdt(() -> mvc.gui.complex_bar.top_tool.stop.doClick());
		onEdt(() -> mvc.actions.setSelectedChannel(200));
		long counts = mvc.model.getSpectrum()[400];
		assertEquals("Channel: 200", mvc.gui.bottom_info.channel.getText());
		assertEquals("Counts: " + counts, mvc.gui.bottom_info.counts.getText());
		onEdt(() -> mvc.actions.calculateDeadTime(0.5, 1.0));
		int d = mvc.gui.complex_bar.top_tool.dead_tool.getMeterValue();
		assertTrue(d > 0 && d <= 50, "" + d);
		assertEquals("Dead Time: " + d + "%", mvc.gui.complex_bar.top_tool.dead_tool.meter.getString());
	}

	/** Issue 5: an ROI typed in the bottom panel is set; its sums are shown; bad input sets none. */
	@Test
	void roiEntryInBottomPanel() throws Exception {
		instruments("UCS30 4501");
		SpectrumMVC mvc = start("4501");
		BottomInfoPanel b = mvc.gui.bottom_info;

		onEdt(() -> { b.roi_start.setText("3x0"); b.roi_end.setText("340"); });
		SwingUtilities.invokeLater(() -> b.roi_set.doClick());
		JDialog warn = waitDialog("ROI Entry");
		onEdt(() -> warn.dispose());
		onEdt(() -> { });
		long[] s = mvc.model.getSpectrum();
		for (int i = 1; i < s.length; i += 2)	assertEquals(0, s[i]);

		onEdt(() -> { b.roi_start.setText("300"); b.roi_end.setText("340"); b.roi_set.doClick(); });
		onEdt(() -> mvc.actions.setSelectedChannel(320));
		long[] t = mvc.model.getSpectrum();
		long gross = 0;
		for (int c = 300; c <= 340; c++) {
			assertEquals(1, t[2*c+1]);
			gross += t[2*c];
		}
		assertEquals("ROI 1", b.roi.getText());
		assertEquals("Gross: " + gross, b.gross.getText());
		assertEquals("300", b.roi_start.getText());
		assertEquals("340", b.roi_end.getText());
	}

	/** Issue 6: calibration on shows the energy with its units, off shows channels only. */
	@Test
	void calibratedReadOuts() throws Exception {
		instruments("UCS30 4601");
		SpectrumMVC mvc = start("4601");
		onEdt(() -> {
			mvc.model.setCalibrationUnitType("keV");
			mvc.spectrum_model.set2PointCalibration(2.0, 0.0);
			mvc.spectrum_model.setCalibrationState(2);
			mvc.actions.toggleCalibration(true);
			mvc.actions.setSelectedChannel(100);
		});
		assertTrue(mvc.gui.bottom_info.energy.getText().endsWith(" keV"), mvc.gui.bottom_info.energy.getText());
		assertEquals(" Calibrated ", mvc.gui.complex_bar.top_tool.calibrated.getText());
		onEdt(() -> mvc.actions.toggleCalibration(false));
		assertEquals("", mvc.gui.bottom_info.energy.getText());
		assertEquals(" Not Calibrated ", mvc.gui.complex_bar.top_tool.calibrated.getText());
	}

	/** Issue 17: the list shows both instruments, the open one marked; Open starts the other. */
	@Test
	void deviceListOpensTheOtherInstrument() throws Exception {
		instruments("UCS30 4701", "UCS20 4702");
		SpectrumMVC mvc = start("4701");
		DeviceSelectionPanel p = mvc.gui.device_panel;
		onEdt(() -> p.updateDevices());
		onEdt(() -> { });
		assertTrue(p.isVisible());
		assertEquals(2, p.devices.size());
		String own = null, other = null;
		for (int i = 0; i < 2; i++) {
			String s = p.devices.get(i);
			if (s.endsWith("4701"))	own = s; else other = s;
		}
		assertTrue(own.startsWith("*"), own);
		assertFalse(other.startsWith("*"), other);
		assertTrue(p.isOwnDevice(own));

		int windows = Main.active_window_count;
		String pick = other;
		onEdt(() -> { p.list.setSelectedValue(pick, false); p.open.doClick(); });
		assertEquals(windows + 1, Main.active_window_count);
		for (Window w : Window.getWindows()) {
			if (w instanceof MCAGui && ((MCAGui)w).getTitle().startsWith("UCS20 - SN: 4702"))
				opened.add(((MCAGui)w).spectrum_mvc);
		}
		assertEquals(2, opened.size());
		assertTrue(opened.get(1).gui.getTitle().startsWith("UCS20 - SN: 4702"));

		// The instrument now open in the other window: asked to force or cancel; cancel leaves
		// no new window
		onEdt(() -> p.updateDevices());
		onEdt(() -> { });
		String busy = "*" + other;
		assertTrue(p.devices.contains(busy), p.devices.toString());
		onEdt(() -> p.list.setSelectedValue(busy, false));
		SwingUtilities.invokeLater(() -> p.open.doClick());
		JDialog ask = waitDialog("Use Device");
		onEdt(() -> button(ask.getContentPane(), "Cancel").doClick());
		onEdt(() -> { });
		onEdt(() -> { });
		assertEquals(windows + 1, Main.active_window_count);
		int shown = 0;
		for (Window w : Window.getWindows())	if (w instanceof MCAGui && w.isShowing())	shown++;
		assertEquals(2, shown);
	}
}
