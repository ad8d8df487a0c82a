/*
 * Hands the name "MiniMCA" to GenericComm and exposes its listDevices() result as
 * getLocalDevices().
 */
package galnevia;

/** The MiniMCA. */
public class MiniMCAComm extends GenericComm {

	public MiniMCAComm() {
		super("MiniMCA");
	}

	public String[] getLocalDevices() {
		return listDevices();
	}
}
