/*
 * Opens one simulated UCS30 window with a temporary home folder and instruments file, acquires for
 * about three seconds and sets two ROIs, all before any test runs. Every test reads that same
 * window and its ROIs, so no test here clears them. After each test, every other showing window is
 * disposed. The tests check four things: the pixels of the preview page, the ROI lines of the data
 * page against getAllROIData, the radon dialog's result and its saved report, and the help window.
 * The missing-jar case starts this class's main in a child JVM.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Print pages and preview, the radon dialog and the help window, on a simulated UCS30 after an
 * acquisition with two ROIs over its peaks.
 */
public class PrintTest {
	/**
	 * Shared by every test; the two ROIs set in setup are what the data and radon tests read.
	 */
	static SpectrumMVC mvc;
	static File temp;
	static String home;

	@BeforeAll
	static void openAcquireAndSetROIs() throws Exception {
		temp = Files.createTempDirectory("printtest").toFile();
		home = System.getProperty("user.home");
		// Home points at the temporary folder until restoreHome puts the saved value back after
		// all tests.
		System.setProperty("user.home", temp.getPath());
		File units = new File(temp, "instruments.txt");
		Files.writeString(units.toPath(), "UCS30 1001\n");
		// The instruments file lists one unit, and its serial is the one openOnEdt opens.
		System.setProperty("galnevia.instruments", units.getPath());
		mvc = openOnEdt("UCS30 1001");
		acquire(mvc, 3000);
		onEdt(() -> {
			// Exactly two ROIs, so the data page test expects a header line plus two ROI lines.
			mvc.actions.setNextROI(420, 480, true);
			mvc.actions.setNextROI(780, 860, true);
		});
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", home);
	}

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			// The main window is kept for the next test; dialogs and help windows from this test
			// are closed.
			for (Window w : Window.getWindows())
				if (w != mvc.gui && w.isShowing())	w.dispose();
		});
	}

	@Test
	void printPreviewShowsTheSpectrumPage() throws Exception {
		onEdt(() -> mvc.actions.printPreview());
		JDialog d = showing("Print Preview");
		// The preview shows the rendered page as the icon of its first JLabel.
		BufferedImage page = (BufferedImage) ((ImageIcon) find(d, JLabel.class).get(0).getIcon()).getImage();
		// The spectrum fills the upper 3/4 of the page: many dark dots and axis lines there.
		int dark = 0;
		// Counts pixels whose low byte (blue) is below 128: black counts, white does not.
		for (int x = 0; x < page.getWidth(); x++)
			for (int y = 0; y < page.getHeight() * 3 / 4; y++)
				if ((page.getRGB(x, y) & 0xff) < 128)	dark++;
		assertTrue(dark > 2000, "spectrum page nearly blank: " + dark);
		PageFormat pf = new PageFormat();
		BufferedImage img = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB);
		// Page index 1 gives NO_SUCH_PAGE, so the spectrum printout is a single page, index 0.
		assertEquals(Printable.NO_SUCH_PAGE, mvc.actions.print(img.getGraphics(), pf, 1));
	}

	@Test
	void dataPageHasTheROITableOfGetAllROIData() throws Exception {
		onEdt(() -> mvc.actions.dataPrintPreview());
		showing("Print Preview");
		ArrayList<String> lines = new ArrayList<String>();
		mvc.actions.print_spectrum_control.addROILines(lines);
		ROIData[] rois = mvc.actions.getAllROIData(17);
		assertEquals(3, lines.size(), "header and two ROIs: " + lines);
		for (int i = 1; i <= 2; i++) {
			// Columns split on runs of blanks after trimming: column 0 is the number, 3 the gross,
			// 4 the net.
			String[] cols = lines.get(i).trim().split("\\s+");
			assertEquals(rois[i].roi_number, Integer.parseInt(cols[0]));
			assertEquals(rois[i].gross, Long.parseLong(cols[3]));
			assertEquals(rois[i].net, Long.parseLong(cols[4]));
			assertTrue(rois[i].net > 0);
		}
	}

	@Test
	void radonDialogComputesRefusesEmptyInputAndSaves() throws Exception {
		// invokeLater rather than onEdt, so the test thread is not held if the dialog blocks while
		// it shows.
		SwingUtilities.invokeLater(() -> mvc.dialogs.radonDialog());
		JDialog d = showing("Radon Measurement");
		List<JTextField> f = find(d, JTextField.class);
		List<JLabel> labels = find(d, JLabel.class);
		JLabel result = labels.get(labels.size() - 1);
		// Net counts of ROI 1 over the live time divided by 60: a net of 600 with a live time of
		// 30 gives 1200.
		double cpm = mvc.actions.getROIData(1).net / (mvc.actions.getElapsedLiveTime() / 60);
		assertEquals(cpm, Double.parseDouble(f.get(1).getText()), 0.01);
		onEdt(() -> {
			// Field 2 takes 48, stored as exposure_time 2880 (48 × 60) and reported as 48.0 hours.
			f.get(2).setText("48");
			f.get(3).setText("0.2");
			f.get(4).setText("0.5");
			f.get(5).setText("24");
			button(d, "Calculate").doClick();
		});
		// By hand: decay e^(-0.693 (1440 + 1440) / 5501) = 0.6957, radon = cpm / (2880 0.2 0.5 0.6957).
		double expected = Double.parseDouble(f.get(1).getText()) / (2880 * 0.2 * 0.5 * 0.6957158);
		String shown = result.getText();
		// Issue 22: four significant digits, cut.
		assertEquals(expected, Double.parseDouble(shown), expected * 1e-3);
		// Strips the point and leading zeros before counting digits: "0.01234" leaves "1234", four
		// digits.
		assertTrue(shown.replace(".", "").replaceFirst("^0+", "").length() <= 4, shown);
		RadonModel r = mvc.spectrum_model.getRadonModel();
		assertEquals(2880, r.exposure_time);

		onEdt(() -> f.get(3).setText(""));
		// The click opens a "Radon" message dialog; it is found and disposed, then the sleep lets
		// the handler finish.
		SwingUtilities.invokeLater(() -> button(d, "Calculate").doClick());
		showing("Radon").dispose();
		Thread.sleep(200);
		assertEquals("--", result.getText());
		// The same model object means the empty input replaced nothing.
		assertSame(r, mvc.spectrum_model.getRadonModel(), "an empty input computed something");

		File report = new File(temp, "radon.txt");
		assertTrue(mvc.actions.file_control.radonSave(report, r));
		String text = Files.readString(report.toPath());
		assertTrue(text.contains("Exposure Time (hours): 48.0"), text);
		assertTrue(text.contains("Net Counts per Minute: " + f.get(1).getText()), text);
		assertTrue(text.contains("Radon (pCi/L): " + shown), text);
	}

	@Test
	void helpOpensContentsAndPageFromTheJar() throws Exception {
		assertTrue(new File("lib/MCA_Help.jar").isFile(), "the build did not pack lib/MCA_Help.jar");
		onEdt(() -> mvc.actions.displayHelp());
		Window help = showing("MCA Help");
		String page = "";
		// Polls up to 50 times, 100 ms apart; the text of every editor pane is appended on each
		// pass until the page title appears.
		for (int i = 0; i < 50 && !page.contains("The MCA window"); i++) {
			Thread.sleep(100);
			for (JEditorPane p : find(help, JEditorPane.class))	page += p.getText();
		}
		assertTrue(page.contains("The MCA window"), "help page not shown");
	}

	/** Without lib/MCA_Help.jar (a working directory without lib/) help logs and opens nothing. */
	@Test
	void missingHelpJarIsLoggedAndOpensNoWindow() throws Exception {
		File log = new File(temp, "help.log");
		// Same classpath, but working directory and home are the temporary folder, so
		// lib/MCA_Help.jar is not found there; all output goes to help.log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + temp.getPath(), PrintTest.class.getName())
				.directory(temp).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = Files.readString(log.toPath());
		assertTrue(out.contains("HelpSet "), out);
		assertTrue(out.contains("windows shown: 0"), out);
	}

	/** The child of missingHelpJarIsLoggedAndOpensNoWindow. */
	public static void main(String[] args) throws Exception {
		// An ActionControl built with null shows help with no spectrum window open.
		SwingUtilities.invokeAndWait(() -> new ActionControl(null).displayHelp());
		Thread.sleep(1000);
		int shown = 0;
		for (Window w : Window.getWindows())
			if (w.isShowing())	shown++;
		System.out.println("windows shown: " + shown);
		// Exits explicitly so the child ends, and waitFor in the parent returns, even if the event
		// thread lives on.
		System.exit(0);
	}

	@SuppressWarnings("unchecked")
	static <W extends Window> W showing(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof JDialog) ? ((JDialog) w).getTitle() : (w instanceof Frame) ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && title.equals(t))	return (W) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}
}
