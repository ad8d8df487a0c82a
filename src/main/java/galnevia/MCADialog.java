package galnevia;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

//**************************
// MCADialog
//**************************
/**
 * Base of the measurement dialogs. Each subclass holds its own JDialog, puts createPanel() in it
 * and closes it in dispose(); this class only builds the fixed-size rows they are made of.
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
	}
