/*
 * Comm for the RA100 family; local devices come from listDevices.
 */
package galnevia;

/** The RA100. */
public class RA100Comm extends GenericComm {

	public RA100Comm() {
		super("RA100");
	}

	public String[] getLocalDevices() {
		return listDevices();
	}
}
