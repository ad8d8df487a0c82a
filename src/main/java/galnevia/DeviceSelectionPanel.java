package galnevia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Instrument list at the left of a window: every instrument found, those in use marked with "*",
 * this window's own in bold. Opening another one (double click or Open) starts it in a new
 * window, as ActionControl.selectDifferentDevice does. The list is shown while more than one
 * instrument is present and is refreshed by updateDevices (MultiDeviceMVC calls it on every
 * window).
 */
public class DeviceSelectionPanel extends JPanel implements ActionListener {

	SpectrumMVC spectrum_mvc;
	DefaultListModel<String> devices = new DefaultListModel<String>();
	JList<String> list;
	JButton open;

	public DeviceSelectionPanel(SpectrumMVC mvc, Dimension minimum) {
		spectrum_mvc = mvc;

		setLayout(new BorderLayout(2, 2));
		setBackground(Color.LIGHT_GRAY);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setPreferredSize(new Dimension(160, minimum.height / 2));

		add(new JLabel("Instruments"), BorderLayout.NORTH);

		list = new JList<String>(devices);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFocusable(false);
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> l, Object value, int index,
					boolean selected, boolean focus) {
				Component c = super.getListCellRendererComponent(l, value, index, selected, focus);
				if (isOwnDevice((String)value))	c.setFont(c.getFont().deriveFont(Font.BOLD));
				else							c.setFont(c.getFont().deriveFont(Font.PLAIN));
				return c;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)	openSelected();
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);

		open = new JButton("Open");
		open.setFocusable(false);
		open.setToolTipText("Open the selected instrument in a new window");
		open.addActionListener(this);
		add(open, BorderLayout.SOUTH);
	}

	/** "<family> <serial>": the first and last words, without the in-use marks. */
	static String shortName(String s) {
		if (s == null)	return "";
		s = s.trim();
		while (s.startsWith("*"))	s = s.substring(1);
		String[] w = s.split(" ");
		return w[0] + " " + w[w.length - 1];
	}

	boolean isOwnDevice(String s) {
		if (spectrum_mvc.model == null || spectrum_mvc.actions.mca_control.getDeviceType() == MCAController.NO_DEVICE)	return false;
		String own = spectrum_mvc.model.getDeviceName();
		return own != null && shortName(own).equals(shortName(s));
	}

	/**
	 * Reads the instruments found again and shows the list while more than one is present.
	 */
	public void updateDevices() {
		final String[] found = spectrum_mvc.actions.getAllDevices();
		Runnable r = new Runnable() {
			public void run() {
				String keep = list.getSelectedValue();
				devices.clear();
				for (String s : found)	devices.addElement(s);
				if (keep != null)		list.setSelectedValue(keep, false);
				boolean show = found.length > 1;
				if (show != isVisible()) {
					setVisible(show);
					if (getParent() != null)	getParent().revalidate();
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())	r.run();
		else										SwingUtilities.invokeLater(r);
	}

	/** Filled when its window is first shown. */
	public void addNotify() {
		super.addNotify();
		updateDevices();
	}

	public void actionPerformed(ActionEvent e) {
		openSelected();
	}

	/**
	 * Opens the selected instrument in a new window. An instrument in use elsewhere is asked
	 * about (force or cancel) by SpectrumMVC; a cancelled open leaves no window.
	 */
	public void openSelected() {
		String device = list.getSelectedValue();
		if (device == null || isOwnDevice(device))	return;
		open(device, spectrum_mvc);
	}

	/**
	 * Closes the window of a cancelled open (Devices ▸ Select Different Device too), leaving no window.
	 */
	static void closeCanceled(final SpectrumMVC opened) {
		Main.total_windows_opened--;
		// Queued after the new window's own show, so it closes for good
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				opened.actions.exitApplicationNoDialogs();
			}
		});
	}

	/**
	 * Opens device in a new window for the window of spectrum_mvc (its list's Open, its Devices menu).
	 */
	static void open(String device, SpectrumMVC spectrum_mvc) {
		SpectrumMVC opened = new SpectrumMVC(device, spectrum_mvc.md_mvc);
		if (opened.isOpenCanceled()) closeCanceled(opened);
		// After the new window is shown, so that its list is refreshed too
		if (spectrum_mvc.md_mvc != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					spectrum_mvc.md_mvc.md_actions.updateDevices();
				}
			});
		}
	}
}
