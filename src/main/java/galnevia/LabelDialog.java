/*
 * Edits the spectrum label in a non-modal window. placeDialog runs createPanel, which fills the
 * field from the model's name and builds Set and Cancel; setLabel writes the trimmed text back and
 * repaints.
 */
package galnevia;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Sets the label that MCAPanel draws at the top of the spectrum (StateValues' spectrum name).
 * An empty label removes it.
 */
public class LabelDialog extends MCADialog {
	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JTextField label_field;
	JButton set;
	JButton cancel;

	public LabelDialog(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		dialog = placeDialog(new JDialog(spectrum_mvc.gui, "Spectrum Label"), mvc);
		// The set button exists only after placeDialog has run createPanel, so this line must
		// follow that call; Enter then presses Set.
		dialog.getRootPane().setDefaultButton(set);
		dialog.setVisible(true);
	}

	protected JPanel createPanel() {
		String name = spectrum_mvc.model.getSpectrumName();
		label_field = new JTextField(name == null ? "" : name, 24);

		set = createActionButton("Set", e -> setLabel());
		cancel = createActionButton("Cancel", e -> dispose());
		return createFramedPanel(createFlowLine(new JLabel("Label:"), label_field), createFlowLine(set, cancel));
	}

	protected void setLabel() {
		String s = label_field.getText().trim();
		// Text made only of whitespace also clears the label.
		spectrum_mvc.model.setSpectrumName(s.length() == 0 ? null : s);
		spectrum_mvc.gui.mca_panel.requestRepaint();
		dispose();
	}

	protected void dispose() {
		dialog.dispose();
	}
}
