package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Modal dialog that sets up a series of runs: run time (live or real), wait between runs, number
 * of runs, base file name, folder and file type. Ok starts the series through
 * ActionControl.launchMultiRun(); a field that is not valid is outlined in red and nothing starts.
 */
public class MultiRunSetupDialog extends MCADialog
{
	SpectrumMVC spectrum_mvc;
	JDialog setup_dialog;
	JTextField run_time_field;
	JRadioButton live_radio;
	JRadioButton real_radio;
	JTextField wait_field;
	JTextField runs_field;
	JTextField name_field;
	JTextField folder_field;
	JComboBox<String> type_box;
	Border natural_border;
	Border invalid_border = BorderFactory.createLineBorder(Color.red);

	public MultiRunSetupDialog(SpectrumMVC mvc)
	{
		spectrum_mvc = mvc;

		setup_dialog = placeDialog(new JDialog(spectrum_mvc.gui, "Multiple Runs Setup", true), mvc);
		// Modal: blocks here until Ok or Cancel disposes the dialog.
		setup_dialog.setVisible(true);
	}

	protected JPanel createPanel()
	{
		run_time_field = new JTextField(8);
		natural_border = run_time_field.getBorder();
		live_radio = new JRadioButton("Live", true);
		real_radio = new JRadioButton("Real");
		live_radio.setOpaque(false);
		real_radio.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		group.add(live_radio);
		group.add(real_radio);
		wait_field = new JTextField("0", 8);
		runs_field = new JTextField(8);
		name_field = new JTextField("run", 8);
		folder_field = new JTextField(16);
		type_box = new JComboBox<String>(ThreadControl.MULTI_RUN_TYPES);

		JButton browse = new JButton("...");
		browse.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser chooser = new JFileChooser(folder_field.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(setup_dialog) == JFileChooser.APPROVE_OPTION) {
					folder_field.setText(chooser.getSelectedFile().getPath());
				}
			}
		});

		JPanel time_type = new JPanel();
		time_type.setOpaque(false);
		time_type.add(live_radio);
		time_type.add(real_radio);
		JPanel folder = new JPanel(new BorderLayout());
		folder.setOpaque(false);
		folder.add(folder_field, BorderLayout.CENTER);
		folder.add(browse, BorderLayout.EAST);

		JPanel fields = new JPanel(new GridLayout(7, 2, 6, 4));
		fields.setOpaque(false);
		addRow(fields, "Run time (s):", run_time_field);
		addRow(fields, "Time:", time_type);
		addRow(fields, "Wait between runs (s):", wait_field);
		addRow(fields, "Number of runs:", runs_field);
		addRow(fields, "Base file name:", name_field);
		addRow(fields, "Folder:", folder);
		addRow(fields, "File type:", type_box);

		return createPaddedPanel(fields, createActionButton("Ok", e -> processSetup()), createActionButton("Cancel", e -> dispose()));
	}

	protected void addRow(JPanel p, String text, JComponent c)
	{
		p.add(new JLabel(text));
		p.add(c);
	}

	/**
	 * Checks every field; only when all are valid is the dialog closed and the series started.
	 * Run time and number of runs must be above 0, the wait 0 or more, the name not empty and
	 * the folder an existing one.
	 */
	protected void processSetup()
	{
		int run_time = spectrum_mvc.actions.createTimeValue(run_time_field.getText().trim());
		int wait = spectrum_mvc.actions.createTimeValue(wait_field.getText().trim());
		int runs = spectrum_mvc.actions.createTimeValue(runs_field.getText().trim());
		String name = name_field.getText().trim();
		String dir = folder_field.getText().trim();

		boolean ok = mark(run_time_field, run_time > 0);
		ok &= mark(wait_field, wait >= 0);
		ok &= mark(runs_field, runs > 0);
		ok &= mark(name_field, name.length() > 0);
		ok &= mark(folder_field, dir.length() > 0 && new File(dir).isDirectory());

		if (!ok) return;

		dispose();
		spectrum_mvc.actions.launchMultiRun(run_time, live_radio.isSelected() ? TimeToolBarAdd.LIVE_TIME : TimeToolBarAdd.REAL_TIME,
			wait, runs, name, dir, type_box.getSelectedIndex());
	}

	protected void dispose()
	{
		setup_dialog.dispose();
	}

	protected boolean mark(JTextField field, boolean valid)
	{
		field.setBorder(valid ? natural_border : invalid_border);
		return valid;
	}
}
