/*
 * Shows a non-modal dialog for entering the channel and energy of one calibration point out of
 * point_count. The constructor builds and shows it at once. Each edit in either field runs
 * validData, which enables or disables Set and moves the spectrum panel's mark for this point. Set
 * stores the point in the model and then either opens the dialog for the next point through
 * dialogs.calibratePoints or, after the last point, applies the calibration and leaves calibration
 * mode. Cancel clears the marks and leaves calibration mode. setChannel lets other code fill the
 * channel field.
 */
package galnevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnergyCalDialog implements DocumentListener
{
	SpectrumMVC	  spectrum_mvc;
	JDialog		  	energy_calibration_dialog;
	Dimension	  	dialog_size;
	Dimension	  	line_size;
	Dimension	  	channel_box_size;
	JTextField		channel_field;
	JTextField		energy_field;
	JButton			set;
	JButton			cancel;
	int			  	length = 155;
	int				point_count;
	int				current_point;
	Border		  	natural_border;
	Border		  	invalid_border  = BorderFactory.createLineBorder(Color.red);
	String			calibration_units;

	/**
	 * current_point must be set before createPanel runs, because the box title uses it. On Mac the
	 * width grows by 25 to 180. The dialog is centred horizontally on the main window and placed
	 * 100 pixels below its top.
	 */
	public EnergyCalDialog(int in_point, int in_point_count, SpectrumMVC in_spectrum_mvc, String in_units)
	{
		spectrum_mvc = in_spectrum_mvc;

		if (System.getProperty("os.name").startsWith("Mac"))
		{
			length += 25;
		}

		dialog_size      = new Dimension(length, 190);
		line_size        = new Dimension(length, 30);
		channel_box_size = new Dimension(130, 110);

		point_count      = in_point_count;
		current_point    = in_point;
		calibration_units = in_units;

		// The two-argument JDialog constructor makes the dialog non-modal, so the constructor
		// returns as soon as the dialog is shown.
		energy_calibration_dialog = new JDialog(spectrum_mvc.gui, "Set Energy");
		energy_calibration_dialog.setMaximumSize(dialog_size);
		energy_calibration_dialog.setPreferredSize(dialog_size);
		energy_calibration_dialog.setMinimumSize(dialog_size);
		energy_calibration_dialog.getContentPane().add(createPanel());
		energy_calibration_dialog.setLocation(
			spectrum_mvc.gui.getLocation().x + (spectrum_mvc.gui.getBounds().width / 2) - (length / 2),
			spectrum_mvc.gui.getLocation().y + 100);
		energy_calibration_dialog.pack();
		energy_calibration_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		JPanel     p            = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		p.setBackground(Color.LIGHT_GRAY);
		JPanel     box;
		JPanel     channel_line;
		JPanel     energy_line;
		JPanel     button_line;
		Dimension  dim;
		Dimension  points_line_size = new Dimension(channel_box_size.width, 30);
		Dimension  label_size       = new Dimension(50, 28);

		// Do a special sizing for the box based on the operating system.

		if (System.getProperty("os.name").startsWith("Mac"))
		{
			// On Mac the box is 140 wide and the fields 60, instead of 130 and 50.
			box = makeChannelBox(new Dimension(channel_box_size.width + 10, channel_box_size.height));
			dim = new Dimension(60, 28);
		}
		else
		{
			box = makeChannelBox(channel_box_size);
			dim = new Dimension(50, 28);
		}

		button_line = makeLine(line_size);
		energy_field = makeTextField(dim);
		channel_field = makeTextField(dim);
		// Captured before validData first runs, while the field still has its default border.
		natural_border  = channel_field.getBorder();
		channel_line = makeLine(points_line_size);
		energy_line = makeLine(points_line_size);
		channel_line.add(Box.createHorizontalStrut(5));
		channel_line.add(makeLabel(label_size, "Channel"));
		channel_line.add(Box.createHorizontalStrut(5));
		channel_line.add(channel_field);
		energy_line.add(Box.createHorizontalStrut(5));
		energy_line.add(makeLabel(label_size, "Energy"));
		energy_line.add(Box.createHorizontalStrut(5));
		energy_line.add(energy_field);
		box.add(Box.createVerticalGlue());
		box.add(channel_line);
		box.add(Box.createVerticalGlue());
		box.add(energy_line);
		box.add(Box.createVerticalGlue());

		set    = new JButton("Set");
		set.addActionListener(
			new ActionListener()
			{
			public void actionPerformed(ActionEvent evt)
			{
				setCalibrationChannel();
			} });

		cancel = new JButton("Cancel");
		cancel.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					energy_calibration_dialog.dispose();
					spectrum_mvc.gui.mca_panel.clearMarks();
					spectrum_mvc.model.setEnergyCalibrationMode(false);
				} });

		button_line.add(Box.createHorizontalGlue());
		button_line.add(set);
		button_line.add(Box.createHorizontalStrut(10));
		button_line.add(cancel);
		button_line.add(Box.createHorizontalGlue());
		p.add(box);
		p.add(Box.createVerticalStrut(5));
		p.add(button_line);
		// This call must come after the Set button is created, because validData enables or
		// disables it. With both fields empty, Set starts disabled and the mark sits at channel 0
		// with no label.
		validData();
		return p;
	}

	protected JPanel makeLine(Dimension d)
	{
		JPanel   p    = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		p.setMinimumSize(d);
		p.setMaximumSize(d);
		p.setPreferredSize(d);
		return p;
	}

	protected JLabel makeLabel(Dimension d, String s)
	{
		JLabel    l   = new JLabel(s);
		l.setMinimumSize(d);
		l.setMaximumSize(d);
		l.setPreferredSize(d);
		return l;
	}

	protected JTextField makeTextField(Dimension d)
	{
		JTextField  jtf = new JTextField();
		jtf.setMinimumSize(d);
		jtf.setMaximumSize(d);
		jtf.setPreferredSize(d);
		jtf.getDocument().addDocumentListener(this);
		jtf.setHorizontalAlignment(SwingConstants.RIGHT);
		return jtf;
	}

	protected JPanel  makeChannelBox(Dimension d)
	{
		JPanel  p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setMinimumSize(d);
		p.setMaximumSize(d);
		p.setPreferredSize(d);
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Point " + current_point));
		return p;
	}

	/**
	 * Runs on every edit. A channel outside the gain only clamps the mark and does not make the
	 * input invalid. Negative channels mark 0 and channels from the gain up mark gain - 1.
	 */
	protected void validData()
	{
		boolean    valid = true;
		int        mark = 0;
		Integer    i;
		Double     d;
		String     string_mark = null;

		try
			{
			i                  = new Integer(channel_field.getText());
			channel_field.setBorder(natural_border);
			int gain = spectrum_mvc.model.getCurrentConversionGain();

			// Clamps the mark into the spectrum. For example, with a conversion gain of 1024, a
			// channel of 2000 marks 1023 and a channel of -5 marks 0. An unparsable channel leaves
			// the mark at 0.
			if (i < 0)
			{
				mark  = 0;
			}
			else if (i >= spectrum_mvc.model.getCurrentConversionGain())
			{
				mark = spectrum_mvc.model.getCurrentConversionGain() - 1;
			}
			else
			{
				mark = i;
			}
		}
		catch (Exception e)
		{
			valid = false;
			channel_field.setBorder(invalid_border);
		}
		try
			{
			d                  = new Double(energy_field.getText());
			energy_field.setBorder(natural_border);
			// A negative energy is invalid, and string_mark then stays null, so the mark is drawn
			// without an energy label.
			if (d < 0)
				{
				valid = false;
				energy_field.setBorder(invalid_border);
			}
			else
			{
				string_mark = energy_field.getText();
			}
		}
		catch (Exception e)
		{
			valid = false;
			energy_field.setBorder(invalid_border);
		}
		set.setEnabled(valid);
		long[] channel = spectrum_mvc.model.getChannel(mark);
		if ((channel != null) && (channel[1] != 0))
		{
			int cent = (int)spectrum_mvc.model.getActiveCentroid();
		}
		// The mark is updated on every edit, whether or not the input is valid.
		spectrum_mvc.gui.mca_panel.setMark(current_point, mark, string_mark);
	}

	/**
	 * A parse failure in either field, or a channel outside the spectrum, returns with the dialog
	 * still open.
	 */
	public void setCalibrationChannel()
	{
		int    channel;
		double energy;

		try
			{
			channel                        = new Integer(channel_field.getText());
			channel_field.setBorder(natural_border);
			// Unlike validData, which clamps, Set rejects any channel outside 0 to gain - 1 and
			// returns without closing the dialog.
			if (channel<0 || channel >= spectrum_mvc.model.getCurrentConversionGain())
			{
				channel_field.setBorder(invalid_border);
				return;
			}
		}
		catch (Exception e)
			{
			channel_field.setBorder(invalid_border);
			return;
		}
		try
			{
			energy                    = new Double(energy_field.getText());
			energy_field.setBorder(natural_border);
			if (channel<0)
			{
				energy_field.setBorder(invalid_border);
			}
		}
		catch (Exception e)
			{
			energy_field.setBorder(invalid_border);
			return;
		}

		// The dialog is disposed before the point is stored, so the next point's dialog takes its
		// place.
		energy_calibration_dialog.dispose();
		spectrum_mvc.model.setDoubleCalPoint(current_point, channel, energy);

		// The last point is the one whose number reaches point_count. Every earlier point chains
		// to the dialog for current_point + 1 with the same units.
		if (current_point < point_count)
		{
			spectrum_mvc.dialogs.calibratePoints(current_point + 1, point_count, calibration_units);
		}
		else
		{
			System.out.println("Calibrate!");
			spectrum_mvc.model.setCalibrationUnitType(calibration_units);
			spectrum_mvc.actions.calibrateSpectrumDouble();
			spectrum_mvc.gui.mca_panel.clearMarks();
			spectrum_mvc.model.setEnergyCalibrationMode(false);
		}
	}

	public void setChannel(int channel)
	{
		// If there is no channel data, or its second entry is non-zero while ROIs are shown, the
		// active centroid is used and the field is locked. Otherwise the given channel is entered
		// and stays editable. Either setText call triggers validData.
		long[] rois = spectrum_mvc.model.getChannel(channel);
		if ((rois == null) || ((rois[1] != 0) && (spectrum_mvc.spectrum_model.isShowingROIs() == true)))
		{
			channel_field.setText(Integer.toString((int)spectrum_mvc.model.getActiveCentroid()));
			channel_field.setEditable(false);
		}
		else
		{
			channel_field.setText(Integer.toString(channel));
			channel_field.setEditable(true);
		}
	}

	/**
	 * Every document change in either field refreshes validation, the Set button and the mark.
	 */
	public void changedUpdate(DocumentEvent e)
	{
		validData();
	}

	public void insertUpdate(DocumentEvent e)
	{
		validData();
	}

	public void removeUpdate(DocumentEvent e)
	{
		validData();
	}
}
