package galnevia;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs the work that must not block the window: the acquisition refresh, the automatic Cs-137
 * calibration, the temperature calibration runs, a series of multiple runs and the watch for a
 * lost device coming back. Each job is one thread; a job ends when its field no longer holds it,
 * so the stop methods only clear the field and never wait for the thread.
 */
public class ThreadControl {

	SpectrumMVC spectrum_mvc;

	volatile Thread run_thread = null;
	volatile Thread auto_cal_thread = null;
	volatile Thread temp_cal_thread = null;
	volatile Thread multi_run_thread = null;
	volatile Thread new_device_thread = null;

	/** Milliseconds between two refreshes of the window while a run is going. */
	int refresh_time = 500;

	/** Counts the Cs-137 peak channel must reach before the automatic calibration uses it. */
	long auto_cal_counts = 1000;

	/** Seconds the automatic calibration acquires at most while looking for the peak. */
	int auto_cal_timeout = 300;

	/** Live seconds of one temperature calibration run. */
	int temp_cal_run_time = 60;

	/** Steps shown by AutoCalDialog. */
	static final int AUTO_CAL_ACQUIRE = 1;
	static final int AUTO_CAL_FIND_PEAK = 2;
	static final int AUTO_CAL_CALIBRATE = 3;
	static final int AUTO_CAL_DONE = 4;
	static final int AUTO_CAL_FAILED = 5;

	/** File types offered for multiple runs; launchMultiRun's file_ext indexes them. */
	static final String[] MULTI_RUN_TYPES = { "spu" };

	public ThreadControl(SpectrumMVC mvc) {

		spectrum_mvc = mvc;
	}

	/*
	 * Runs r on the event thread and waits for it; Swing parts are touched only there.
	 */
	protected void onEDT(Runnable r) {

		if (SwingUtilities.isEventDispatchThread()) {

			r.run();
			return;
		}

		try {

			SwingUtilities.invokeAndWait(r);

		} catch (InterruptedException e) {

			Thread.currentThread().interrupt();

		} catch (InvocationTargetException e) {

			System.out.println("ThreadControl: " + e.getCause());
			e.getCause().printStackTrace();
		}
	}

	/*
	 * True while job is one of the jobs going on; the stop methods take it out.
	 */
	protected boolean isCurrent(Thread job) {

		return job == run_thread || job == auto_cal_thread || job == temp_cal_thread
			|| job == multi_run_thread || job == new_device_thread;
	}

	/*
	 * Sleeps ms milliseconds in short steps and returns false as soon as job is stopped.
	 */
	protected boolean pause(long ms, Thread job) {

		long end = System.currentTimeMillis() + ms;

		while (isCurrent(job) && System.currentTimeMillis() < end) {

			try {

				Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));

			} catch (InterruptedException e) {

				return false;
			}
		}

		return isCurrent(job);
	}

	protected Thread newDaemonThread(Runnable r, String name) {

		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** Acquisition **/

	/*
	 * Method: startRun()
	 *
	 * Tells the instrument to acquire and starts refreshing the window.
	 */
	public void startRun() {

		if (spectrum_mvc.actions.mca_control.getDeviceType() == MCAController.NO_DEVICE) return;

		spectrum_mvc.actions.mca_control.setAcquireState(true);
		setupRun();
	}

	/*
	 * Method: setupRun()
	 *
	 * Sets the window up for a run the instrument is doing and starts the thread that refreshes
	 * it through updateGUIData() until the instrument stops, by a preset or by stopRun().
	 */
	public void setupRun() {

		final Thread[] me = new Thread[1];
		me[0] = newDaemonThread(new Runnable() { public void run() {

			try {

				while (run_thread == me[0]) {

					boolean acquiring = spectrum_mvc.actions.isAcquiring();

					onEDT(new Runnable() { public void run() {
						spectrum_mvc.actions.updateGUIData();
					}});

					// The instrument stopped by itself at a preset, or was lost.
					if (!acquiring) break;

					pause(refresh_time, me[0]);
				}

			} catch (RuntimeException e) {

				System.out.println("Acquisition: " + e);
			}

			endRun(me[0]);

		}}, "Acquisition");

		synchronized (this) {

			if (run_thread != null || spectrum_mvc.gui == null) return;
			run_thread = me[0];
		}

		onEDT(new Runnable() { public void run() {

			// The start time is kept from the first start after an erase.
			if (spectrum_mvc.spectrum_model.getStartTime() == null) {

				String time = spectrum_mvc.actions.getTime(ActionControl.MCS_TIME);
				spectrum_mvc.spectrum_model.setStartTime(time);
				spectrum_mvc.gui.complex_bar.sup_tool.mcs.setStartTime(time);
			}
			// The dwell the channels are counted at, for the MCS times of the bottom panel.
			spectrum_mvc.spectrum_model.setDwellTime(spectrum_mvc.actions.getDwellTime());

			spectrum_mvc.actions.setRunningOptions(true);
		}});

		me[0].start();
	}

	/*
	 * Ends the run held by t, if it still is the current one, and then shows the final data.
	 */
	protected boolean endRun(Thread t) {

		synchronized (this) {

			if (t == null || run_thread != t) return false;
			run_thread = null;
		}

		SwingUtilities.invokeLater(new Runnable() { public void run() {

			if (spectrum_mvc.gui == null) return;
			if (spectrum_mvc.actions.mca_control.isConnected()) spectrum_mvc.actions.updateGUIData();
			spectrum_mvc.actions.setRunningOptions(false);
		}});

		return true;
	}

	/*
	 * Method: isRunning()
	 *
	 */
	public boolean isRunning() {

		return run_thread != null;
	}

	/*
	 * Method: stopRun()
	 *
	 * Stops the instrument; the refresh thread shows the final data and ends.
	 */
	public void stopRun() {

		if (spectrum_mvc.actions.mca_control.getDeviceType() != MCAController.NO_DEVICE) {

			spectrum_mvc.actions.mca_control.setAcquireState(false);
		}

		endRun(run_thread);
	}

	/*
	 * Waits until the current run ends or job is stopped; returns true when the run ended.
	 */
	protected boolean waitForRunEnd(Thread job) {

		while (isRunning()) {

			if (!pause(100, job)) return false;
		}

		return isCurrent(job);
	}

	/*
	 * Starts a run for job; returns false, with no run left going, when job was stopped
	 * meanwhile or the instrument is gone.
	 */
	protected boolean startJobRun(Thread job) {

		if (spectrum_mvc.actions.mca_control.isConnected()) startRun();

		if (isCurrent(job) && isRunning()) return true;

		stopRun();
		return false;
	}

	/** Automatic Cs-137 calibration **/

	/*
	 * Method: autoCalibrate()
	 *
	 * Erases, acquires until the Cs-137 peak is clear, and calibrates its channel to 662 keV and
	 * the barium X-ray peak below it to 32 keV, showing each step in AutoCalDialog.
	 */
	public void autoCalibrate() {

		final Thread[] me = new Thread[1];
		me[0] = newDaemonThread(new Runnable() { public void run() {

			if (!waitForRunEnd(me[0])) return;

			onEDT(new Runnable() { public void run() { spectrum_mvc.actions.erase(); }});
			if (!startJobRun(me[0])) return;

			long end = System.currentTimeMillis() + auto_cal_timeout * 1000L;

			// Looks for the peak on every refresh until it has enough counts or the run ends.
			while (auto_cal_thread == me[0]) {

				boolean running = isRunning();
				int peak = findCS137Peak();

				if (peak != -1 && spectrum_mvc.model.getSpectrum()[2 * peak] >= auto_cal_counts) break;
				if (!running || System.currentTimeMillis() > end) break;

				pause(refresh_time, me[0]);
			}

			if (auto_cal_thread != me[0]) return;

			onEDT(new Runnable() { public void run() {
				spectrum_mvc.dialogs.updateAutoCalStep(AUTO_CAL_FIND_PEAK);
			}});

			stopRun();

			// On the event thread, after the final refresh of the stopped run.
			onEDT(new Runnable() { public void run() {

				if (auto_cal_thread != me[0]) return;

				int high = findCS137Peak();

				if (high <= 0) {

					spectrum_mvc.dialogs.updateAutoCalStep(AUTO_CAL_FAILED);

				} else {

					spectrum_mvc.dialogs.updateAutoCalStep(AUTO_CAL_CALIBRATE);
					spectrum_mvc.actions.cs137TwoPointCalibrate(high, findXRayPeak(high));
					spectrum_mvc.dialogs.updateAutoCalStep(AUTO_CAL_DONE);
				}
			}});

			synchronized (ThreadControl.this) {
				if (auto_cal_thread == me[0]) auto_cal_thread = null;
			}

		}}, "Auto Calibrate");

		synchronized (this) {

			if (auto_cal_thread != null) return;
			auto_cal_thread = me[0];
		}

		if (isRunning()) stopRun();

		onEDT(new Runnable() { public void run() {
			spectrum_mvc.dialogs.autoCalDialog();
			spectrum_mvc.dialogs.updateAutoCalStep(AUTO_CAL_ACQUIRE);
		}});

		me[0].start();
	}

	protected int findCS137Peak() {

		long[] spectrum = spectrum_mvc.model.getSpectrum();
		if (spectrum == null) return -1;

		return spectrum_mvc.actions.getCS137Peak();
	}

	/*
	 * The fullest peak below a quarter of the Cs-137 channel (the 32 keV X-ray); without one, the
	 * channel where 32 keV lies on a line through zero.
	 */
	protected int findXRayPeak(int high) {

		long[] spectrum = spectrum_mvc.model.getSpectrum();
		int low = (int)Math.round(high * 32.0 / 662.0);
		long counts = 0;

		for (Integer p : spectrum_mvc.actions.getAllPeaks(spectrum)) {

			if (p > 0 && p < high / 4 && spectrum[2 * p] > counts) {

				counts = spectrum[2 * p];
				low = p;
			}
		}

		return low;
	}

	/*
	 * Method: isAutoCalibrateRunning()
	 *
	 */
	public boolean isAutoCalibrateRunning() {

		return auto_cal_thread != null;
	}

	/*
	 * Method: stopAutoCalibrate()
	 *
	 * Ends an automatic calibration and closes its dialog; safe when none is running.
	 */
	public void stopAutoCalibrate() {

		if (auto_cal_thread != null) {

			auto_cal_thread = null;
			stopRun();
		}

		onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.killAutoCalDialog(); }});
	}

	/** Temperature calibration **/

	/*
	 * Method: tempCalibrate()
	 *
	 * Repeats runs of temp_cal_run_time live seconds until stopped, counting each in
	 * TemperatureCalDialog with the temperature it ended at, and noting the Cs-137 peak channel.
	 * Stopped after runs at two or more temperatures, it sets the stabilization coefficient to
	 * the peak's drift in percent per degree, against the drift.
	 */
	public void tempCalibrate() {

		final Thread[] me = new Thread[1];
		me[0] = newDaemonThread(new Runnable() { public void run() {

			// Sums for a straight-line fit of peak channel against temperature: n, t, p, t*t, t*p.
			final double[] sum = new double[5];

			if (!waitForRunEnd(me[0])) return;

			while (temp_cal_thread == me[0]) {

				onEDT(new Runnable() { public void run() {
					spectrum_mvc.actions.erase();
					spectrum_mvc.actions.setPresetTimeComboBox(TimeToolBarAdd.LIVE_TIME);
					spectrum_mvc.actions.setPresetLiveTime(temp_cal_run_time);
				}});

				if (!startJobRun(me[0]) || !waitForRunEnd(me[0])) break;

				// On the event thread, after the final refresh of the run.
				onEDT(new Runnable() { public void run() {

					double temp = spectrum_mvc.actions.calculateTemp(true);
					int peak = findCS137Peak();

					if (peak > 0) {
						sum[0]++; sum[1] += temp; sum[2] += peak; sum[3] += temp * temp; sum[4] += temp * peak;
					}

					spectrum_mvc.dialogs.incrementTempDialog(temp);
				}});
			}

			// Ended by itself (not by the stop method, which closes the dialog).
			boolean own;
			synchronized (ThreadControl.this) {
				own = temp_cal_thread == me[0];
				if (own) temp_cal_thread = null;
			}

			if (own) onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.killTempCalDialog(); }});

			double spread = sum[0] * sum[3] - sum[1] * sum[1];

			if (sum[0] >= 2 && spread > 1e-9 && spectrum_mvc.actions.mca_control.isConnected()) {

				double slope = (sum[0] * sum[4] - sum[1] * sum[2]) / spread;
				double coefficient = -100.0 * slope / (sum[2] / sum[0]);
				System.out.println("Temperature calibration: " + coefficient + " %/C");
				spectrum_mvc.actions.setTemperatureCompensation(coefficient,
					spectrum_mvc.actions.getTemperatureStabilizationFactor());
			}

		}}, "Temperature Calibrate");

		synchronized (this) {

			if (temp_cal_thread != null) return;
			temp_cal_thread = me[0];
		}

		if (isRunning()) stopRun();

		onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.tempCalDialog(); }});

		me[0].start();
	}

	/*
	 * Method: stopTempCalibrate()
	 *
	 */
	public void stopTempCalibrate() {

		if (temp_cal_thread != null) {

			temp_cal_thread = null;
			stopRun();
		}

		onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.killTempCalDialog(); }});
	}

	/** Multiple runs **/

	/*
	 * Method: launchMultiRun(...)
	 *
	 * For each run: erase, preset, start, wait for the preset, save as <file_name><n>.<ext> in
	 * directory, then wait wait_time seconds before the next. stopMultiRun() ends the series; the
	 * run then going is not saved.
	 */
	public void launchMultiRun(final int run_time, final int time_type, final int wait_time,
			final int number_of_runs, final String file_name, final String directory, final int file_ext) {

		final Thread[] me = new Thread[1];
		me[0] = newDaemonThread(new Runnable() { public void run() {

			if (!waitForRunEnd(me[0])) return;

			for (int i = 1; i <= number_of_runs && multi_run_thread == me[0]; i++) {

				final int run = i;
				onEDT(new Runnable() { public void run() {
					spectrum_mvc.dialogs.updateMultiRunDialog(run);
					spectrum_mvc.actions.erase();
					spectrum_mvc.actions.setPresetTimeComboBox(time_type);
					if (time_type == TimeToolBarAdd.REAL_TIME)	spectrum_mvc.actions.setPresetRealTime(run_time);
					else	spectrum_mvc.actions.setPresetLiveTime(run_time);
				}});

				if (!startJobRun(me[0]) || !waitForRunEnd(me[0])) break;

				onEDT(new Runnable() { public void run() {
					saveRun(directory, file_name + run, file_ext);
				}});

				if (run < number_of_runs && !pause(wait_time * 1000L, me[0])) break;
			}

			// Ended by itself (not by the stop method, which closes the dialog).
			boolean own;
			synchronized (ThreadControl.this) {
				own = multi_run_thread == me[0];
				if (own) multi_run_thread = null;
			}

			if (own) onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.killMultiRunDialog(); }});

		}}, "Multiple Runs");

		synchronized (this) {

			if (multi_run_thread != null) return;
			multi_run_thread = me[0];
		}

		if (isRunning()) stopRun();

		onEDT(new Runnable() { public void run() {
			spectrum_mvc.dialogs.multRunDialog(number_of_runs, wait_time, directory);
		}});

		me[0].start();
	}

	/*
	 * Saves the spectrum of one run of a series as directory/name.<file_ext's extension>.
	 */
	protected void saveRun(String directory, String name, int file_ext) {

		spectrum_mvc.actions.file_control.saveSpectrum(new File(directory, name + FileControl.extension(file_ext)));
	}

	/*
	 * Method: stopMultiRun()
	 *
	 */
	public void stopMultiRun() {

		if (multi_run_thread != null) {

			multi_run_thread = null;
			stopRun();
		}

		onEDT(new Runnable() { public void run() { spectrum_mvc.dialogs.killMultiRunDialog(); }});
	}

	/** Device monitors **/

	/*
	 * Method: launchMonitorThread(int seconds)
	 *
	 * Starts a DeviceMonitorThread polling the open device every `seconds` seconds and keeps it in
	 * the model, where closeDevice() and the exit methods end it.
	 */
	public void launchMonitorThread(int seconds) {

		DeviceMonitorThread dmt = new DeviceMonitorThread(seconds, spectrum_mvc);
		dmt.start();
		spectrum_mvc.model.monitor_thread = dmt;
	}

	/*
	 * Method: launchNewDeviceMonitor()
	 *
	 * After a device loss: waits until the lost device (or, with none known, any device) is
	 * detected again, then reconnects through gracefulReconnect(). Ends with the window.
	 */
	public void launchNewDeviceMonitor() {

		final String lost = spectrum_mvc.model.getDeviceName();

		final Thread[] me = new Thread[1];
		me[0] = newDaemonThread(new Runnable() { public void run() {

			while (new_device_thread == me[0] && pause(1000, me[0])) {

				if (spectrum_mvc.gui != null && !spectrum_mvc.gui.isDisplayable()) break;

				if (isDetected(lost, spectrum_mvc.actions.getAllDevices())) {

					onEDT(new Runnable() { public void run() { spectrum_mvc.actions.gracefulReconnect(); }});
					break;
				}
			}

			synchronized (ThreadControl.this) {
				if (new_device_thread == me[0]) new_device_thread = null;
			}

		}}, "New Device Monitor");

		synchronized (this) {

			if (new_device_thread != null) return;
			new_device_thread = me[0];
		}

		me[0].start();
	}

	/*
	 * True when devices holds the device named lost ("UCS30 1001": family and serial), or any
	 * device when lost is null.
	 */
	protected boolean isDetected(String lost, String[] devices) {

		if (devices == null || devices.length == 0) return false;
		if (lost == null) return true;

		String[] name = lost.trim().split(" ");

		for (String d : devices) {

			String[] split = d.trim().split(" ");
			if (d.startsWith(name[0]) && split[split.length-1].equals(name[name.length-1])) return true;
		}

		return false;
	}
}
