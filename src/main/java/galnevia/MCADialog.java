package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

//**************************
// MCADialog
//**************************
/**
 * Base of the dialogs. Each subclass holds its own JDialog, puts createPanel() in it and closes
 * it in dispose(); this class builds the dialogs and the rows, panels and buttons they are made of.
 */
public abstract class MCADialog
	{
	/**
	 * The dialog's whole content, added by the subclass to its JDialog.
	 */
	protected abstract JPanel createPanel();

	/**
	 * Closes the subclass's JDialog.
	 */
	protected abstract void dispose();

	/**
	 * A transparent row or column of fixed size d, laid out along axis (a BoxLayout axis), so the
	 * dialog's background shows behind it.
	 */
	protected JPanel createLayoutPanel(int axis, Dimension d)
		{
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, axis));
		p.setOpaque(false);
		p.setPreferredSize(d);
		p.setMaximumSize(d);
		p.setMinimumSize(d);
		return p;
		}

	protected JLabel createLabel(String text, Dimension d)
		{
		JLabel l = new JLabel(text);
		l.setFont(new Font("Tahoma", Font.BOLD, 14));
		l.setPreferredSize(d);
		l.setMaximumSize(d);
		l.setMinimumSize(d);
		return l;
		}

	protected JButton createButton(String text, Dimension d)
		{
		JButton b = new JButton(text);
		// Narrow margins, so that a word like "Cancel" fits an 80-pixel button.
		b.setMargin(new Insets(2, 2, 2, 2));
		b.setPreferredSize(d);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		return b;
		}

	//**************************
	// The small settings dialogs (preset time, integral, dwell, ROI output, temperature stabilization)
	//**************************

	/**
	 * The modal settings dialog titled title, placed near the middle of mvc's window, holding
	 * createPanel(). The caller keeps it and shows it; dispose() closes it.
	 */
	protected JDialog createSettingsDialog(SpectrumMVC mvc, String title)
		{
		JDialog d = new JDialog(mvc.gui, title, true);
		d.setLocation(mvc.gui.getLocation().x + mvc.gui.getBounds().width/2 - 100,
					  mvc.gui.getLocation().y + mvc.gui.getBounds().height/2 - 100);
		d.getContentPane().add(createPanel());
		d.pack();
		return d;
		}

	/**
	 * A settings dialog's content: box, then Ok (calling ok) and Cancel (calling dispose()).
	 */
	protected JPanel createSettingsPanel(JPanel box, ActionListener ok)
		{
		JPanel dialog = new JPanel();
		dialog.setLayout(new BoxLayout(dialog, BoxLayout.PAGE_AXIS));
		dialog.setBackground(Color.LIGHT_GRAY);
		dialog.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		Dimension button_size = new Dimension(100,30);
		JButton ok_button = new JButton("Ok");
		ok_button.setPreferredSize(button_size);
		ok_button.addActionListener(ok);

		JButton cancel_button = new JButton("Cancel");
		cancel_button.setPreferredSize(button_size);
		cancel_button.addActionListener(e -> dispose());

		JPanel button_panel = new JPanel();
		button_panel.setOpaque(false);
		button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.LINE_AXIS));
		button_panel.add(Box.createHorizontalGlue());
		button_panel.add(ok_button);
		button_panel.add(Box.createHorizontalStrut(10));
		button_panel.add(cancel_button);
		button_panel.add(Box.createHorizontalGlue());

		dialog.add(box);
		dialog.add(Box.createVerticalStrut(10));
		dialog.add(button_panel);
		return dialog;
		}

	/**
	 * A transparent box with an etched border titled title, laid out along axis.
	 */
	protected JPanel createTitledPanel(String title, int axis)
		{
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.CENTER, TitledBorder.TOP));
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, axis));
		return p;
		}

	/**
	 * A right-aligned 100 by 25 value field with a black border.
	 */
	protected JTextField createValueField(String text)
		{
		JTextField f = new JTextField(text);
		f.setHorizontalAlignment(JTextField.RIGHT);
		f.setMaximumSize(new Dimension(100,25));
		f.setPreferredSize(new Dimension(100,25));
		f.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return f;
		}

	/**
	 * A row of a label label_width wide and field at the right.
	 */
	protected JPanel createValueRow(String label, int label_width, JTextField field)
		{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		JLabel l = new JLabel(label);
		l.setPreferredSize(new Dimension(label_width,25));
		p.add(l);
		p.add(Box.createHorizontalGlue());
		p.add(field);
		return p;
		}

	/**
	 * Parses an integer of at least minimum, or returns null after marking the field red and
	 * resetting it to "0".
	 */
	protected Integer parseInteger(JTextField field, int minimum)
		{
		try
			{
			Integer i = new Integer(field.getText().trim());
			if(i < minimum) throw new NumberFormatException();
			field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			return i;
			}
		catch(Exception e)
			{
			field.setBorder(BorderFactory.createLineBorder(Color.RED));
			field.setText("0");
			return null;
			}
		}
	

	//**************************
	// The framed dialogs (progress, multiple runs setup, label, ROI, colours, isotopes)
	//**************************

	/**
	 * Puts createPanel() in d, packs it and places it across the middle of mvc's window, 100
	 * pixels below its top. The caller shows it.
	 */
	protected JDialog placeDialog(JDialog d, SpectrumMVC mvc)
		{
		d.getContentPane().add(createPanel());
		d.pack();
		d.setLocation(mvc.gui.getLocation().x + (mvc.gui.getWidth() - d.getWidth()) / 2, mvc.gui.getLocation().y + 100);
		return d;
		}

	/**
	 * Puts createPanel() in d, packs it and centres it on its owner. The caller shows it.
	 */
	protected JDialog packDialog(JDialog d)
		{
		d.getContentPane().add(createPanel());
		d.pack();
		d.setLocationRelativeTo(d.getOwner());
		return d;
		}

	/**
	 * The non-modal dialog of a running series titled title (see placeDialog), whose close box
	 * calls stop instead of closing it.
	 */
	protected JDialog createProgressDialog(SpectrumMVC mvc, String title, Runnable stop)
		{
		JDialog d = new JDialog(mvc.gui, title);
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				stop.run();
			}
		});
		return placeDialog(d, mvc);
		}

	/**
	 * A light grey panel with a raised bevel border, laid out by layout.
	 */
	protected JPanel createRaisedPanel(LayoutManager layout)
		{
		JPanel p = new JPanel(layout);
		p.setBorder(BorderFactory.createRaisedBevelBorder());
		p.setBackground(Color.LIGHT_GRAY);
		return p;
		}

	/**
	 * A raised panel with center in the middle and south below it, 5 pixels apart.
	 */
	protected JPanel createFramedPanel(JComponent center, JComponent south)
		{
		JPanel p = createRaisedPanel(new BorderLayout(5, 5));
		p.add(center, BorderLayout.CENTER);
		p.add(south, BorderLayout.SOUTH);
		return p;
		}

	/**
	 * createFramedPanel with a margin of 8 by 12 pixels inside the bevel and buttons in a line below.
	 */
	protected JPanel createPaddedPanel(JComponent center, JComponent... buttons)
		{
		JPanel p = createFramedPanel(center, createFlowLine(buttons));
		p.setBorder(BorderFactory.createCompoundBorder(p.getBorder(), BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		return p;
		}

	/**
	 * A transparent line (FlowLayout) of parts.
	 */
	protected JPanel createFlowLine(JComponent... parts)
		{
		JPanel p = new JPanel();
		p.setOpaque(false);
		for (JComponent c : parts)	p.add(c);
		return p;
		}

	/**
	 * A plain button calling l.
	 */
	protected JButton createActionButton(String text, ActionListener l)
		{
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
		}

	/**
	 * Adds an 80 by 23 button (createButton) calling l to the line panel, then horizontal glue.
	 */
	protected void addButton(JPanel panel, String text, ActionListener l)
		{
		JButton b = createButton(text, new Dimension(80, 23));
		b.addActionListener(l);
		panel.add(b);
		panel.add(Box.createHorizontalGlue());
		}

	/**
	 * A line of size line: the label text and field, each half wide, 10 pixels in from both ends.
	 */
	protected JPanel createFieldLine(String text, JTextField field, Dimension line, Dimension half)
		{
		JPanel panel = createLayoutPanel(BoxLayout.LINE_AXIS, line);
		field.setMaximumSize(half);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(createLabel(text, half));
		panel.add(field);
		panel.add(Box.createHorizontalStrut(10));
		return panel;
		}
	}
