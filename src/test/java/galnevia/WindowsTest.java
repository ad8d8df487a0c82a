/*
 * Tests two instruments open at once, each in its own window. Before each test a temporary home
 * directory is set, two instruments are registered, and the first window is built on a background
 * thread while a helper thread answers the device chooser; the second window then comes from the
 * Devices menu. Helper threads poll the open windows for a dialog by title, click a button found
 * by its text and gather the dialog's texts for the assertions. After each test every window still
 * shown is stopped, closed and disposed on the event thread.
 */
package galnevia;

import static galnevia.SwingTestSupport.instruments;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Several instruments, each in its own window. */
public class WindowsTest {

	MultiDeviceMVC md = new MultiDeviceMVC();
	SpectrumMVC first, second;

	@BeforeEach
	void twoInstruments() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());	// a usage file of our own
		instruments("UCS30 7101 iram=1", "UCS20 7102 iram=1");
		// The start: it asks which instrument to open
		CompletableFuture<String> asked = answer("Select Device", "Open");
		Thread t = new Thread(() -> first = new SpectrumMVC(true, true, null, md));
		t.start();
		t.join(30000);
		String texts = asked.get(1, TimeUnit.SECONDS);
		assertTrue(texts.contains("UCS30 7101") && texts.contains("UCS20 7102"), texts);
		assertTrue(first.gui.getTitle().startsWith("UCS30 - SN: 7101"), first.gui.getTitle());
		// The other one from the Devices menu, in a second window
		second = selectDifferentDevice(first, "UCS20 7102");
		assertTrue(second.gui.getTitle().startsWith("UCS20 - SN: 7102"), second.gui.getTitle());
	}

	@AfterEach
	void closeWindows() throws Exception {
		for (SpectrumMVC mvc : new SpectrumMVC[] {first, second}) {
			// A window never made, or already disposed by a test such as closingOneLeavesTheOther,
			// is skipped so the shared count is not lowered twice.
			if (mvc == null || !mvc.gui.isDisplayable())	continue;
			SwingUtilities.invokeAndWait(() -> {
				if (mvc.actions.isRunning())	mvc.actions.stopRun();
				mvc.actions.closeDevice();
				mvc.gui.dispose();
				// Keeps the shared window count in step with the disposed windows for the next
				// test.
				Main.active_window_count--;
			});
		}
	}

	/** Clicks button on the dialog titled title; completes with the dialog's texts. */
	static CompletableFuture<String> answer(String title, String button) {
		CompletableFuture<String> f = new CompletableFuture<String>();
		Thread t = new Thread(() -> {
			// 400 polls of 50 ms give the dialog about 20 s to appear before the future fails.
			for (int i = 0; i < 400 && !f.isDone(); i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
						StringBuilder texts = new StringBuilder();
						AbstractButton b = find((Container)w, button, texts);
						// The click is posted to the event thread, and the future completes
						// without waiting for it, so a caller blocked on get can go on while the
						// dialog closes.
						SwingUtilities.invokeLater(() -> b.doClick());
						f.complete(texts.toString());
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
			f.completeExceptionally(new AssertionError("no dialog " + title));
		});
		// Daemon, so a thread still polling cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return f;
	}

	/**
	 * The last list seen by find, kept so selectDifferentDevice can select in it after the walk;
	 * with several lists, the last one in walk order wins.
	 */
	static JList<Object> lastList;

	/** The button with that text; the texts of labels, lists, option panes go to texts. */
	@SuppressWarnings("unchecked")
	static AbstractButton find(Container c, String button, StringBuilder texts) {
		AbstractButton found = null;
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)		texts.append(((JLabel)child).getText()).append('\n');
			if (child instanceof JOptionPane)	texts.append(((JOptionPane)child).getMessage()).append('\n');
			if (child instanceof JList) {
				lastList = (JList<Object>)child;
				for (int i = 0; i < lastList.getModel().getSize(); i++)	texts.append(lastList.getModel().getElementAt(i)).append('\n');
			}
			// A later match replaces an earlier one, so with duplicate texts the last button in
			// depth-first order is returned.
			if (child instanceof AbstractButton && button.equals(((AbstractButton)child).getText()))	found = (AbstractButton)child;
			if (child instanceof Container) {
				AbstractButton b = find((Container)child, button, texts);
				if (b != null)	found = b;
			}
		}
		return found;
	}

	/** Devices > Select Different Device... in mvc's window, choosing device: the new window or null. */
	SpectrumMVC selectDifferentDevice(SpectrumMVC mvc, String device) throws Exception {
		// Polls every 20 ms with no limit; it ends only when the chooser is found or an exception
		// is thrown.
		Thread chooser = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && "Select Device".equals(((JDialog)w).getTitle())) {
							AbstractButton open = find((Container)w, "Open", new StringBuilder());
							SwingUtilities.invokeLater(() -> {
								lastList.setSelectedValue("*" + device, false);
								lastList.setSelectedValue(device, false);
								open.doClick();
							});
							return;
						}
					Thread.sleep(20);
				}
			} catch (Exception e) { }
		});
		chooser.setDaemon(true);
		chooser.start();
		SwingUtilities.invokeAndWait(() -> mvc.actions.selectDifferentDevice());
		// A fixed wait for the new window to register before the windows are scanned.
		Thread.sleep(500);
		for (MCAGui gui : MultiDeviceMVC.getWindows())
			if (gui.spectrum_mvc != mvc && gui.spectrum_mvc != first && gui.spectrum_mvc != second)	return gui.spectrum_mvc;
		return null;
	}

	static long total(long[] channels) {
		long sum = 0;
		// The channel data alternates count and ROI number, so only even indexes are summed; for
		// example {5, 1, 3, 0} gives 8.
		for (int i = 0; i < channels.length; i += 2)	sum += channels[i];
		return sum;
	}

	/** The second window sits 20 px down and right of the first, and each acquires on its own. */
	@Test
	void secondWindowOffsetAndAcquiresIndependently() throws Exception {
		Point a = first.gui.getLocation(), b = second.gui.getLocation();
		// The second window is expected exactly 20 px right and 20 px down from the first.
		assertEquals(new Point(a.x + 20, a.y + 20), b);
		SwingUtilities.invokeAndWait(() -> {
			first.actions.mca_control.eraseData();
			second.actions.mca_control.eraseData();
			second.actions.startRun();
		});
		Thread.sleep(1000);
		assertTrue(second.actions.isRunning() && !first.actions.isRunning());
		assertTrue(total(second.actions.mca_control.readChannels(0, 1023)) > 0);
		assertEquals(0, total(first.actions.mca_control.readChannels(0, 1023)));
	}

	/** Both windows list both instruments, both marked as open. */
	@Test
	void bothListsShowBothMarked() throws Exception {
		// An empty task flushes the events already queued, so the device lists are updated before
		// they are read.
		SwingUtilities.invokeAndWait(() -> { });
		for (SpectrumMVC mvc : new SpectrumMVC[] {first, second}) {
			String list = mvc.gui.device_panel.devices.toString();
			assertTrue(list.contains("*UCS30 7101") && list.contains("*UCS20 7102"), list);
			assertTrue(mvc.gui.device_panel.isVisible());
		}
	}

	/** Choosing the instrument that is already open asks to force or cancel; cancel opens nothing. */
	@Test
	void openAgainAsksAndCancelChangesNothing() throws Exception {
		int count = Main.active_window_count;
		CompletableFuture<String> asked = answer("Use Device", "Cancel");
		// Cancel opens no window, so no new one is found.
		assertNull(selectDifferentDevice(second, "UCS30 7101"));
		assertTrue(asked.get(1, TimeUnit.SECONDS).contains("in use"));
		Thread.sleep(300);
		assertEquals(2, MultiDeviceMVC.getWindows().size());
		assertEquals(count, Main.active_window_count);
		assertTrue(first.actions.mca_control.isConnected() && second.actions.mca_control.isConnected());
	}

	/** Issue 22: Devices > Open Device > the instrument the other window holds, then Cancel: no new window. */
	@Test
	void openDeviceMenuCancelLeavesNoWindow() throws Exception {
		int count = Main.active_window_count;
		CompletableFuture<String> asked = answer("Use Device", "Cancel");
		SwingUtilities.invokeAndWait(() -> {
			// The submenu is rebuilt first so its items match the instruments listed now.
			second.gui.menu.loadDeviceSubMenu();
			for (Component c : second.gui.menu.device_sub_menu.getMenuComponents())
				if (((JMenuItem)c).getText().endsWith("UCS30 7101"))	((JMenuItem)c).doClick();
		});
		assertTrue(asked.get(1, TimeUnit.SECONDS).contains("in use"));
		Thread.sleep(300);
		assertEquals(2, MultiDeviceMVC.getWindows().size());
		assertEquals(count, Main.active_window_count);
	}

	/** Issue 20: only the UCS30 takes the ROI output settings. */
	@Test
	void roiOutputOnlyForTheUCS30() {
		assertTrue(first.gui.menu.roi_output.isEnabled());
		assertFalse(second.gui.menu.roi_output.isEnabled());
	}

	/** With one instrument left, asking for a different one warns. */
	@Test
	void oneDeviceWarns() throws Exception {
		// Re-registering one instrument removes the other from the listing, so only the open one
		// remains.
		instruments("UCS30 7101 iram=1");
		CompletableFuture<String> warned = answer("Unable to Select New Device", "OK");
		SwingUtilities.invokeAndWait(() -> first.actions.selectDifferentDevice());
		assertTrue(warned.get(1, TimeUnit.SECONDS).contains("Only one device (*UCS30 7101) present"));
	}

	/** Closing one window leaves the other acquiring. */
	@Test
	void closingOneLeavesTheOther() throws Exception {
		int count = Main.active_window_count;
		SwingUtilities.invokeAndWait(() -> second.actions.startRun());
		// invokeAndWait returns after the exit handling has run, so the window state can be
		// asserted at once.
		SwingUtilities.invokeAndWait(() -> first.actions.exitApplication());
		assertFalse(first.gui.isDisplayable());
		assertEquals(count - 1, Main.active_window_count);
		// The second window's counts must keep growing for 600 ms after the first has closed.
		long now = total(second.actions.mca_control.readChannels(0, 1023));
		Thread.sleep(600);
		assertTrue(second.actions.isRunning() && total(second.actions.mca_control.readChannels(0, 1023)) > now);
	}
}
