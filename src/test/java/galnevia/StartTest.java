/*
 * Starts Main on its own thread with an instruments file that does not exist. The test waits for
 * the notice dialog and disposes it, then waits for the main window. It checks the title, the
 * panels and the instrument controls. Then a SecurityManager turns System.exit into ExitCalled
 * while Ctrl+Q is handled on the event thread.
 */
package galnevia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The start: Main with no instrument says so, opens the window with no device and its
 * instrument controls off, and Ctrl+Q ends the program.
 */
public class StartTest {

	/** Stands in for System.exit, which would end the test JVM. */
	static class ExitCalled extends SecurityException {
		/**
		 * The status passed to System.exit, checked to be 0.
		 */
		final int status;
		ExitCalled(int status) { this.status = status; }
	}

	/**
	 * Setting a SecurityManager is deprecated for removal; the suppression keeps the test free of
	 * that warning.
	 */
	@SuppressWarnings("removal")
	@Test
	void startsWithNoDeviceAndExitsOnCtrlQ() throws Exception {
		Path home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		// none.txt is never created, so no instrument is found.
		System.setProperty("galnevia.instruments", home.resolve("none.txt").toString());

		// Main runs off the test thread and is joined only after its dialog is disposed.
		Thread start = new Thread(() -> Main.main(new String[0]));
		start.start();

		// The device dialog reports that no instrument was found.
		JDialog notice = null;
		// Takes any showing dialog, polling up to 200 times at 50 ms.
		for (int i = 0; i < 200 && notice == null; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) notice = (JDialog) w;
			}
			Thread.sleep(50);
		}
		assertNotNull(notice, "no device dialog");
		JDialog shown = notice;
		SwingUtilities.invokeAndWait(() -> shown.dispose());
		start.join(20000);

		MCAGui gui = null;
		for (int i = 0; i < 200 && gui == null; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof MCAGui && f.isShowing()) gui = (MCAGui) f;
			}
			Thread.sleep(50);
		}
		assertNotNull(gui, "main window");
		assertEquals("No Device Connected  - version 1.2.00B USB", gui.getTitle());
		assertNotNull(gui.getJMenuBar());
		assertTrue(gui.complex_bar.isShowing() && gui.mca_panel.isShowing() && gui.bottom_info.isShowing());
		assertFalse(gui.complex_bar.top_tool.isEnabled() && gui.complex_bar.sup_tool.volts.isEnabled()
				&& gui.getJMenuBar().getMenu(2).isEnabled(), "instrument controls stay off");

		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) { throw new ExitCalled(status); }
			// Allowing every other permission keeps the manager from refusing the later call that
			// removes it.
			public void checkPermission(java.security.Permission p) { }
		});
		MCAGui window = gui;
		// Stays -1 unless an exit is intercepted.
		int[] status = {-1};
		SwingUtilities.invokeAndWait(() -> {
			try {
				window.spectrum_mvc.actions.processKeyPress(new KeyEvent(window, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q, 'q'));
			} catch (ExitCalled e) {
				status[0] = e.status;
			}
		});
		System.setSecurityManager(null);
		assertEquals(0, status[0]);
		// Not displayable means Ctrl+Q disposed the window before exiting.
		assertFalse(window.isDisplayable());
	}
}
