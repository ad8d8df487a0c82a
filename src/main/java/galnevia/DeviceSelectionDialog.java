package galnevia;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal list of the instruments found, from which the user picks the one to open. Instruments
 * already in use carry a leading "*". With no instrument found it says so and selects nothing.
 */
public class DeviceSelectionDialog implements ActionListener {

	final static String TITLE = "Select Device";
	final static String NONE_TITLE = "No Device Found";

	SpectrumMVC spectrum_mvc;
	JDialog dialog;
	JList<String> list;
	JButton open, cancel;
	String selected = null;

	public DeviceSelectionDialog(SpectrumMVC mvc) {
		spectrum_mvc = mvc;
	}

	/**
	 * Shows the list and blocks until the user opens one or cancels. mode is
	 * DialogView.LAUNCH_MODE at the start, POST_LAUNCH_SELECT_MODE later; it only changes the text.
	 */
	public void getSelectionScreen(String[] devices, int mode) {
		selected = null;

		if (devices == null || devices.length == 0) {
			JOptionPane.showMessageDialog(spectrum_mvc.gui,
					"No instrument was found.\nThe window opens with no device connected.",
					NONE_TITLE, JOptionPane.WARNING_MESSAGE);
			return;
		}

		dialog = new JDialog(spectrum_mvc.gui, TITLE, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String text = (mode == DialogView.LAUNCH_MODE) ? "Select the instrument to open:" :
				"Select an instrument (* = in use):";
		panel.add(new JLabel(text), BorderLayout.NORTH);

		list = new JList<String>(devices);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first instrument not in use is offered
		list.setSelectedIndex(0);
		for (int i = devices.length - 1; i >= 0; i--)	if (!devices[i].startsWith("*"))	list.setSelectedIndex(i);
		list.setVisibleRowCount(Math.min(Math.max(devices.length, 4), 10));
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)	choose();
			}
		});
		panel.add(new JScrollPane(list), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		open = new JButton("Open");
		cancel = new JButton("Cancel");
		open.addActionListener(this);
		cancel.addActionListener(this);
		buttons.add(open);
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);

		dialog.getContentPane().add(panel);
		dialog.getRootPane().setDefaultButton(open);
		dialog.pack();
		dialog.setLocationRelativeTo(spectrum_mvc.gui);
		dialog.setVisible(true);		// Blocks until disposed
	}

	private void choose() {
		selected = list.getSelectedValue();
		dialog.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == open) {
			choose();
		} else {
			selected = null;
			dialog.dispose();
		}
	}

	/** The chosen device string (with its "*" if in use), or null. */
	public String getSelectedDevice() {
		return selected;
	}

	public boolean isCanceled() {
		return selected == null;
	}
}
