package galnevia;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Keeps track of the open spectrum windows, one per instrument or opened file, and refreshes the
 * device lists of all of them.
 */
public class MultiDeviceMVC {
	MultiDeviceModel md_model = new MultiDeviceModel();
	MultiDeviceActions md_actions = new MultiDeviceActions();

	/** The spectrum windows that are open now. */
	static ArrayList<MCAGui> getWindows() {
		ArrayList<MCAGui> windows = new ArrayList<MCAGui>();
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MCAGui && f.isDisplayable()) windows.add((MCAGui) f);
		}
		return windows;
	}

	class MultiDeviceModel {
		int file_view_spectrums = 0;

		/** The spectrum windows open now, with a device or a file. */
		public int getActiveSpectrums() {
			return getWindows().size();
		}

		public void addFileViewSpectrum() {
			file_view_spectrums++;
		}

		public void removeFileViewSpectrum() {
			file_view_spectrums--;
		}

		/** A window let its device go: the other windows list it as free again. */
		public void removeDevice(String device_name) {
			md_actions.updateDevices();
		}
	}

	class MultiDeviceActions {
		/** Refreshes the device list of every open window. */
		public void updateDevices() {
			for (MCAGui gui : getWindows()) {
				if (gui.device_panel != null) gui.device_panel.updateDevices();
			}
		}
	}
}
