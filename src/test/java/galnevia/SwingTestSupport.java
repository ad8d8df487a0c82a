package galnevia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The Swing helpers of the tests: code on the event thread, waits, dialogs and components found
 * by title, text or class, the simulated instruments file, and device windows opened and closed.
 * Each test class runs in a JVM of its own (see pom.xml), so the windows opened are kept here.
 */
final class SwingTestSupport {
	/** The windows open() opened (and tests added), which closeWindows() closes. */
	static final List<SpectrumMVC> opened = new ArrayList<SpectrumMVC>();

	private SwingTestSupport() { }

	/** Code for the event thread that may throw. */
	interface EdtRun { void run() throws Exception; }

	/** Runs r on the event thread and waits for it; what r throws is thrown here. */
	static void onEdt(EdtRun r) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { r.run(); } catch (Exception e) { failure[0] = e; }
		});
		if (failure[0] != null)	throw failure[0];
	}

	static void waitFor(String what, long ms, BooleanSupplier b) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!b.getAsBoolean()) {
			if (System.currentTimeMillis() > end)	fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The showing dialog titled title, or null. */
	static JDialog showing(String title) {
		return showing(title::equals);
	}

	static JDialog showing(Predicate<String> title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && title.test(((JDialog)w).getTitle()))	return (JDialog)w;
		}
		return null;
	}

	/** The showing dialog titled title, waited for up to 10 s. */
	static JDialog waitDialog(String title) throws Exception {
		return waitDialog(title, title::equals);
	}

	/** The showing dialog whose title starts with title, waited for up to 10 s. */
	static JDialog waitDialogStartingWith(String title) throws Exception {
		return waitDialog(title, t -> t != null && t.startsWith(title));
	}

	private static JDialog waitDialog(String what, Predicate<String> title) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor("dialog " + what, 10000, () -> (found[0] = showing(title)) != null);
		return found[0];
	}

	/** Disposes the dialogs that show. */
	static void closeDialogs() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())	w.dispose();
		});
	}

	/** The components of type in c, at any depth, in order. */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))	found.add(type.cast(child));
			if (child instanceof Container)	found.addAll(find((Container)child, type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))	return b;
		throw new AssertionError("no button " + text);
	}

	/** Writes the simulated units, one a line ("UCS30 4101 temp=23.5"), to a new file the stand-in reads. */
	static void instruments(String... lines) throws Exception {
		File f = File.createTempFile("instruments", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		System.setProperty("galnevia.instruments", f.getPath());
	}

	/** The window of a device ("UCS30 4101"), created on the event thread. */
	static SpectrumMVC openOnEdt(String device) throws Exception {
		AtomicReference<SpectrumMVC> ref = new AtomicReference<SpectrumMVC>();
		SwingUtilities.invokeAndWait(() -> ref.set(new SpectrumMVC(device, new MultiDeviceMVC())));
		return ref.get();
	}

	/** Opens the window of a device ("UCS30 4101") as the program's device start does. */
	static SpectrumMVC open(String device) throws Exception {
		AtomicReference<SpectrumMVC> ref = new AtomicReference<SpectrumMVC>();
		AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		Thread t = new Thread(() -> {
			try { ref.set(new SpectrumMVC(device, new MultiDeviceMVC())); }
			catch (Throwable e) { err.set(e); }
		});
		t.start();
		t.join(30000);
		if (err.get() != null)	throw new AssertionError(err.get());
		SpectrumMVC mvc = ref.get();
		assertNotNull(mvc);
		opened.add(mvc);
		waitFor("window", 5000, () -> mvc.gui.isShowing());
		onEdt(() -> { });
		return mvc;
	}

	/** Stops and closes the opened windows and their devices, then the dialogs that show. */
	static void closeWindows() throws Exception {
		for (SpectrumMVC mvc : opened) {
			onEdt(() -> {
				try {
					if (mvc.actions.isRunning())	mvc.actions.stopRun();
					if (mvc.model.getDevice() != null)	mvc.actions.closeDevice();
				} catch (Exception e) { }
				if (mvc.gui != null)	mvc.gui.dispose();
			});
		}
		opened.clear();
		closeDialogs();
	}

	/** Acquires on mvc for about ms milliseconds, waits for the end of the run and shows the spectrum. */
	static void acquire(SpectrumMVC mvc, long ms) throws Exception {
		onEdt(() -> mvc.actions.startRun());
		Thread.sleep(ms);
		onEdt(() -> mvc.actions.stopRun());
		for (int i = 0; i < 100 && mvc.actions.isRunning(); i++)	Thread.sleep(50);
		onEdt(() -> mvc.actions.updateSpectrum());
	}
}
