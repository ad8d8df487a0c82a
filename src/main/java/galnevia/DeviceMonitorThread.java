package galnevia;

import javax.swing.SwingUtilities;

/**
 * Watches the open instrument of one window, polling every `seconds` seconds. When it has gone,
 * the window posts the loss (ActionControl.postLaunchDeviceLoss, whose closeDevice ends this
 * watch) and launches the monitor that waits for the unit to return and reconnects it
 * (ActionControl.launchNewDeviceMonitor). endWatch stops the watch.
 */
public class DeviceMonitorThread extends Thread {

	SpectrumMVC spectrum_mvc;
	long period;
	volatile boolean watching = true;

	public DeviceMonitorThread(int seconds, SpectrumMVC mvc) {
		spectrum_mvc = mvc;
		period = Math.max(1, seconds) * 1000L;
		setDaemon(true);
		setName("Device monitor");
	}

	public void endWatch() {
		watching = false;
		interrupt();
	}

	public void run() {
		while (watching) {
			try {
				sleep(period);
			} catch (InterruptedException e) {
				return;
			}
			if (watching && !spectrum_mvc.actions.mca_control.isConnected()) {
				watching = false;
				SwingUtilities.invokeLater(() -> {
					spectrum_mvc.actions.postLaunchDeviceLoss();
					spectrum_mvc.actions.launchNewDeviceMonitor();
					if (spectrum_mvc.md_mvc != null)	spectrum_mvc.md_mvc.md_actions.updateDevices();
				});
			}
		}
	}
}
