/*
 * Paints a multichannel count spectrum in a Swing panel and turns mouse input into discriminator,
 * ROI and selected-channel changes. paint draws layers in a fixed order, and each layer reads or
 * writes shared fields. drawAxis sets the pixel frame fields from the panel or print size, and
 * drawDots sets the scale fields x_offset, y_offset and y_size, which drawMarks, drawMeasurement
 * and drawChannelLine reuse without recomputing. spectrum_data holds two slots per channel: the
 * count, then the ROI number. mousePressed picks one interaction mode, mouseDragged updates the
 * panel's own state for that mode, and mouseReleased commits the result through
 * spectrum_mvc.actions and clears every mode flag.
 */
package galnevia;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import javax.swing.JPanel;

public class MCAPanel extends JPanel implements MouseMotionListener, MouseListener {
	/**
	 * Controller through which the panel reaches the model, spectrum_model, actions, dialogs and
	 * gui objects; the panel stores no spectrum settings of its own beyond the fields below.
	 */
	SpectrumMVC spectrum_mvc;

	/**
	 * x_start, x_end and x_level are vertical pixel rows: the top of the plot, the bottom, and the
	 * x-axis row. drawAxis sets them from the height, and the y_* fields hold horizontal pixel
	 * columns set from the width.
	 */
	int x_start; // Points for spectrum plot
	int x_end;
	int x_level;
	int y_start;
	int y_end;
	int y_level;
	int y_size;
	double x_offset;
	double y_offset;
	/**
	 * Full-scale count for the linear plot. It starts at 250 and is reloaded from the model's
	 * linear scale in drawDots and drawIsotopes.
	 */
	int y_max_read = 250;
	/**
	 * Channels at the two ends of an ROI being dragged out. roi_end can pass either side of
	 * roi_start, and the order is sorted when the drag is drawn or committed.
	 */
	int roi_start;
	int roi_end;
	int max_channel;

	Font label_font;
	Color label_color;
	Color bg_color;
	/**
	 * Index 2c holds the count of channel c and index 2c+1 holds its ROI number, with 0 meaning no
	 * ROI, so the array length is twice the channel count.
	 */
	long spectrum_data[];
	int channels;
	int spectrum_size;
	/**
	 * Discriminator positions on a 1024-step scale. They are mapped to channels only when drawn,
	 * by convertDiscriminatorValueToChannel.
	 */
	int lldr_value;
	int uldr_value;
	/**
	 * Set by mousePressed when the cursor hits a discriminator triangle, and cleared by
	 * mouseReleased after the value is committed.
	 */
	boolean lldr_grabbed;
	boolean uldr_grabbed;
	boolean draw_channel_rect;
	/**
	 * Rebuilt on every drawDiscriminators call and hit-tested by mousePressed, so they stay null
	 * until discriminators have been painted once.
	 */
	Polygon lldr_triangle;
	Polygon uldr_triangle;
	Point drag_start;
	Rectangle channel_rect;
	/**
	 * Set by every mouseDragged call and cleared on release, so mouseReleased can tell a plain
	 * click from a drag.
	 */
	boolean was_dragged;
	/**
	 * allow_roi means the press started a new ROI; channel_drag means the press grabbed the
	 * selected-channel marker. mousePressed sets at most one of them.
	 */
	boolean allow_roi;
	boolean channel_drag;
	boolean spectrum_cleared = true;
	/**
	 * Set by menuROIDraw so the next press inside the plot starts an ROI even above the plotted
	 * counts. Any such press clears it.
	 */
	boolean menu_allow_roi_request = false;
	/**
	 * Visible channel window. draw_range is end_channel minus start_channel and divides every
	 * channel-to-pixel scale, so start must stay below end.
	 */
	int start_channel;
	int end_channel;
	int draw_range;
	/**
	 * ROI number to emphasise in drawDots; -1 draws every ROI in its own color.
	 */
	int highlight = -1;

	/**
	 * Channels of up to three user marks; -1 hides a mark. eng1 to eng3 are the matching labels
	 * drawn above them.
	 */
	int mark1 = -1;
	int mark2 = -1;
	int mark3 = -1;

	String eng1 = null;
	String eng2 = null;
	String eng3 = null;

	/**
	 * Ratio between the values given to updateLLDR and updateULDR and the stored lldr_value and
	 * uldr_value. For example, 1000 / 0.9765625 = 1024 on the way in, and 1024 * 0.9765625 = 1000
	 * on release.
	 */
	double discriminator_mod = 0.9765625;

	/**
	 * Popup state written by mouseMoved: whether to draw it, which ROI it describes, and the
	 * cursor point it is anchored to.
	 */
	boolean draw_ROI_popup;
	int ROI_popup;
	Point ROI_point;

	/**
	 * Pixel gap between a plotted point and the crossbar or label drawn above it.
	 */
	int line_offset = 10;

	/**
	 * Groups thousands with commas, so 1234567 formats as "1,234,567".
	 */
	static final DecimalFormat df = new DecimalFormat(",###");

	/**
	 * Sets the discriminators to 0 and the current conversion gain, shows every channel, and
	 * allocates a zeroed spectrum through clearSpectrum before the linear scale is read.
	 */
	public MCAPanel(SpectrumMVC mvc) {
		super();
		spectrum_mvc = mvc;
		label_font = new Font("Serif", Font.BOLD, 18);
		label_color = Color.YELLOW;
		bg_color = Color.BLUE;
		spectrum_data = null;
		spectrum_size = spectrum_mvc.model.getCurrentConversionGain();

		System.out.println("mvc only constructor " + spectrum_size);
		uldr_value = spectrum_size;
		lldr_value = 0;
		lldr_grabbed = false;
		addMouseListener(this);
		addMouseMotionListener(this);
		clearSpectrum();
		allow_roi = false;
		channel_drag = false;
		y_max_read = spectrum_mvc.model.getLinearScale();
		start_channel = 0;
		end_channel = spectrum_size;
		draw_range = end_channel - start_channel;
	}

	/**
	 * Takes starting discriminator values that are stored as given, not divided by
	 * discriminator_mod. It uses a smaller label font and leaves y_max_read at 250 until drawDots
	 * reloads it.
	 */
	public MCAPanel(int init_lldr, int init_uldr, SpectrumMVC mvc) {
		super();
		spectrum_mvc = mvc;
		label_font = new Font("Serif", Font.BOLD, 15);
		label_color = Color.YELLOW;
		bg_color = Color.BLUE;
		spectrum_data = null;
		spectrum_size = spectrum_mvc.model.getCurrentConversionGain();

		uldr_value = init_uldr;
		lldr_value = init_lldr;
		lldr_grabbed = false;
		addMouseListener(this);
		addMouseMotionListener(this);
		start_channel = 0;
		end_channel = spectrum_size;
		draw_range = end_channel - start_channel;
		clearSpectrum();
	}

	/**
	 * Later layers paint over earlier ones. drawAxis fills the whole background, so it must come
	 * first. drawDots must run before drawMarks and drawMeasurement because it refreshes the scale
	 * fields they read; when the main spectrum is hidden, those layers use the last values
	 * computed.
	 */
	public void paint(Graphics g) {
		super.paintComponent(g); // To clean the screen each time.

		drawAxis(g, false, null, null);
		// Start here for the discriminator spectrum

		if (spectrum_mvc.model.getDeviceMode() == 0 || spectrum_mvc.model.getDeviceMode() == 3 ||
				spectrum_mvc.model.getDeviceMode() == 4) {

			// Discriminator triangles appear only in device modes 0, 3 and 4, and not while a
			// saved spectrum is shown.
			if (spectrum_mvc.model.getSavedSpectrumState() == false)
				drawDiscriminators(g);
		}
		if (spectrum_mvc.model.isShowingMainSpectrum() == true)
			drawDots(g, highlight, false, false); // Spectrum drawing
													// goes here

		if (spectrum_mvc.model.getSpectrumName() != null) {
			drawSpectrumLabel(g);
		}

		drawMarks(g);

		// A non-null peak from the spectrum model adds a measurement marker with its activity and
		// count bracket.
		Peak p = spectrum_mvc.spectrum_model.getPeak();
		if (p != null) {
			drawMeasurement(g, p);
		}

		if (spectrum_mvc.spectrum_model.isShowingPeaks()) {
			this.drawPeaks2(g, false);
		}

		if (spectrum_mvc.model.isDisplayingIsotopes()) {
			this.drawIsotopes(g, false);
		}

		// drawDots reads the spectrum_data field, not a parameter, so the background is drawn by
		// pointing the field at the background spectrum and then restoring it to the model's
		// current spectrum.
		if (spectrum_mvc.model.isBackgroundSpectrumLoaded() == true && 
				spectrum_mvc.model.isShowingBackground() == true) {
			spectrum_data = spectrum_mvc.model.getBackgroundSpectrum();
			drawDots(g, highlight, true, false);
			spectrum_data = spectrum_mvc.model.getSpectrum();
		}

		// The ROI popup is drawn last so it sits above every other layer.
		if (draw_ROI_popup && spectrum_mvc.spectrum_model.isShowingROIPopups()) {
			drawROIPopup(g);
		}
	}

	/**
	 * Lays out the plot frame and draws axes, ticks, grid lines and labels, then returns the
	 * x-axis row. Given sizes are print sizes: width is scaled by 1.6 and height by 0.75. For a
	 * 800x400 panel: x_start 20, x_end and x_level 370, y_start and y_level 40, y_end 760.
	 */
	public int drawAxis(Graphics g, boolean print, Integer axis_width, Integer axis_height) {
		String yLabels[] = spectrum_mvc.actions.getYAxisLabels();
		// Ticks are 1.25% of the panel height, so a 400-pixel panel gets 5-pixel ticks.
		int tick_length = (int) ((double) (getHeight()) * (.0125));
		double x0 = start_channel;
		// The five x labels sit at quarters of the window and use integer division. A window of 0
		// to 1023 gives 0, 255, 511, 767 and 1023.
		double x1 = start_channel + draw_range / 4;
		double x2 = start_channel + 2 * draw_range / 4;
		double x3 = start_channel + 3 * draw_range / 4;
		double x4 = end_channel;

		// Once calibrated, the quarter channels are relabelled as energies, but the ticks stay at
		// the same pixel positions.
		if (spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE) {
			x0 = spectrum_mvc.spectrum_model.channelToEnergy((int) x0);
			x1 = spectrum_mvc.spectrum_model.channelToEnergy((int) x1);
			x2 = spectrum_mvc.spectrum_model.channelToEnergy((int) x2);
			x3 = spectrum_mvc.spectrum_model.channelToEnergy((int) x3);
			x4 = spectrum_mvc.spectrum_model.channelToEnergy((int) x4);
		}

		// Background
		if (axis_width == null)
			axis_width = this.getWidth();
		else
			axis_width = (int) (axis_width * 1.6);

		if (axis_height == null)
			axis_height = this.getHeight();
		else
			axis_height = (int) (axis_height * .75);

		x_start = (int) (axis_height * (.05));
		x_end = (int) (axis_height * .925);
		x_level = (int) (axis_height * .925);
		y_start = (int) (axis_width * (.05));
		y_end = (int) (axis_width * (.95));
		y_level = (int) (axis_width * (.05));
		if (!print)
			g.setColor(Color.DARK_GRAY);
		else
			g.setColor(Color.WHITE);
		// The frame and plot fill always use the real panel size, even when print dimensions are
		// passed in; the inner fill leaves a 3-pixel border.
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (!print)
			g.setColor(spectrum_mvc.spectrum_model.getBackgroundColor());
		else
			g.setColor(Color.WHITE);
		g.fillRect(3, 3, this.getWidth() - 6, this.getHeight() - 6);

		// Axis and labels
		g.setFont(label_font);
		FontMetrics fm = g.getFontMetrics();
		int font_height = fm.getHeight(); // Note baseline!
		if (!print)
			g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
		else
			g.setColor(Color.BLACK);
		g.drawLine(y_start, x_level, y_end, x_level); // X-axis
		g.drawLine(y_start, x_level - 1, y_end, x_level - 1); // X-axis
		if (print)
			g.drawLine(y_start, x_start, y_end, x_start);

		// With the grid on, the start row moves up by the full plot height, so each quarter tick
		// is drawn across the plot as a grid line.
		int x_line_start = x_level;
		if (spectrum_mvc.model.draw_grid)
			x_line_start = x_line_start + (x_start - x_end);

		g.drawLine(y_start, x_level, y_start, x_level + tick_length);
		String x_label = spectrum_mvc.actions.trimDoubleToSize(x0, 3);
		int font_width = fm.stringWidth(x_label);
		g.drawString(x_label, y_start - font_width / 2, x_level + tick_length + 2 * font_height / 3);
		g.drawLine((int) (y_start + (y_end - y_start) * (.25)), x_line_start,
				(int) (y_start + (y_end - y_start) * (.25)), x_level + tick_length);
		x_label = spectrum_mvc.actions.trimDoubleToSize(x1, 3);
		font_width = fm.stringWidth(x_label);
		g.drawString(x_label, (int) (y_start + (y_end - y_start) * (.25)) - font_width / 2,
				x_level + tick_length + 2 * font_height / 3);
		g.drawLine((int) (y_start + (y_end - y_start) * (.5)), x_line_start, (int) (y_start + (y_end - y_start) * (.5)),
				x_level + tick_length);
		x_label = spectrum_mvc.actions.trimDoubleToSize(x2, 3);
		font_width = fm.stringWidth(x_label);
		g.drawString(x_label, (int) (y_start + (y_end - y_start) * (.5)) - font_width / 2,
				x_level + tick_length + 2 * font_height / 3);
		g.drawLine((int) (y_start + (y_end - y_start) * (.75)), x_line_start,
				(int) (y_start + (y_end - y_start) * (.75)), x_level + tick_length);
		x_label = spectrum_mvc.actions.trimDoubleToSize(x3, 3);
		font_width = fm.stringWidth(x_label);
		g.drawString(x_label, (int) (y_start + (y_end - y_start) * (.75)) - font_width / 2,
				x_level + tick_length + 2 * font_height / 3);
		g.drawLine(y_end, x_line_start, y_end, x_level + tick_length);
		x_label = spectrum_mvc.actions.trimDoubleToSize(x4, 3);
		font_width = fm.stringWidth(x_label);
		g.drawString(x_label, y_end - font_width / 2, x_level + tick_length + 2 * font_height / 3);
		g.drawLine(y_level, x_start, y_level, x_end); // Y-axis
		g.drawLine(y_level - 1, x_start, y_level - 1, x_end); // Y-axis
		if (print)
			g.drawLine(y_end, x_start, y_end, x_end);
		if (yLabels == null)
			System.out.println("????");

		// Spaces the y labels evenly over the plot height, one step per gap. Five labels over 350
		// pixels gives 87.5 pixels per step.
		Double y_offset = ((double) (x_end - x_start)) / (yLabels.length - 1);

		int y_line_start = y_level;
		if (spectrum_mvc.model.draw_grid)
			y_line_start = y_line_start + (y_end - y_start);

		// Only inner labels are drawn here, in reverse order, because yLabels[0] belongs at the
		// bottom row x_end and the last label at the top row x_start; both ends are drawn after
		// the loop.
		for (int i = 1; i < yLabels.length - 1; i++) {
			g.drawLine(y_line_start, (int) (y_offset * i + x_start), y_level - tick_length,
					(int) (y_offset * i + x_start));
			font_width = fm.stringWidth(yLabels[yLabels.length - 1 - i]);
			g.drawString(yLabels[yLabels.length - 1 - i], y_level - tick_length - font_width - 2,
					(int) ((y_offset * i) + x_start) + font_height / 4);
		}
		// The x-axis unit reads "Channels" unless calibration is shown, in which case the model's
		// calibration units are used.
		String units = new String("Channels");

		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
			units = spectrum_mvc.spectrum_model.getCalibrationUnits();
		}
		font_width = fm.stringWidth(units);
		g.drawString(units, (int) (y_start + (y_end - y_start) * (.5)) - font_width / 2,
				x_end + tick_length + 4 * font_height / 3);

		g.drawLine(y_line_start, x_start, y_level - tick_length, x_start);
		font_width = fm.stringWidth(yLabels[yLabels.length - 1]);
		g.drawString(yLabels[yLabels.length - 1], y_level - tick_length - font_width - 2, x_start + font_height / 4);
		g.drawLine(y_level, x_end, y_level - tick_length, x_end);
		font_width = fm.stringWidth(yLabels[0]);
		g.drawString(yLabels[0], y_level - tick_length - font_width - 2, x_end + font_height / 4);
		return x_level;
	}

	/**
	 * Centers the spectrum name across the panel, with its baseline one font height below the top
	 * edge.
	 */
	public void drawSpectrumLabel(Graphics g) {
		String label = spectrum_mvc.model.getSpectrumName();
		g.setFont(label_font);
		g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
		FontMetrics fm = g.getFontMetrics();
		int font_height = fm.getHeight(); // Note baseline
		int font_width = fm.stringWidth(label);
		int x_location = (this.getWidth() / 2) - (font_width / 2);
		g.drawString(label, x_location, font_height);
	}

	/**
	 * Plots each channel in the visible window as a small square, with ROI fills, a live preview
	 * of a dragged ROI, and the selected-channel tick. bg picks yellow dots and print picks black.
	 * The highlight parameter hides the field of the same name.
	 */
	public void drawDots(Graphics g, int highlight, boolean bg, boolean print) {
		// Even array locations are counts, odd array locations are ROI #
		int start_x = -1;
		int start_y = -1;
		int end_x = -1;
		int end_y = -1;

		// In log mode a count c is drawn at log10(c) / log10(2^24) of the plot height, about
		// log10(c) / 7.22, so 2^24 counts reach the top and 0 counts sit on the axis.
		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
		y_max_read = spectrum_mvc.model.getLinearScale();
		boolean show_roi = spectrum_mvc.spectrum_model.isShowingROIs();
		spectrum_mvc.model.getIntegralROI();
		// Negative to account for screen to plot coordinate change.
		x_offset = (-(((double) (y_start - y_end)) / ((double) (draw_range))));
		// Negative to account for screen to plot coordinate change.
		y_offset = (-(((double) (x_end - x_start)) / (double) y_max_read));
		// x_offset is pixels per channel, and y_offset is a negative number of pixels per count,
		// because screen rows grow downward. With y_start 40, y_end 760 and 1024 channels,
		// x_offset is about 0.703; with a 350-pixel plot and y_max_read 250, a count of 125 sits
		// 175 pixels above x_end.
		y_size = x_end - x_start;
		// During an ROI drag, roi_end is clamped to the data and the dragged span is turned into
		// pixel columns, swapped so start_x is at most end_x. Otherwise both stay -1, and the
		// yellow fill check below matches no dot inside the plot.
		if (allow_roi == true && was_dragged == true && spectrum_mvc.spectrum_model.isShowingROIs() == true) {
			if (roi_end < 0)
				roi_end = 0;
			if ((spectrum_data).length / 2 - 1 < roi_end)
				roi_end = (spectrum_data).length / 2 - 1;
			long reading = spectrum_data[roi_start * 2];
			start_x = (int) ((x_offset * (roi_start - start_channel)) + y_start);
			start_y = (int) ((y_offset * reading) + x_end);
			reading = spectrum_data[roi_end * 2];
			end_x = (int) ((x_offset * (roi_end - start_channel)) + y_start);
			end_y = (int) ((y_offset * reading) + x_end);
			if (start_x > end_x) {
				int t = start_x;
				start_x = end_x;
				end_x = t;
			}
		}

		// Draws nothing when the data holds fewer channels than end_channel, for example after the
		// window grows beyond the current array.
		if ((spectrum_data).length / 2 < end_channel)
			return;

		Color dot_color;
		if (print)
			dot_color = Color.BLACK;
		else if (bg == true)
			dot_color = Color.YELLOW;
		else
			dot_color = spectrum_mvc.spectrum_model.getSpectrumColor();
		g.setColor(dot_color);

		for (int i = start_channel * 2; i < end_channel * 2; i += 2) { // Count and ROI # per channel
			long reading = spectrum_data[i];
			int xDot;
			int yDot;

			// Linear counts above full scale wrap by modulo, so 300 on a 250 scale plots at 50.
			// The channel at conversion gain minus 1 is exempt from wrapping.
			if (spectrum_mvc.model.log == false &&
					reading > y_max_read && (i / 2 != (spectrum_mvc.model.getCurrentConversionGain()) - 1)) {
				reading %= y_max_read;
			}

			if (spectrum_mvc.model.getLog() == false) {
				xDot = (int) ((x_offset * ((i / 2) - start_channel)) + y_start);
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				xDot = (int) ((x_offset * ((i / 2) - start_channel)) + y_start);
				yDot = (int) ((-y_size * (percent)) + x_end);
			}

			// A 3-pixel dot is shifted up and left by one pixel so it is centred on the computed
			// point.
			int pixel_size = spectrum_mvc.model.getPixelSize();
			if (pixel_size == 3) {
				xDot--;
				yDot--;
			}
			g.setColor(dot_color);
			g.fillRect(xDot, yDot, pixel_size, pixel_size);
			// A channel inside a shown ROI gets a 2-pixel fill from the dot down to near the axis.
			// With a highlight set, the highlighted ROI turns yellow and every other ROI turns
			// light gray; an ROI with no color gets no fill.
			if (spectrum_data[i + 1] != 0 && show_roi == true) {
				Color roi_color = spectrum_mvc.spectrum_model.getROIColor((int) spectrum_data[i + 1]);
				if (highlight == -1) {
					if (roi_color != null) {
						g.setColor(roi_color);
						g.drawLine(xDot, yDot + 2, xDot, x_end - 2);
						g.drawLine(xDot + 1, yDot + 2, xDot + 1, x_end - 2);
					}
				} else {
					if (spectrum_data[i + 1] == highlight) {
						if (roi_color != null) {
							roi_color = Color.YELLOW;
							g.setColor(roi_color);
							g.drawLine(xDot, yDot + 2, xDot, x_end);
							g.drawLine(xDot + 1, yDot + 2, xDot + 1, x_end);
						}
					} else {
						if (roi_color != null) {
							roi_color = Color.LIGHT_GRAY;
							g.setColor(roi_color);
							g.drawLine(xDot, yDot + 2, xDot, x_end);
							g.drawLine(xDot + 1, yDot + 2, xDot + 1, x_end);
						}
					}
				}
				g.setColor(Color.WHITE);
			}
			// Channels inside the ROI being dragged get a yellow line down to the axis, previewing
			// the region before release.
			if (xDot >= start_x && xDot <= end_x) {
				g.setColor(Color.YELLOW);
				g.drawLine(xDot, yDot, xDot, x_level);
				g.setColor(Color.WHITE);
			}
		}

		// The selected-channel tick goes on the main spectrum, or on the background spectrum only
		// when the main spectrum is hidden, so it is not drawn twice.
		int mark = spectrum_mvc.actions.getSelectedChannel();

		if (mark != -1 && (!bg || (bg && !spectrum_mvc.model.isShowingMainSpectrum()))) {

			// A selected channel outside the window slides the window to include it while keeping
			// its width. A window of 0 to 256 with the mark at 300 becomes 44 to 300.
			if (mark > end_channel) {
				end_channel = mark;
				start_channel = end_channel - draw_range;
				repaint();
			} else {
				if (mark < start_channel) {
					start_channel = mark;
					end_channel = start_channel + draw_range;
					repaint();
				}
			}

			// Draw the selected channel marker
			long reading = spectrum_data[mark * 2];
			int yDot;
			if (spectrum_mvc.model.getLog() == false) {
				if (spectrum_mvc.model.log == false &&
						reading > y_max_read)
					reading = reading % y_max_read;
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				yDot = (int) ((-y_size * (percent)) + x_end);
			}
			int xDot = (int) ((x_offset * (mark - start_channel)) + y_start);
			g.setColor(Color.WHITE);
			g.drawLine(xDot, yDot, xDot, yDot - 20);
			g.drawLine(xDot + 1, yDot, xDot + 1, yDot - 20);
		}
	}

	/**
	 * Draws each set mark as a downward triangle: tip 20 pixels above the point, 20-pixel base 40
	 * pixels above, and the label baseline 45 pixels above. It reuses the scale fields from the
	 * last drawDots, and unlike drawDots it does not wrap linear counts above full scale.
	 */
	protected void drawMarks(Graphics g) {
		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
		g.setFont(label_font);
		FontMetrics fm = g.getFontMetrics();
		fm.getHeight();

		g.setColor(spectrum_mvc.spectrum_model.getAxisColor());

		if (mark1 != -1) {
			int xDot;
			int yDot;
			int font_width;
			long reading = spectrum_data[mark1 * 2];

			if (spectrum_mvc.model.getLog() == false) {
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				yDot = (int) ((-y_size * (percent)) + x_end);
			}
			xDot = (int) ((x_offset * (mark1 - start_channel)) + y_start);

			Point p1 = new Point(xDot, yDot - 20);
			Point p2 = new Point(xDot + 10, yDot - 40);
			Point p3 = new Point(xDot - 10, yDot - 40);
			int xs[] = { p1.x, p2.x, p3.x };
			int ys[] = { p1.y, p2.y, p3.y };
			Polygon m1 = new Polygon(xs, ys, xs.length);
			g.fillPolygon(m1);
			g.drawLine(xDot, yDot, xDot, yDot - 20);

			if (eng1 != null) {
				font_width = fm.stringWidth(eng1);
				g.drawString(eng1, xDot - font_width / 2, yDot - 45);
			}
		}

		if (mark2 != -1) {
			int xDot;
			int yDot;
			int font_width;
			long reading = spectrum_data[mark2 * 2];

			if (spectrum_mvc.model.getLog() == false) {
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				yDot = (int) ((-y_size * (percent)) + x_end);
			}
			xDot = (int) ((x_offset * (mark2 - start_channel)) + y_start);

			Point p1 = new Point(xDot, yDot - 20);
			Point p2 = new Point(xDot + 10, yDot - 40);
			Point p3 = new Point(xDot - 10, yDot - 40);
			int xs[] = { p1.x, p2.x, p3.x };
			int ys[] = { p1.y, p2.y, p3.y };
			Polygon m2 = new Polygon(xs, ys, xs.length);
			g.fillPolygon(m2);
			g.drawLine(xDot, yDot, xDot, yDot - 20);

			if (eng2 != null) {
				font_width = fm.stringWidth(eng2);
				g.drawString(eng2, xDot - font_width / 2, yDot - 45);
			}
		}

		if (mark3 != -1) {
			int xDot;
			int yDot;
			int font_width;
			long reading = spectrum_data[mark3 * 2];

			if (spectrum_mvc.model.getLog() == false) {
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				yDot = (int) ((-y_size * (percent)) + x_end);
			}
			xDot = (int) ((x_offset * (mark3 - start_channel)) + y_start);

			Point p1 = new Point(xDot, yDot - 20);
			Point p2 = new Point(xDot + 10, yDot - 40);
			Point p3 = new Point(xDot - 10, yDot - 40);
			int xs[] = { p1.x, p2.x, p3.x };
			int ys[] = { p1.y, p2.y, p3.y };
			Polygon m3 = new Polygon(xs, ys, xs.length);
			g.fillPolygon(m3);
			g.drawLine(xDot, yDot, xDot, yDot - 20);

			if (eng3 != null) {
				font_width = fm.stringWidth(eng3);
				g.drawString(eng3, xDot - font_width / 2, yDot - 45);
			}
		}
	}

	/**
	 * Marks the current peak with a triangle, an activity label in microcuries, the isotope name,
	 * and a bracket spanning the counting range from count_start to count_end.
	 */
	public void drawMeasurement(Graphics g, Peak p) {

		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
		g.setFont(label_font);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
		double activity = spectrum_mvc.actions.isotope_activity.calculateActivity();
		int peak = p.accepted_peak;

		// An accepted_peak of -1 means the channel comes from p.energy, mapped through the
		// calibration when one is shown, or else used directly as a channel.
		if (peak == -1) { // Highlight the region!
			double energy = p.energy;
			if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
				peak = spectrum_mvc.spectrum_model.energyToChannel(energy);
			} else
				peak = (int) energy;
		}
		int count_end = p.count_end;
		int count_start = p.count_start;

		// A count_start of -1 is derived here. For example, energy 662 with p.start_channel 20
		// gives 642, which is then mapped to a channel when calibration is shown.
		if (p.count_start == -1) {
			if ((p.accepted_peak > 0) && (p.count_start > 0)) {
				count_start = p.accepted_peak - p.count_start;
			} else
				count_start = (int) (p.energy - p.start_channel);
			if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
				count_start = spectrum_mvc.spectrum_model.energyToChannel(count_start);
			}
		}

		// A count_end of -1 is derived the same way, by adding p.end_channel to the energy.
		if (p.count_end == -1) {
			if ((p.accepted_peak > 0) && (p.count_end > 0)) {
				count_end = p.accepted_peak + p.count_end;
			} else
				count_end = (int) p.energy + (int) p.end_channel;
			if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
				count_end = spectrum_mvc.spectrum_model.energyToChannel(count_end);
			}
		}

		///////////////////
		// Check data range.
		if ((peak * 2) >= (spectrum_data).length)
			return;
		// Together with the peak check, these bounds checks leave the measurement undrawn, rather
		// than indexing outside spectrum_data, when the peak or either bracket end falls outside
		// the data.
		if ((count_end * 2) >= (spectrum_data).length)
			return;
		if ((count_start * 2) < 0)
			return;
		///////////////////

		if (peak != -1) {
			long reading = spectrum_data[peak * 2];

			int yDot;
			int xDot;
			if (spectrum_mvc.model.getLog() == false) {
				yDot = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0) {
					percent = Math.log10((double) reading) / max_log;
				} else
					percent = 0;
				yDot = (int) ((-y_size * (percent)) + x_end);
			}
			xDot = (int) ((x_offset * (peak - start_channel)) + y_start);

			Point p1 = new Point(xDot, yDot - 20);
			Point p2 = new Point(xDot + 10, yDot - 40);
			Point p3 = new Point(xDot - 10, yDot - 40);
			int xs[] = { p1.x, p2.x, p3.x };
			int ys[] = { p1.y, p2.y, p3.y };
			Polygon m1 = new Polygon(xs, ys, xs.length);
			g.fillPolygon(m1);
			g.drawLine(xDot, yDot, xDot, yDot - 20);

			String act = spectrum_mvc.actions.trimDouble(activity, 3) + " \u00b5Ci";
			if (act != null) {
				int font_width = fm.stringWidth(act);
				g.drawString(act, xDot - font_width / 2, yDot - 45);
			}

			int height = fm.getHeight();
			// Zero activity adds a "No Peak in Range" line and doubles the label offset, so the
			// isotope name moves one line higher.
			if (activity == 0) {
				String no_activity_peak = "No Peak in Range";
				int font_width = fm.stringWidth(no_activity_peak);
				g.drawString(no_activity_peak, xDot - font_width / 2, yDot - 45 - fm.getHeight());
				height = height + height;
			}

			// The name is the peak's symbol and mass joined by a hyphen.
			String name = p.symbol + "-" + p.mass;

			if (name != null) {
				int font_width = fm.stringWidth(name);
				g.drawString(name, xDot - font_width / 2, yDot - 45 - height);
			}

			reading = spectrum_data[count_start * 2];
			int y_count_start;
			if (spectrum_mvc.model.getLog() == false) {
				y_count_start = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				y_count_start = (int) ((-y_size * (percent)) + x_end);
			}
			int x_count_start = (int) ((x_offset * (count_start - start_channel)) + y_start);
			// Both bracket sides run from the bar 20 pixels above the peak down to the axis, and
			// are joined by the horizontal bar drawn last.
			g.drawLine(x_count_start, yDot - 20, x_count_start, x_end);

			reading = spectrum_data[count_end * 2];
			int y_count_end;
			if (spectrum_mvc.model.getLog() == false) {
				y_count_end = (int) ((y_offset * reading) + x_end);
			} else {
				double percent;
				if (reading != 0)
					percent = Math.log10((double) reading) / max_log;
				else
					percent = 0;
				y_count_end = (int) ((-y_size * (percent)) + x_end);
			}
			int x_count_end = (int) ((x_offset * (count_end - start_channel)) + y_start);
			g.drawLine(x_count_end, yDot - 20, x_count_end, x_end);

			g.drawLine(x_count_start, yDot - 20, x_count_end, yDot - 20);
		}
	}

	/**
	 * Asks actions for every peak found in the model's current spectrum and draws a labelled line
	 * at each one, orange on screen and black for print.
	 */
	protected void drawPeaks2(Graphics g, boolean print) {
		long[] spectrum = spectrum_mvc.model.getSpectrum();
		Integer[] peaks = spectrum_mvc.actions.getAllPeaksG(spectrum);
		Color peak_color = Color.ORANGE;
		if (print)
			peak_color = Color.BLACK;

		if (peaks != null) {
			for (Integer peak : peaks) {
				drawChannelLine(g, peak, peak_color);
			}
		}
		// Clears spectrum_cleared once peaks have been drawn since the last clearSpectrum.
		if (spectrum_cleared)
			spectrum_cleared = false;
	}

	/**
	 * Draws a line from the channel's plotted count down to the axis, a 40-pixel crossbar
	 * line_offset above the point, and a label with the channel number or its energy to two
	 * decimals. It uses the scale fields from the last drawDots.
	 */
	protected void drawChannelLine(Graphics g, int channel, Color c) {
		long reading = spectrum_data[channel * 2];
		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
		int yDot;
		int xDot;
		FontMetrics fm = g.getFontMetrics();

		// Channels outside the visible window draw nothing.
		if (!(start_channel <= channel && end_channel >= channel ))
			return;
		
		// Wraps linear counts above full scale the same way drawDots does, so the line ends on the
		// dot it belongs to.
		if (spectrum_mvc.model.log == false &&
				(reading > y_max_read)) {
			reading = reading % y_max_read;
		}

		if (spectrum_mvc.model.getLog() == false) {
			yDot = (int) ((y_offset * reading) + x_end);
		} else {
			double percent;
			if (reading != 0)
				percent = Math.log10((double) reading) / max_log;
			else
				percent = 0;
			yDot = (int) ((-y_size * (percent)) + x_end);
		}
		xDot = (int) ((x_offset * (channel - start_channel)) + y_start);

		g.setColor(c);
		g.drawLine(xDot, yDot, xDot, x_end);

		g.setColor(c);
		g.drawLine(xDot, yDot - line_offset, xDot, yDot);
		g.drawLine(xDot - 20, yDot - line_offset, xDot + 20, yDot - line_offset);
		String s;
		if (spectrum_mvc.spectrum_model.getCalibrationState() != SpectrumModel.NOT_CALIBRATE) {
			Double energy = spectrum_mvc.spectrum_model.channelToEnergy(channel);
			s = spectrum_mvc.actions.trimDouble(energy, 2);
		} else
			s = Integer.toString(channel);

		int font_width = fm.stringWidth(s);
		g.drawString(s, xDot - font_width / 2 + 2, yDot - line_offset);
	}

	/**
	 * Draws the LLDR triangle pointing left and the ULDR triangle pointing right below the axis,
	 * and stores both polygons for mousePressed to hit-test. A value outside the window is drawn
	 * at the window edge; with the window starting at 100, an LLDR at channel 50 appears at 100.
	 */
	protected void drawDiscriminators(Graphics g) {
		int down_shift = 40;
		Point p1;
		Point p2;
		Point p3;
		// This local scale hides the x_offset field, so the triangles do not depend on drawDots
		// having run.
		double x_offset = (-(((double) (y_start - y_end)) / ((double) (draw_range))));
		int xDot;
		int lldr_translated = convertDiscriminatorValueToChannel(lldr_value);
		if (start_channel > lldr_translated)
			lldr_translated = start_channel;
		else if (end_channel < lldr_translated)
			lldr_translated = end_channel;
		xDot = (int) ((x_offset * (lldr_translated - start_channel)) + y_start);
		int yDot = x_end;
		// Pull the triangles up until they fit inside the panel
		while (((yDot + down_shift) > ((this.getHeight()) - 5)) && (down_shift > 20))
			down_shift--;
		// down_shift starts at 40 and shrinks, to no less than 20, until the triangle's bottom
		// sits at least 5 pixels inside the panel.
		p1 = new Point(xDot, yDot + (down_shift - 20));
		p2 = new Point(xDot, yDot + down_shift);
		p3 = new Point(xDot - 20, yDot + down_shift);
		int xs[] = { p1.x, p2.x, p3.x };
		int ys[] = { p1.y, p2.y, p3.y };
		lldr_triangle = new Polygon(xs, ys, xs.length);
		// A grabbed triangle is filled, gets a guide line across the full plot height, and shows
		// its energy beside it.
		if (lldr_grabbed) {
			g.setColor(spectrum_mvc.spectrum_model.getSpectrumColor());
			g.fillPolygon(lldr_triangle);
			g.drawPolygon(lldr_triangle);
			g.drawLine(xDot, x_start, xDot, x_end);
			FontMetrics fm = g.getFontMetrics();
			int val = (int) (spectrum_mvc.spectrum_model.discriminatorToEnergy(lldr_value));
			String s = Integer.toString(val);
			fm.stringWidth(s);
			g.drawString(s, xDot + 5, yDot + down_shift);
		} else {
			g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
			g.drawPolygon(lldr_triangle);
		}
		// Short stem linking the axis to the triangle.
		g.drawLine(xDot, yDot, xDot, yDot + 20);

		int uldr_translated = convertDiscriminatorValueToChannel(uldr_value);
		if (start_channel > uldr_translated)
			uldr_translated = start_channel;
		else if (end_channel < uldr_translated)
			uldr_translated = end_channel;
		xDot = (int) ((x_offset * (uldr_translated - start_channel)) + y_start);
		p1 = new Point(xDot, yDot + (down_shift - 20));
		p2 = new Point(xDot, yDot + down_shift);
		p3 = new Point(xDot + 20, yDot + down_shift);
		int uxs[] = { p1.x, p2.x, p3.x };
		int uys[] = { p1.y, p2.y, p3.y };
		uldr_triangle = new Polygon(uxs, uys, uxs.length);

		if (uldr_grabbed) {
			g.setColor(spectrum_mvc.spectrum_model.getSpectrumColor());
			g.fillPolygon(uldr_triangle);
			g.drawPolygon(uldr_triangle);
			g.drawLine(xDot, x_start, xDot, x_end);
			FontMetrics fm = g.getFontMetrics();
			int val = (int) (spectrum_mvc.spectrum_model.discriminatorToEnergy(uldr_value));
			String s = Integer.toString(val);
			int font_width = fm.stringWidth(s);
			g.drawString(s, xDot - (font_width + 5), yDot + down_shift);
		} else {
			g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
			g.drawPolygon(uldr_triangle);
		}
		g.drawLine(xDot, yDot, xDot, yDot + 20);
	}

	/**
	 * For every selected isotope in the library, maps each peak energy to a channel and draws a
	 * 2-pixel line there with the isotope name at -45 degrees. It recomputes the scale fields
	 * itself instead of relying on drawDots.
	 */
	public void drawIsotopes(Graphics g, boolean print) {
		int y_bump = 0;
		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));

		y_max_read = spectrum_mvc.model.getLinearScale();

		// When peak lines are shown, names move up 10 pixels more so they clear the peak
		// crossbars.
		if (spectrum_mvc.spectrum_model.isShowingPeaks())
			y_bump = 10;

		// Negative to account for screen to plot coordinate change.
		x_offset = (-(((double) (y_start - y_end)) / ((double) (draw_range))));
		// Negative to account for screen to plot coordinate change.
		y_offset = (-(((double) (x_end - x_start)) / (double) y_max_read));
		y_size = x_end - x_start;
		IsotopeData[] iso = spectrum_mvc.model.getIsotopeLibrary();
		int iso_count = iso.length;
		if (!print)
			g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
		else
			g.setColor(Color.BLACK);

		for (int i = 0; i < iso_count; i++) {
			
			if (iso[i].isSelected()) {
				int peaks = iso[i].getNumberOfPeaks();
				for (int j = 0; j < peaks; j++) {

					int channel = spectrum_mvc.spectrum_model.energyToChannel(iso[i].getEnergyOfPeak(j));
					// Peaks outside the window, or beyond the loaded data, are skipped.
					if (!(start_channel <= channel && end_channel >= channel) || 
							channel * 2 >= spectrum_data.length)
						continue;
					
					long reading = spectrum_data[channel * 2];
					int xDot;
					int yDot;
					if (spectrum_mvc.model.log == false &&
							reading > y_max_read) {
						reading = reading % y_max_read;
					}
					if (spectrum_mvc.model.getLog() == false) {
						xDot = (int) ((x_offset * (channel - start_channel)) + y_start);
						yDot = (int) ((y_offset * reading) + x_end);
					} else {
						double percent;
						// Log mode uses the unwrapped count, because wrapping only applies to the
						// linear plot.
						if (spectrum_data[channel * 2] != 0)
							percent = Math.log10((double) spectrum_data[channel * 2]) / max_log;
						else
							percent = 0;
						xDot = (int) ((x_offset * (channel - start_channel)) + y_start);
						yDot = (int) ((-y_size * (percent)) + x_end);
					}
					g.drawLine(xDot, yDot + 2, xDot, x_end);
					g.drawLine(xDot + 1, yDot + 2, xDot + 1, x_end);
					drawAngledText(g, iso[i].getName(), xDot, yDot - y_bump - line_offset, -45);
				}
			}
		}
	}

	/**
	 * Draws text rotated about its own start point. It copies the current transform, translates to
	 * the point, rotates by angle converted to radians (-45 gives -pi/4, text rising to the
	 * right), and then restores the original transform so later drawing is unaffected.
	 */
	protected void drawAngledText(Graphics g, String text, int x, int y, double angle) {
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform old_at = ((Graphics2D) g).getTransform();
		AffineTransform at = new AffineTransform(old_at);
		at.translate(x, y);
		at.rotate((angle / 360) * Math.PI * 2);
		g2d.setTransform(at);
		g2d.drawString(text, 0, 0);
		g2d.setTransform(old_at);
	}

	/**
	 * Labels the integral ROI with the preset gross-count target, placed over the ROI centroid. It
	 * returns without drawing when there is no ROI data or its gross count is zero, and it reuses
	 * the scale fields from the last drawDots.
	 */
	protected void drawIntegral(Graphics g, int preset_integral) {
		int y_bump = 0;
		Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
		int roi = spectrum_mvc.model.getIntegralROI();
		ROIData rd = spectrum_mvc.actions.getROIData(roi);
		if (rd == null || rd.gross == 0)
			return; // No ROI!
		y_bump += 10;
		int channel = spectrum_mvc.spectrum_model.energyToChannel(rd.centroid);
		// A centroid outside the window is moved to the nearest window edge while part of the ROI
		// is still visible. With the window 0 to 512, a centroid at 600 and an ROI starting at
		// 500, the label sits at 512.
		if (end_channel < channel) // Redraw
		{
			if (end_channel <= rd.start_channel)
				return; // Not currently shown...
			else
				channel = end_channel;
		} else if (start_channel > channel) {
			if (start_channel > rd.end_channel)
				return; // Not currently shown...
			else
				channel = start_channel;
		}
		if (channel * 2 >= spectrum_data.length)
			return;
		long reading = spectrum_data[channel * 2];
		int xDot;
		int yDot;
		if (spectrum_mvc.model.log == false &&
				reading > y_max_read) {
			reading = reading % y_max_read;
		}

		if (spectrum_mvc.model.getLog() == false) {
			xDot = (int) ((x_offset * (channel - start_channel)) + y_start);
			yDot = (int) ((y_offset * reading) + x_end);
		} else {
			double percent;
			if (spectrum_data[channel * 2] != 0)
				percent = Math.log10((double) spectrum_data[channel * 2]) / max_log;
			else
				percent = 0;
			xDot = (int) ((x_offset * (channel - start_channel)) + y_start);
			yDot = (int) ((-y_size * (percent)) + x_end);

		}
		FontMetrics fm = g.getFontMetrics();
		DecimalFormat df = new DecimalFormat(",###");
		String integral_label = "Preset Integral";
		String integral_count = df.format((long) preset_integral);
		String integral_count_label = " Gross Counts";
		int label_length = fm.stringWidth(integral_label);
		int count_length = fm.stringWidth(integral_count + integral_count_label);
		int integral_label_position = xDot - label_length / 2;
		int integral_count_position = xDot - count_length / 2;

		if (spectrum_mvc.spectrum_model.isShowingPeaks()) {
			System.out.println("Bump Y");
			y_bump += fm.getAscent();
		}

		// Keeps both labels horizontally between 10 pixels right of y_start and y_end.
		if (integral_label_position < y_start + 10)
			integral_label_position = y_start + 10;
		if (integral_count_position < y_start + 10)
			integral_count_position = y_start + 10;
		if (integral_label_position + label_length > y_end)
			integral_label_position = y_end - label_length;
		if (integral_count_position + count_length > y_end)
			integral_count_position = y_end - count_length;

		// The count is drawn in the ROI's color, and the surrounding text in the spectrum color.
		g.setColor(spectrum_mvc.spectrum_model.getSpectrumColor());
		g.drawString(integral_label, integral_label_position, yDot - y_bump - fm.getHeight());
		g.drawString(integral_count_label, integral_count_position + fm.stringWidth(integral_count), yDot - y_bump);
		g.setColor(spectrum_mvc.spectrum_model.getROIColor(roi));
		g.drawString(integral_count, integral_count_position, yDot - y_bump);
	}

	/**
	 * Draws a rounded box beside the cursor with the ROI's net and gross counts in the left column
	 * and FWHM and centroid in the right column. It returns early when actions has no data for
	 * ROI_popup.
	 */
	protected void drawROIPopup(Graphics g) {
		Graphics old = g;
		Font f = g.getFont();
		String name = f.getName();
		Font font = f;
		// Uses the current font two points smaller.
		f = new Font(name, Font.PLAIN, f.getSize() - 2);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		ROIData roi_data = spectrum_mvc.actions.getROIData(ROI_popup);
		if (roi_data == null)
			return;
		String net_counts = "Net Counts: " + df.format(roi_data.net);
		String gross_counts = "Gross Counts: " + df.format(roi_data.gross);
		String fwhm;
		String cent;
		// With calibration shown, FWHM and centroid come from the model's precise conversions to
		// three decimals; in either mode a zero FWHM is shown as "--".
		if (spectrum_mvc.spectrum_model.isShowingCalibration()) {
			Point2D.Double fwhm_point = new Point2D.Double(roi_data.fwhm_high, roi_data.fwhm_low);
			double d = spectrum_mvc.spectrum_model.getPerciseFWHMValue(fwhm_point);
			fwhm = "FWHM: " + spectrum_mvc.actions.trimDouble(d, 3);
			if (d == 0) {
				fwhm = "FWHM: --";
			}
			double c = spectrum_mvc.spectrum_model.getPerciseChannelValue(roi_data.raw_centroid);
			cent = "Centroid: " + spectrum_mvc.actions.trimDouble(c, 3);
		} else {
			fwhm = "FWHM: " + roi_data.fwhm;
			cent = "Centroid: " + roi_data.centroid;
			if (roi_data.fwhm == 0) {
				fwhm = "FWHM: --";
			}
		}
		int str_width1 = fm.stringWidth(net_counts);
		int str_width2 = fm.stringWidth(gross_counts);
		int font_height = fm.getHeight(); // Baseline

		int second_start;
		int pop_width = 20;
		// The box width is 20 pixels plus the wider left-column string plus the wider right-column
		// string, and the right column starts after the wider left string.
		if (str_width1 > str_width2) {
			second_start = str_width1;
			pop_width = pop_width + str_width1;
		} else {
			second_start = str_width2;
			pop_width = pop_width + str_width2;
		}
		str_width1 = fm.stringWidth(cent);
		str_width2 = fm.stringWidth(fwhm);
		if (str_width1 > str_width2)
			pop_width = pop_width + str_width1;
		else
			pop_width = pop_width + str_width2;
		// The box opens 15 pixels right of the cursor, moves up if it would cross the axis, and
		// flips to the cursor's left if it would pass y_end.
		int pop_x_start = ROI_point.x + 15;
		int pop_height = font_height * 2 + 10;
		int pop_y_start = ROI_point.y;

		if (pop_y_start + pop_height > x_level)
			pop_y_start = x_level - pop_height;
		if (pop_x_start + pop_width > y_end)
			pop_x_start = pop_x_start - (pop_width + 20);

		// Shadows...
		g.setColor(Color.BLACK);
		// Four black outlines offset by 2 or 3 pixels form the shadow drawn behind the box.
		g.drawRoundRect(pop_x_start, pop_y_start + 2, pop_width, pop_height, 15, 15);
		g.drawRoundRect(pop_x_start + 2, pop_y_start, pop_width, pop_height, 15, 15);
		g.drawRoundRect(pop_x_start, pop_y_start + 3, pop_width, pop_height, 15, 15);
		g.drawRoundRect(pop_x_start + 3, pop_y_start, pop_width, pop_height, 15, 15);

		// Main -square
		g.setColor(spectrum_mvc.spectrum_model.getBackgroundColor());
		g.fillRoundRect(pop_x_start, pop_y_start, pop_width, pop_height, 15, 15);
		g.setColor(spectrum_mvc.spectrum_model.getAxisColor());
		g.drawRoundRect(pop_x_start, pop_y_start, pop_width, pop_height, 15, 15);
		g.drawRoundRect(pop_x_start + 1, pop_y_start, pop_width, pop_height, 15, 15);
		g.drawRoundRect(pop_x_start, pop_y_start + 1, pop_width, pop_height, 15, 15);

		// Print roi data.
		g.drawString(net_counts, pop_x_start + 5, pop_y_start + font_height);
		g.drawString(gross_counts, pop_x_start + 5, pop_y_start + font_height * 2);

		g.drawString(fwhm, (pop_x_start + 15) + second_start, pop_y_start + font_height);

		g.drawString(cent, (pop_x_start + 15) + second_start, pop_y_start + font_height * 2);

		g = old;
	}

	/**
	 * Points the panel at the given array, without copying it, and repaints. The array must follow
	 * the count and ROI slot layout.
	 */
	public void updateScreen(long spec[]) {
		spectrum_data = spec;
		repaint();
	}

	/**
	 * Scales to the stored 1024-step value; 500 becomes 512.
	 */
	public void updateLLDR(int i) {
		lldr_value = (int) ((double) i / discriminator_mod);
		repaint();
	}

	public void updateULDR(int i) {
		// Any input of 1023 or above is replaced with 1000 before scaling, so it is stored as
		// 1024.
		if (i >= 1023)
			i = 1000;
		uldr_value = (int) ((double) i / discriminator_mod);
		repaint();
	}
	
	/**
	 * Same scaling as updateLLDR and updateULDR, without the ULDR cap and without repainting.
	 */
	public void updateDiscriminators(int low, int high)
	{
		lldr_value = (int) ((double) low / discriminator_mod);
		uldr_value = (int) ((double) high / discriminator_mod);
	}

	public void clearSpectrum() {
		// A negative size leaves the current array in place; otherwise a zeroed array of 2 *
		// spectrum_size slots replaces it and spectrum_cleared is set.
		if (spectrum_size < 0)
			return;
		spectrum_data = new long[spectrum_size * 2];
		for (int i = 0; i < spectrum_size * 2; i++)
			spectrum_data[i] = 0;
		spectrum_cleared = true;
		repaint();
	}

	/**
	 * Turns a pixel column into a channel, makes it the selected channel, and passes it to the
	 * energy calibration dialog when that mode is on.
	 */
	protected void setChannelToPixelX(int x) {
		double x_offset = (-(((double) (y_start - y_end)) / ((double) (draw_range))));

		// Inverse of the x mapping, truncated toward zero. With y_start 40 and 0.703 pixels per
		// channel, pixel 400 gives channel 512 past start_channel.
		int channel = (int) ((x - y_start) / x_offset);
		channel = channel + start_channel;

		spectrum_mvc.actions.setSelectedChannel(channel);
		if(spectrum_mvc.model.getEnergyCalibrationMode())
			spectrum_mvc.dialogs.setEnergyCalChannel(channel);
	}

	/**
	 * Same mapping as setChannelToPixelX but with no side effects. Clicks outside the plot can
	 * yield channels outside the window or outside the data.
	 */
	protected int getChannelAtPixelX(int x) {
		double x_off = (-(((double) (y_start - y_end)) / ((double) (draw_range))));
		int channel = (int) ((x - y_start) / x_off);
		channel += start_channel;
		return channel;
	}

	protected int getLLDRChannel() {
		return 0;
	}

	/**
	 * Returns the screen row for a count. Unlike drawDots, linear counts are not wrapped; the log
	 * branch uses y_size from the last draw.
	 */
	protected int getCountHeight(long count) {
		int y_height;
		if (spectrum_mvc.model.getLog() == false) {
			// Negative to account for screen to plot coordinate change.
			double y_offset = (-(((double) (x_end - x_start)) / (double) y_max_read));
			y_height = (int) ((y_offset * count) + x_end);
		} else {

			Double max_log = Math.log10(Math.pow((double) 2, (double) 24));
			Double percent;
			if (count != 0)
				percent = Math.log10((double) count) / max_log; // Counts don't
																// need offsets
			else
				percent = 0.0;
			y_height = (int) ((percent) * -y_size + x_end);
		}
		return y_height;
	}

	/**
	 * Shows the ROI popup only while the cursor is over a channel in an ROI, between its plotted
	 * count and the axis, which is inside the filled area. Cursor positions outside the visible
	 * window leave the popup state unchanged.
	 */
	public void mouseMoved(MouseEvent e) {
		// Show ROI info box: Net, Gross, FWHM, Centroid
		int channel = getChannelAtPixelX(e.getX());
		if (!(channel < start_channel || channel > end_channel)) {
			int roi = spectrum_mvc.spectrum_model.getROIOfChannel(channel);
			// Screen rows grow downward, so a y at or past the count's row means the cursor is
			// below the dot.
			if ((roi != 0) && (e.getY() >= getCountHeight(spectrum_data[channel * 2])) && (e.getY() <= x_level)) {
				draw_ROI_popup = true;
				ROI_point = new Point(e.getX(), e.getY());
				ROI_popup = roi;
				repaint();
			} else {
				draw_ROI_popup = false;
				// Repaints once on leaving, and only if a popup was shown, so moving over empty
				// areas does not repaint on every event.
				if (ROI_popup != 0) {
					ROI_popup = 0;
					repaint(); // Gets rid of leftovers from shadows...
				}
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		// Check first for lldr interaction. If both, lldr wins.
		was_dragged = true;
		if (lldr_grabbed) {
			// Enforce min and max bounds per instrument.
			int channel = getChannelAtPixelX(e.getX());
			// The limits are checked as exclusive alternatives. A value below the model minimum is
			// raised, one above 767 is set to 767, and only otherwise is it capped at uldr_value.
			lldr_value = convertChannelToDiscriminatorValue(channel);

			int min_lldr = spectrum_mvc.model.getLLDRMinimum();

			if (lldr_value < min_lldr)
				lldr_value = min_lldr;
			else if (lldr_value > 767) // Maximum LLDR
				lldr_value = 767;
			else if (lldr_value > uldr_value)
				lldr_value = uldr_value;

			System.out.println("Exit LLDR = " + lldr_value);
			repaint();
		} else if (uldr_grabbed) {
			int channel = getChannelAtPixelX(e.getX());
			uldr_value = convertChannelToDiscriminatorValue(channel);
			// ULDR is capped at 1024 and kept at or above the LLDR.
			if (uldr_value > 1024)
				uldr_value = 1024;
			else if (uldr_value < lldr_value)
				uldr_value = lldr_value;
			repaint();
		} else if (allow_roi) {
			// Only roi_end tracks the drag; drawDots clamps it to the data when previewing.
			roi_end = getChannelAtPixelX(e.getX());
			repaint();
		} else if (channel_drag) {
			int channel = getChannelAtPixelX(e.getX());
			int max_channel = spectrum_mvc.model.getCurrentConversionGain();
			// Keeps the selected channel within 0 and conversion gain minus 1, and sends each
			// change to the energy calibration dialog when that mode is on.
			if (channel >= 0 && channel <= (spectrum_mvc.model.getCurrentConversionGain() - 1)) {
				spectrum_mvc.actions.setSelectedChannel(channel);
				if(spectrum_mvc.model.getEnergyCalibrationMode())
					spectrum_mvc.dialogs.setEnergyCalChannel(channel);
			}
			if (channel >= max_channel) {
				channel = max_channel - 1;
				spectrum_mvc.actions.setSelectedChannel(channel);
				if(spectrum_mvc.model.getEnergyCalibrationMode())
					spectrum_mvc.dialogs.setEnergyCalChannel(channel);
			}
			if (channel < 0) {
				channel = 0;
				spectrum_mvc.actions.setSelectedChannel(channel);
				if(spectrum_mvc.model.getEnergyCalibrationMode())
					spectrum_mvc.dialogs.setEnergyCalChannel(channel);
			}
		}
	}

	public void requestRepaint() {
		repaint();
	}

	/**
	 * A right click opens the shared popup menu at the cursor; both the normal path and the
	 * exception path show it, so clicks past the data still open it.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			int channel = getChannelAtPixelX(e.getX());
			try {
				getCountHeight(spectrum_data[channel * 2]);
				spectrum_mvc.gui.popup_menu.show(e.getComponent(), e.getX(), e.getY());
			} catch (Exception ex) {
				spectrum_mvc.gui.popup_menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		// Need to check if lldr grabbed
		int rec_y_start = (int) ((double) (this.getHeight()) * (.05));
		int rec_x_start = (int) ((double) (this.getWidth()) * (.05));
		int x_length = (int) ((double) (this.getWidth()) * (.9));
		int y_length = (int) ((double) (this.getHeight()) * (.875));
		// The hit area covers 5% margins, 90% of the width and 87.5% of the height. It is rebuilt
		// before the right-button check, so mouseReleased always finds it set after a press.
		channel_rect = new Rectangle(rec_x_start, rec_y_start, x_length, y_length);
		if (e.getButton() == MouseEvent.BUTTON3) {
			return;
		}
		// LLDR is tested before ULDR, so where the triangles overlap the LLDR is grabbed.
		if (lldr_triangle != null && lldr_triangle.contains(e.getPoint())) {
			lldr_grabbed = true;
			int min_lldr = spectrum_mvc.model.getLLDRMinimum();
			drag_start = e.getPoint();
			if (lldr_value < min_lldr) {
				lldr_value = min_lldr;
			}
			repaint();
		} else if (uldr_triangle != null && uldr_triangle.contains(e.getPoint())) {
			uldr_grabbed = true;
			drag_start = e.getPoint();
			repaint();
		} else {
			// Inside the plot, a press above the counts (unless the menu requested an ROI) or on a
			// channel already in an ROI drags the selected channel. Any other press starts a new
			// ROI at that channel.
			if (channel_rect.contains(e.getPoint())) {
				int channel = getChannelAtPixelX(e.getX());
				if ((e.getY() < getCountHeight(spectrum_data[channel * 2]) && !menu_allow_roi_request)
						|| (spectrum_data[channel * 2 + 1] != 0)) {
					// Grabbed above the counts or on a channel already in an ROI
					menu_allow_roi_request = false;
					channel_drag = true;
				} else {
					allow_roi = true;
					drag_start = e.getPoint(); // Grabbed under the counts: start
												// a new ROI
					roi_start = channel;
					menu_allow_roi_request = false;
				}
			}
		}
	}

	/**
	 * Commits whatever the press started, then clears every mode flag.
	 */
	public void mouseReleased(MouseEvent e) {
		// Check to see if the LLDR was selected in the range.
		if (e.getButton() == MouseEvent.BUTTON3) {
			return;
		}

		if (lldr_grabbed) {
			// Enforce min and max bounds per instrument.
			int channel = getChannelAtPixelX(e.getX());
			channel = convertChannelToDiscriminatorValue(channel);

			int min_lldr = spectrum_mvc.model.getLLDRMinimum();
			if (channel < min_lldr)
				channel = min_lldr;
			else if (channel > 767) // Maximum LLDR
				channel = 767;
			else if (channel > uldr_value)
				channel = uldr_value;
			// Converts the 1024-step value back to the caller's scale, rounding up; 512 *
			// 0.9765625 gives 500 for setLLDR.
			channel = (int) Math.ceil(channel * discriminator_mod);
			spectrum_mvc.actions.setLLDR(channel);
			lldr_grabbed = false;
		} else if (uldr_grabbed) {
			int channel = getChannelAtPixelX(e.getX());
			channel = convertChannelToDiscriminatorValue(channel);
			if (channel > 1024)
				channel = 1024;
			else if (channel < lldr_value)
				channel = lldr_value;
			// The ULDR goes through the same conversion, so the 1024 cap reaches setULDR as 1000.
			channel = (int) Math.ceil(channel * discriminator_mod);
			spectrum_mvc.actions.setULDR(channel);
			uldr_grabbed = false;
		} else if (channel_rect.contains(e.getPoint()) && !was_dragged) {
			draw_channel_rect = true;
			setChannelToPixelX(e.getX());
			repaint();
		} else {
			// A dragged ROI is sent to actions with its channels in ascending order; a drag that
			// ends on its start channel adds no ROI.
			if (was_dragged && allow_roi && spectrum_mvc.spectrum_model.isShowingROIs()) {
				// Add the dragged range as a new ROI
				if (roi_start > roi_end)
					spectrum_mvc.actions.setNextROI(roi_end, roi_start, true);
				else if (roi_start < roi_end)
					spectrum_mvc.actions.setNextROI(roi_start, roi_end, true);
			}
		}
		// The flags are reset after repaint is requested; the paint runs later and sees the
		// cleared state.
		repaint();
		draw_channel_rect = false;
		was_dragged = false;
		allow_roi = false;
		channel_drag = false;
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Resets the view to the full channel range of the new size, but keeps the current array.
	 * Until updateScreen or clearSpectrum supplies an array with at least that many channels,
	 * drawDots draws nothing if the old array is shorter.
	 */
	public void updateConversionGain(int size) {
		spectrum_size = size;
		start_channel = 0;
		end_channel = size;
		draw_range = end_channel - start_channel;
		repaint();
	}

	/**
	 * Takes effect on the next paint; no repaint is requested here.
	 */
	public void highlightROI(int roi) {
		this.highlight = roi;
	}

	/**
	 * Sets the visible window directly. draw_range divides the pixel scales, so start must be less
	 * than end.
	 */
	public void setDrawRange(int start, int end) {
		start_channel = start;
		end_channel = end;
		draw_range = end_channel - start_channel;
		repaint();
	}

	/**
	 * Sets one mark and its label and repaints; numbers other than 1, 2 or 3 change nothing.
	 */
	public void setMark(int number, int channel, String energy) {
		if (number == 1) {
			mark1 = channel;
			eng1 = energy;
			repaint();
		} else if (number == 2) {
			mark2 = channel;
			eng2 = energy;
			repaint();
		} else if (number == 3) {
			mark3 = channel;
			eng3 = energy;
			repaint();
		}
	}

	/**
	 * Moves all three marks, keeps their labels, and does not repaint.
	 */
	public void setMarks(int m1, int m2, int m3) {
		mark1 = m1;
		mark2 = m2;
		mark3 = m3;
	}

	/**
	 * Replaces all three mark labels and repaints; null hides a label.
	 */
	public void setEnergey(String s1, String s2, String s3) {
		eng1 = s1;
		eng2 = s2;
		eng3 = s3;
		repaint();
	}

	/**
	 * Hides all marks and their labels.
	 */
	public void clearMarks() {
		mark3 = -1;
		mark2 = -1;
		mark1 = -1;
		eng3 = null;
		eng2 = null;
		eng1 = null;
		repaint();
	}

	/**
	 * Lets the next press in the plot start an ROI even above the counts.
	 */
	public void menuROIDraw() {
		menu_allow_roi_request = true;
	}

	// Discriminator values use a 1024-step scale; convert between that scale
	// and the current channel count.
	protected int convertChannelToDiscriminatorValue(int channel) {
		// With a conversion gain of 2048 the factor is 2, so channel 1001 becomes ceil(500.5),
		// which is 501.
		double factor = (double) spectrum_mvc.model.getCurrentConversionGain() / 1024.0;
		return (int) Math.ceil((double) channel / factor);
	}

	/**
	 * Truncates toward zero; with a gain of 512 the factor is 0.5, so 767 becomes channel 383.
	 */
	protected int convertDiscriminatorValueToChannel(int disc) {
		double factor = (double) spectrum_mvc.model.getCurrentConversionGain() / 1024.0;
		return (int) (factor * (double) (disc));
	}
}
