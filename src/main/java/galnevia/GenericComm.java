package galnevia;

import mcadriver.McaDriver;

/**
 * The text link to one open instrument, through its driver. Commands and queries are single
 * lines; a reply is the keyword, a space and the value, which MCAController.strip cuts down to the
 * value. Every call on a unit that has gone away fails: false, or a null reply.
 */
public class GenericComm {

	McaDriver driver;
	/** "<family> <serial>" of the open unit; kept after a close or a loss for the usage file. */
	String open_name;

	protected GenericComm(String... families) {
		driver = new McaDriver(families);
	}

	/** Opens "<family> <serial>"; the family is the first word, the serial the last. */
	public boolean openComm(String name) {
		String[] split = name.trim().split(" ");
		if (split.length < 2) return false;
		if (!driver.open(split[0], split[split.length-1])) return false;
		open_name = split[0] + " " + split[split.length-1];
		return true;
	}

	/** The names of the units present now, in the form openComm and ActionControl.openDevice take. */
	protected String[] listDevices() {
		return driver.listDevices();
	}

	public boolean issueCommand(String command) {
		String reply = driver.send(command);
		return reply != null;
	}

	public String issueQuery(String query) {
		return driver.send(query);
	}

	/** Two longs per channel from start to end: the count, then the ROI number. */
	public long[] readChannels(int start, int end) {
		return driver.readChannels(start, end);
	}

	public void closeComm() {
		driver.close();
	}

	public boolean isCommOpen() {
		return driver.isOpen();
	}

	/** The key of this instrument in the usage file of instruments in use. */
	public String getUsageDescription() {
		return open_name;
	}
}
