package galnevia;

/** The UCS30 USB MCA. */
public class UCS30Comm extends GenericComm {

	public UCS30Comm() {
		super("UCS30");
	}

	public String[] updateDevices() {
		return listDevices();
	}
}
