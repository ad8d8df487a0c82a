package galnevia;

/** The PCI cards: ICSPCI, the CareWise CW100 and the PCI_8K. */
public class PCIComm extends GenericComm {

	public PCIComm() {
		super("ICSPCI", "CW100", "PCI_8K");
	}

	public String[] getLocalDevices() {
		return listDevices();
	}

	/** The card takes a command in two parts (e.g. the op code header and its argument). */
	public boolean issueCommand(String command, String argument) {
		return issueCommand(command + argument);
	}
}
