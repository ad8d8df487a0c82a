/*
 * Acquires once for about two seconds on one simulated UCS30 and shares that spectrum across all
 * tests. Before each test, every ROI is cleared and a fresh CommandStack leaves undo and redo with
 * no history. After each test, showing dialogs are disposed. The spectrum array interleaves each
 * channel's counts at 2c and its ROI mark at 2c + 1. The sum and count helpers read counts and
 * pixels against those two layouts.
 */
package galnevia;

import static galnevia.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ROIs on an acquired spectrum of a simulated UCS30 (set, read, undo/redo, the ROI dialog), and
 * the colour and label dialogs.
 */
public class RoiTest {
	/**
	 * Shared by every test; only the ROIs and colours change between them.
	 */
	static SpectrumMVC mvc;

	@BeforeAll
	static void openAndAcquire() throws Exception {
		instruments("UCS30 1001");
		mvc = openOnEdt("UCS30 1001");
		acquire(mvc, 2000);
	}

	@BeforeEach
	void noROIs() throws Exception {
		onEdt(() -> {
			mvc.actions.clearAllROI();
			// Replaced after the clear, so no command from the clear or an earlier test is left to
			// undo.
			mvc.commands = new CommandStack(mvc);
		});
	}

	@AfterEach
	void close() throws Exception {
		closeDialogs();
	}

	@Test
	void roiOverPeakGivesGrossNetAndCentroid() throws Exception {
		long[] s = mvc.model.getSpectrum();
		int peak = 100;
		// The peak's centre: the ROI-wide window with the most counts (a single channel is too noisy).
		for (int c = 100; c < mvc.model.getCurrentConversionGain() - 20; c++)
			if (sum(c - 15, c + 15) > sum(peak - 15, peak + 15))	peak = c;
		assertTrue(s[2 * peak] > 0, "the acquisition counted nothing");
		int p = peak;
		// A one-element array lets the event-thread lambda hand back the ROI number.
		Integer[] roi = new Integer[1];
		onEdt(() -> roi[0] = mvc.actions.setNextROI(p - 15, p + 15, true));
		// After the clear, the first ROI set is number 1.
		assertEquals(1, roi[0]);
		ROIData d = mvc.actions.getROIData(1);
		assertEquals(p - 15, d.start_channel);
		assertEquals(p + 15, d.end_channel);
		// Gross is the plain sum of counts over start through end, both ends included.
		assertEquals(sum(p - 15, p + 15), d.gross);
		assertTrue(d.net > 0 && d.net <= d.gross);
		assertTrue(Math.abs(d.centroid - p) <= 3, "centroid " + d.centroid + " far from peak " + p);
		assertEquals(mvc.spectrum_model.getROIColor(1), d.color);
		// The centroid asked by number is that ROI's own.
		onEdt(() -> mvc.actions.setNextROI(20, 60, true));
		// ROI 2 is set apart from ROI 1 so that a centroid looked up from the wrong ROI would
		// differ.
		assertEquals(mvc.actions.getROIData(2).raw_centroid, mvc.actions.getCentroid(2), 1e-9);
	}

	@Test
	void clearIsUndoneAndRedone() throws Exception {
		onEdt(() -> mvc.actions.setNextROI(300, 340, true));
		onEdt(() -> mvc.actions.clearROI(1, true));
		assertNull(mvc.actions.getROIData(1));
		onEdt(() -> mvc.actions.undoCommand());
		ROIData back = mvc.actions.getROIData(1);
		assertNotNull(back, "undo did not bring the ROI back");
		assertEquals(300, back.start_channel);
		assertEquals(340, back.end_channel);
		onEdt(() -> mvc.actions.redoCommand());
		assertNull(mvc.actions.getROIData(1));
		// Undo the clear, then undo the set itself; redo sets it again.
		onEdt(() -> { mvc.actions.undoCommand(); mvc.actions.undoCommand(); });
		assertNull(mvc.actions.getROIData(1));
		onEdt(() -> mvc.actions.redoCommand());
		assertNotNull(mvc.actions.getROIData(1));
	}

	@Test
	void roiDialogRefusesEmptyAndNonNumericInput() throws Exception {
		onEdt(() -> mvc.dialogs.roiDialog());
		JDialog d = waitDialogStartingWith("Set ROI");
		List<JTextField> f = find(d, JTextField.class);
		// The message label is the one holding a single blank before any click; the same object is
		// read after each Set.
		JLabel message = find(d, JLabel.class).stream().filter(l -> l.getText().equals(" ")).findFirst().get();
		onEdt(() -> { f.get(0).setText(""); f.get(1).setText("340"); button(d, "Set").doClick(); });
		assertTrue(message.getText().contains("Enter both"), message.getText());
		// Start is "abc" while end stays "340", so the number check is reached, not the empty
		// check.
		onEdt(() -> { f.get(0).setText("abc"); button(d, "Set").doClick(); });
		assertTrue(message.getText().contains("numbers"), message.getText());
		assertNull(mvc.actions.getROIData(1));
		onEdt(() -> { f.get(0).setText("300"); button(d, "Set").doClick(); });
		ROIData r = mvc.actions.getROIData(1);
		assertEquals(300, r.start_channel);
		assertEquals(340, r.end_channel);
	}

	@Test
	void undoAndRedoAfterClearAllTouchOnlyTheirOwnROI() throws Exception {
		// Channel 450 lies inside 421..490, so the bottom panel names ROI 1.
		onEdt(() -> { mvc.actions.setNextROI(421, 490, true); mvc.actions.setSelectedChannel(450); });
		assertEquals("ROI 1", mvc.gui.bottom_info.roi.getText());
		onEdt(() -> mvc.actions.clearAllROI());
		assertEquals("ROI: -", mvc.gui.bottom_info.roi.getText());
		onEdt(() -> mvc.actions.setNextROI(600, 700, true));
		// The second undo's ROI is gone: it and its redo do nothing.
		onEdt(() -> { mvc.actions.undoCommand(); mvc.actions.undoCommand(); });
		assertNull(mvc.actions.getROIData(1));
		onEdt(() -> { mvc.actions.redoCommand(); mvc.actions.redoCommand(); });
		long[] s = mvc.model.getSpectrum();
		// Only channels 600 through 700 carry a mark; channel 450, from the first ROI, must read
		// 0.
		for (int c = 0; c < s.length / 2; c++)	assertEquals(c >= 600 && c <= 700 ? 1 : 0, s[2 * c + 1], "channel " + c);
	}

	@Test
	void colourDialogsSetAndDrawColours() throws Exception {
		onEdt(() -> mvc.dialogs.spectrumColorDialog());
		JDialog d = waitDialogStartingWith("Spectrum Colors");
		JComboBox<?> target = find(d, JComboBox.class).get(0);
		JColorChooser chooser = find(d, JColorChooser.class).get(0);
		Color bg = new Color(10, 60, 20);
		// Each Apply writes the chooser colour to the item then selected in the combo box.
		onEdt(() -> { target.setSelectedItem("Background"); chooser.setColor(bg); button(d, "Apply").doClick(); });
		onEdt(() -> { target.setSelectedItem("Spectrum"); chooser.setColor(Color.ORANGE); button(d, "Apply").doClick(); });
		assertEquals(bg, mvc.spectrum_model.getBackgroundColor());
		assertEquals(Color.ORANGE, mvc.spectrum_model.getSpectrumColor());
		MCAPanel panel = mvc.gui.mca_panel;
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> panel.paint(img.getGraphics()));
		// The background must fill more than a quarter of the painted pixels.
		assertTrue(count(img, bg) > img.getWidth() * img.getHeight() / 4, "background not drawn");
		assertTrue(count(img, Color.ORANGE) > 0, "spectrum not drawn");

		onEdt(() -> mvc.dialogs.ColorDialog());
		JDialog r = waitDialogStartingWith("ROI Colors");
		onEdt(() -> {
			find(r, JComboBox.class).get(0).setSelectedItem("ROI 2");
			find(r, JColorChooser.class).get(0).setColor(Color.PINK);
			button(r, "Apply").doClick();
		});
		assertEquals(Color.PINK, mvc.spectrum_model.getROIColor(2));
		onEdt(() -> button(r, "Factory Colors").doClick());
		// Factory Colors restores ROI 2 to pure green.
		assertEquals(new Color(0, 255, 0), mvc.spectrum_model.getROIColor(2));
	}

	@Test
	void labelDialogSetsAndRemovesTheLabel() throws Exception {
		onEdt(() -> mvc.dialogs.labelDialog());
		JDialog d = waitDialogStartingWith("Spectrum Label");
		// Surrounding blanks are trimmed; Set also closes the dialog.
		onEdt(() -> { find(d, JTextField.class).get(0).setText(" Soil sample 7 "); button(d, "Set").doClick(); });
		assertEquals("Soil sample 7", mvc.model.getSpectrumName());
		assertFalse(d.isShowing());
		onEdt(() -> mvc.dialogs.labelDialog());
		JDialog e = waitDialogStartingWith("Spectrum Label");
		assertEquals("Soil sample 7", find(e, JTextField.class).get(0).getText());
		// An empty label clears the name to null instead of storing "".
		onEdt(() -> { find(e, JTextField.class).get(0).setText(""); button(e, "Set").doClick(); });
		assertNull(mvc.model.getSpectrumName());
	}

	/**
	 * Sums the even, count entries from first through last inclusive.
	 */
	private static long sum(int first, int last) {
		long[] s = mvc.model.getSpectrum();
		long sum = 0;
		for (int c = first; c <= last; c++)	sum += s[2 * c];
		return sum;
	}

	private static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB())	n++;
		return n;
	}
}
