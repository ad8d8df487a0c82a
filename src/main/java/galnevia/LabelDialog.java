package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Sets the label that MCAPanel draws at the top of the spectrum (StateValues' spectrum name).
 * An empty label removes it.
 */
public class LabelDialog {
	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JTextField label_field;
	JButton set;
	JButton cancel;

	public LabelDialog(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		dialog = new JDialog(spectrum_mvc.gui, "Spectrum Label");
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		p.setBackground(Color.LIGHT_GRAY);

		String name = spectrum_mvc.model.getSpectrumName();
		label_field = new JTextField(name == null ? "" : name, 24);
		JPanel line = new JPanel();
		line.setOpaque(false);
		line.add(new JLabel("Label:"));
		line.add(label_field);

		set = new JButton("Set");
		set.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setLabel();
			}
		});
		cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.add(set);
		buttons.add(cancel);

		p.add(line, BorderLayout.CENTER);
		p.add(buttons, BorderLayout.SOUTH);
		dialog.getContentPane().add(p);
		dialog.getRootPane().setDefaultButton(set);
		dialog.pack();
		dialog.setLocation(spectrum_mvc.gui.getLocation().x + (spectrum_mvc.gui.getWidth() - dialog.getWidth()) / 2,
				spectrum_mvc.gui.getLocation().y + 100);
		dialog.setVisible(true);
	}

	protected void setLabel() {
		String s = label_field.getText().trim();
		spectrum_mvc.model.setSpectrumName(s.length() == 0 ? null : s);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		dialog.dispose();
	}
}
