package galnevia;

import mcadriver.McaDriver;

/** The UCS20 USB MCA; its serial number comes from the driver's open device. */
public class UCS20Comm extends GenericComm {

	McaDriver ucs20_comm;

	public UCS20Comm() {
		super("UCS20");
		ucs20_comm = driver;
	}

	public String[] updateDevices() {
		return listDevices();
	}
}
