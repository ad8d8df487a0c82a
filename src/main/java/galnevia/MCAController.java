/*
 * Drives a set of acquisition devices by turning each operation into a short text command. Setters
 * send a four-letter keyword and its arguments through issueCommand. Getters send the keyword with
 * a trailing "?" through issueQuery, pass the reply to strip, which removes its first five
 * characters, and then parse the rest. Each device operation branches on device_type, so the same
 * call may send a command, return a fixed value or do nothing, depending on which of the seven
 * types setDeviceType chose. All traffic goes through spectrum_mvc.model.device, which the load
 * and jump operations cast to PCIComm for PCI_CARD and CW100_CARD. Missing or unparseable replies
 * become per-method fallback values rather than exceptions.
 */
package galnevia;

/**
 * Keeps no connection of its own: every operation reads spectrum_mvc.model.device at the moment of
 * the call, so replacing that object takes effect on the next operation without notifying this
 * controller.
 */
public class MCAController { 
    /**
     * Set once in the constructor. Only its model.device and, for conversion gain,
     * model.getConversionGainArray are used here.
     */
    SpectrumMVC spectrum_mvc;
    /**
     * Codes stored in device_type. With NO_DEVICE no branch matches, so every method falls through
     * to its default result, and getAcquisitionMode also prints a notice.
     */
    static final int NO_DEVICE  = -1;
    static final int PCI_CARD   = 0;
    static final int CW100_CARD = 1;
    static final int UCS30      = 2;
    static final int UCS20      = 3;
    static final int MINIMCA    = 4;
    static final int RA100      = 5;
    /**
     * PCI8K_CARD sends nothing for load, jump, fine voltage, acquisition mode, dwell time and
     * passes, and answers fixed values for several other settings.
     */
    static final int PCI8K_CARD = 6;
    /**
     * Selects the branch every operation takes. It starts as NO_DEVICE and changes only through
     * setDeviceType, which stores any int without checking it against the codes above.
     */
    int device_type;
    /**
     * Switches console tracing of commands and replies on in the methods that test it. It is false
     * by default and has no setter here, so only package code can change it.
     */
    boolean print = false;
    /**
     * Set to true by every setROI call; nothing in this class reads or resets it.
     */
    boolean skip_read = false;
    
    /**
     * Starts at NO_DEVICE, so until setDeviceType is called each operation takes its fallback path
     * without touching the device.
     */
    public MCAController(SpectrumMVC mvc) { 
        spectrum_mvc = mvc;
        device_type = NO_DEVICE;    
    }

    /**
     * Only stores the code; it opens and closes nothing. closeDevice looks at the current type, so
     * calling it after switching to NO_DEVICE or to an unknown code closes nothing.
     */
    public void setDeviceType(int i) {
        device_type = i;
    }

    public int getDeviceType() { return device_type; }

    /**
     * Every listed type makes the same closeComm call. The chain only filters out NO_DEVICE and
     * unknown codes, which leave the connection as it is.
     */
    public synchronized void closeDevice() {
        if(device_type == PCI_CARD) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == CW100_CARD) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == PCI8K_CARD) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == UCS30) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == UCS20) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == MINIMCA) {
            spectrum_mvc.model.device.closeComm();
        } else if(device_type == RA100) {
            spectrum_mvc.model.device.closeComm();
        }
    }

    /**
     * Reports the comm object's own open flag for any known type and false otherwise. No query is
     * sent, so a true result does not show that the device answers.
     */
    public synchronized boolean isConnected() {
        
        if(device_type == PCI_CARD) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == CW100_CARD) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == PCI8K_CARD) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == UCS30) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == UCS20) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == MINIMCA) {
            return spectrum_mvc.model.device.isCommOpen();
        } else if(device_type == RA100) {
            return spectrum_mvc.model.device.isCommOpen();
        }
        return false;
    }
    
    /**
     * Sends a block of op code text behind a header built from size and address, which are passed
     * as ready-made strings and inserted unchanged. For the single-string types, size "256" and
     * address "0" give "LDOC 256,0\n" followed directly by the hex text.
     */
    public synchronized boolean loadOpCode(String hex, String address, String size) {
        boolean ret_bool = false;
        
        if(print) {
            System.out.println("Load Op Code");
        }		
        if(device_type == PCI_CARD) {
            PCIComm p = (PCIComm)spectrum_mvc.model.device;
            if(print) {
                System.out.print("LDOC " + size + "," + address + "\n");
                System.out.println("hex = \t" + hex);
            }
            ret_bool = p.issueCommand("LDOC ", size + "," + address + "\n");
            // Only this second call's result is kept in ret_bool, so a failed header send is not
            // reported to the caller.
            ret_bool = p.issueCommand(hex, "");
        } else if(device_type == CW100_CARD) {
            
            PCIComm p = (PCIComm)spectrum_mvc.model.device;
            
            if(print) {
                System.out.print("LDOC " + size + "," + address + "\n");
                System.out.println("hex = \t" + hex);
            }
            
            // header and op code data are sent as two separate commands
            ret_bool = p.issueCommand("LDOC ", size + "," + address + "\n");
            ret_bool = p.issueCommand(hex, "");
            
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            // Single-string types send the header and the data together, with the header's newline
            // as the only separator. PCI8K_CARD has an empty branch, so it sends nothing and
            // returns false.
            String command = "LDOC " + size + "," + address + "\n" + hex;
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 	
        } else if(device_type == UCS20) {
            // UCS20 uses the LDFW keyword where the other types use LDOC; the layout of size,
            // address and data is the same.
            String command = "LDFW " + size + "," + address + "\n" + hex;
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        } else if(device_type == MINIMCA) {	
            String command = "LDOC " + size + "," + address + "\n" + hex;
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        } else if(device_type == RA100) {
            String command = "LDOC " + size + "," + address + "\n" + hex;
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        }
        return ret_bool;
    }
    
    /**
     * Sends JRAM to the types that accept it. The PCI_CARD and CW100_CARD branches do not store
     * the two-argument call's result, so the method returns false for them even after sending.
     * PCI8K_CARD sends nothing.
     */
    public synchronized boolean jumpToRam() {
        boolean ret_bool = false;
        
        if(print) {
            System.out.println("Jump to Ram");
        }
        
        if(device_type == PCI_CARD) {	
            if(print) {
                System.out.println("Jump to RAM for ICSPCI");
            }
            PCIComm p = (PCIComm)spectrum_mvc.model.device;
            p.issueCommand("JRAM", "");
            
        } else if(device_type == CW100_CARD) {	
            if(print) {
                System.out.println("Jump to RAM for CW 100");
            }
            PCIComm p = (PCIComm)spectrum_mvc.model.device;
            p.issueCommand("JRAM", "");
        } else if(device_type == PCI8K_CARD) {	
    	   
        } else if(device_type == UCS30) {
        	
            String command = "JRAM";
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 	
        } else if(device_type == UCS20) {
            String command = "JRAM";
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        } else if(device_type == MINIMCA) {	
            String command = "JRAM";
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        } else if(device_type == RA100) {
            String command = "JRAM";
            ret_bool = spectrum_mvc.model.device.issueCommand(command); 
        }
        return ret_bool;
    }
    
    /**
     * Queries IRAM? and returns the reply as an int. It returns 0 when the type is PCI8K_CARD,
     * NO_DEVICE or unknown (s stays null) or when the reply does not parse. The UCS20 temperature
     * and stabilization methods below send their own command only when this result is nonzero.
     */
    public synchronized int inRam() {
        int ret_int = 0;
        String s = null;
        
        if(print) {
            System.out.println("In Ram?");
        }
        
        if(device_type == PCI_CARD) {	
            String command = "IRAM?";
            GenericComm g = spectrum_mvc.model.device;
            // A null comm object is only printed here. The next call then throws
            // NullPointerException outside the try block, so it reaches the caller.
            if (g == null) System.out.println("Comm = null");
            
            s = g.issueQuery(command);
            if (print) System.out.println("inRam = '" + s + "'");
            s = strip(s);
        } else if(device_type == CW100_CARD) {
            String command = "IRAM?";
            GenericComm g = spectrum_mvc.model.device;
            if (g == null) System.out.println("Comm = null");
            
            s = g.issueQuery(command);
            if (print) System.out.println("inRam = '" + s + "'");
            s = strip(s);
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = "IRAM?";
            if (command != null) {
                // strip yields null for a missing or too-short reply, and the parse at the end of
                // the method then turns that into 0.
                s = strip(spectrum_mvc.model.device.issueQuery(command)); 
            }
        } else if(device_type == UCS20) {
            String command = "IRAM?";
            if(command != null) {
                s = strip(spectrum_mvc.model.device.issueQuery(command)); 
            }
        } else if(device_type == MINIMCA) {	
            String command = "IRAM?";
            if(command != null) {
                s = strip(spectrum_mvc.model.device.issueQuery(command)); 
            }
        } else if(device_type == RA100) {
            String command = "IRAM?";
            if(command != null) {
                s = strip(spectrum_mvc.model.device.issueQuery(command)); 
            }
        }
        
        try {
            // new Integer throws NumberFormatException for null or non-numeric text. The catch
            // maps every failure to 0, the same value a device reporting 0 produces.
            Integer i = new Integer(s);
            ret_int = i.intValue();
        } catch (Exception e) {
            if(print) {
                System.out.println("In Ram Exception!");
            }
            return 0;
        }
        return ret_int;
    }
    
    /**
     * Returns the stripped PARM? reply as raw text without parsing it. UCS20 has an empty branch,
     * so UCS20, NO_DEVICE and unknown codes get null, as does any reply too short for strip.
     */
    public synchronized String getParm() {
        String ret_string = null;
        
        if(print) {
            System.out.println("Get Parm");
        }
        
        if(device_type == PCI_CARD) {
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
            if (print) System.out.println(ret_string);
        } else if(device_type == CW100_CARD) {	
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
        } else if(device_type == PCI8K_CARD) {	
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
            if (print) System.out.println(ret_string);
        } else if(device_type == UCS30) {
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
            if (print) System.out.println(ret_string);
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
        } else if(device_type == RA100) {
            String command = "PARM?";
            if(command != null) {
                ret_string = strip(spectrum_mvc.model.device.issueQuery(command));
            }
        }
        return ret_string;
    }
    
    /**
     * Reads the DETV? setting and scales the raw device number by a per-type modifier: 1.25 for
     * PCI_CARD, 2 for UCS30, 10 for UCS20, and 1 for CW100_CARD and RA100. PCI8K_CARD and MINIMCA
     * return 0 without a query, and a missing or unparseable reply also gives 0.
     */
    public synchronized int getVoltageValue() {
        String ret_value = null;
        int ret_int = 0;
        double modifier = 1.0;
        
        if(print) {
            System.out.println("Get Voltage Value");
        }
        
        if(device_type == PCI_CARD) {
            modifier = 1.25;
            String command = "DETV?";
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
                if (print) System.out.println(ret_value);
            }
        } else if(device_type == CW100_CARD) {
            String command = "DETV?";
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
                if (print) System.out.println(ret_value);
            }
        } else if(device_type == PCI8K_CARD) {	
        	return 0;
        } else if(device_type == UCS30) {
            String command = "DETV?";
            modifier = 2;
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
                if (print) System.out.println(ret_value);
            }
        } else if(device_type == UCS20) {
            String command = "DETV?";
            modifier = 10;
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
            }
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
            String command = "DETV?";
            modifier = 1;
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
                if (print) System.out.println(ret_value);
            }
            
        }
        try {
            Integer i = new Integer(ret_value);
            // For PCI_CARD the product is truncated and then raised by one when it had a
            // fractional part. Raw 101 gives 126.25, truncated to 126, then 127. Raw 100 gives
            // exactly 125 and is kept. A raw 0 skips this branch and stays 0.
            if(device_type == PCI_CARD && i.intValue() != 0) {
                Double d = i.intValue() * modifier; 
                double m = d % 1;
                i = new Integer((int)(i.intValue() * modifier));
                if (m != 0) {
                    // round a fractional result up
                    i = i + 1;
                }
            } else {
                // Other types truncate the product toward zero: a UCS30 raw 300 gives 600, and a
                // UCS20 raw 45 gives 450.
                i = new Integer((int)(i.intValue() * modifier));
            }
            ret_int = i.intValue();
        } catch(Exception e) {
            return 0;
        }
        return ret_int;
    }
    
    /**
     * Converts the caller's value back to device units with the inverse modifier, truncating. For
     * PCI_CARD, 127 / 1.25 = 101.6 sends DETV 101, which getVoltageValue reads back as 127. For
     * UCS30, 601 sends DETV 300, which reads back as 600. For UCS20, 455 sends DETV 45.
     */
    public synchronized boolean setVoltageValue(int i) {
        
        if(print) {
            System.out.println("Set Voltage Value");
        }
        
        if(device_type == PCI_CARD) {
            int new_i = (int)(i /1.25);	
            String command = "DETV " + Integer.toString(new_i);
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = "DETV " + Integer.toString(i);
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {	
    	   return true;
        } else if(device_type == UCS30) {
            int new_i = i/2;
            String command = "DETV " + Integer.toString(new_i);
            spectrum_mvc.model.device.issueCommand( command);
        } else if(device_type == UCS20) {
            int new_i = i/10;
            String command = "DETV " + Integer.toString(new_i);
            spectrum_mvc.model.device.issueCommand( command);
        } else if(device_type == MINIMCA) {	
            return true;
        } else if(device_type == RA100) {
            String command = "DETV " + Integer.toString(i);
            spectrum_mvc.model.device.issueCommand( command);
        }
        // The send result is not passed on. Every branch that sends falls through to false, while
        // PCI8K_CARD and MINIMCA return true without sending anything.
        return false;
    }
    
    /**
     * Reads DETF? without scaling. Only PCI_CARD, UCS30 and UCS20 send the query. CW100_CARD and
     * PCI8K_CARD leave the reply null and return 0 through the failed parse, the same value
     * MINIMCA and RA100 return directly.
     */
    public synchronized int getFineVoltageValue() {
        String ret_value = null;
        int ret_int = 0;
        
        if(print) System.out.println("Get Fine Voltage Value");
        
        if(device_type == PCI_CARD) {
            
            String command = "DETF?";
            if(command != null) {
                ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
                if (print) System.out.println(ret_value);
            }
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {	
        } else if(device_type == UCS30) {
            String command = "DETF?";
            ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = "DETF?";
            ret_value = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
            return 0;
            
        }
        
        try {
            Integer i = new Integer(ret_value);
            ret_int = i.intValue();
        } catch(Exception e) {
            return 0;
        }
        return ret_int;
    }
    
    /**
     * Sends DETF with the value unchanged for PCI_CARD, UCS30 and UCS20, and returns false for
     * them whatever the device does. MINIMCA and RA100 return true without sending, and the
     * remaining types return false.
     */
    public synchronized boolean setFineVoltageValue(int i) {
        
        if(print) System.out.println("Set Voltage Value");
        
        if(device_type == PCI_CARD) {
            
            String command = "DETF " + Integer.toString(i);
            spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {	
        } else if(device_type == UCS30) {
            String command = "DETF " + Integer.toString(i);
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = "DETF " + Integer.toString(i);
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {
            return true;
        } else if(device_type == RA100) {
            return true;
            
        }
        return false;
    }
    
    /**
     * Switches the output with VOLT 1 or VOLT 0 and returns the send result for the types that
     * support it. MINIMCA reports true without sending, and PCI8K_CARD, NO_DEVICE and unknown
     * codes return false.
     */
    public synchronized boolean setVoltage(boolean b) {
        boolean ret_val = false;
        
        if(print) System.out.println("Set Voltage");
        
        if(device_type == PCI_CARD) {
            String command;
            if(b == true) {
                command = "VOLT 1";
            } else {
                command = "VOLT 0";
            }
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command;
            if(b == true) {
                command = "VOLT 1";
            } else {
                command = "VOLT 0";
            }
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command;
            if(b == true) {
                command = "VOLT 1";
            } else {
                command = "VOLT 0";
            }
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command;
            if(b == true) {
                command = "VOLT 1";
            } else {
                command = "VOLT 0";
            }
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {
            return true;
        } else if(device_type == RA100) {
            String command;
            if(b == true) {
                command = "VOLT 1";
            } else {
                command = "VOLT 0";
            }
            return spectrum_mvc.model.device.issueCommand(command);
        }
        
        return ret_val;
    }
    
    /**
     * Only a parsed reply of exactly 1 counts as on. Any other number, a short or missing reply,
     * or a parse failure gives false. MINIMCA returns false directly, and PCI8K_CARD reaches false
     * through its null reply.
     */
    public synchronized boolean isVoltageOn() {
        String s = null;
        
        if(print) {
            System.out.println("Is Voltage On");
        }
        
        // For PCI_CARD the reply is traced both before and after strip, so the five removed
        // characters show on the console.
        if(device_type == PCI_CARD) {
            s = spectrum_mvc.model.device.issueQuery("VOLT?");
            if(print) System.out.println("Voltage Return:  '" + s + "'");
            s = strip(s);
            if(print) System.out.println("Voltage Return:  '" + s + "'");
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("VOLT?"));
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("VOLT?"));
            if(print) System.out.println(s);
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("VOLT?"));
            if(print) System.out.println(s);
        } else if(device_type == MINIMCA) {
            return false;
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("VOLT?"));
            if(print) System.out.println(s);
        }
        
        try {
            Integer i = new Integer(s);
            if(i.intValue() == 1) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Every known type gets the same four commands in this order: ERAS, then ELLT 0, ELRT 0 and
     * EINT 0. ELLT and ELRT are the keywords whose queries getLiveTime and getRealTime read. Send
     * results are ignored, so a failed command neither stops the later ones nor is reported.
     */
    public synchronized void eraseData() {
        
        if(print) System.out.println("Erase Data");
        
        if(device_type == PCI_CARD) {
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            if(print) System.out.println("Erase!");
            String command = "ERAS";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELLT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "ELRT 0";
            spectrum_mvc.model.device.issueCommand(command);
            command = "EINT 0";
            spectrum_mvc.model.device.issueCommand(command);
        }
    }
    
    /**
     * Passes start and end unchanged to the comm object's readChannels for any known type.
     * NO_DEVICE and unknown codes get null.
     */
    public synchronized long[] readChannels(int start, int end) {
        long[] channel_data = null;
        
        if(print) {
            System.out.println("Read Channels");
        }
        
        if(device_type == PCI_CARD) {	
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == CW100_CARD) {	
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == PCI8K_CARD) {
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == UCS30) {
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == UCS20) {
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == MINIMCA) {	
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        } else if(device_type == RA100) {
            channel_data = spectrum_mvc.model.device.readChannels(start, end);
        }
        
        if(channel_data != null) {
            // When data came back, the element two places from the end is overwritten with the one
            // four places from the end. In a 10-element result, index 8 takes the value of index
            // 6. An array shorter than four elements throws ArrayIndexOutOfBoundsException here,
            // and this method does not catch it.
            channel_data[channel_data.length-2] = channel_data[channel_data.length-4];
        }
        
        return channel_data;
    }
    
    /**
     * Reads CVGN? as an index into the model's conversion gain array and returns the entry found
     * there. It returns -1 for NO_DEVICE, an unknown code or any failure during parsing or lookup.
     */
    public synchronized int getConversionGain() {
        String s = null;
        int device_adjustment = 0;
        Integer i;
        
        if(print) {
            System.out.println("Get Conversion Gain");
        }
        
        if(device_type == PCI_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else if(device_type == PCI8K_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
            device_adjustment = 1;
        } else if(device_type == MINIMCA) {	
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("CVGN?"));
        } else {
            return -1;
        }
        
        try {
            i = new Integer(s);
            Integer conversion_gain[];
            // UCS20 looks one entry higher through device_adjustment, the counterpart of
            // setConversionGain sending one lower. A UCS20 reply of 2 returns conversion_gain[3];
            // the same reply from another type returns conversion_gain[2]. A negative reply, or an
            // adjusted index past the end of the array, throws inside the try and gives -1.
            conversion_gain = spectrum_mvc.model.getConversionGainArray();
            if(i.intValue() < conversion_gain.length) {
                i = new Integer(conversion_gain[i.intValue() + device_adjustment]);
            } else {
                i = new Integer(-1); 
            }
            if(print) System.out.println("Returning CVGN of " + i);
            
        } catch(Exception e) {
            // Unlike the traces gated by print, this failure message is always written to the
            // console.
            System.out.println("\tConversion Gain failed!\n\t" + e.getMessage());
            i = new Integer(-1);
        }
        
        return i.intValue();
    }
    
    /**
     * Sends CVGN, a space and the integer as given. The value is not looked up in the array that
     * getConversionGain reads through, so set and get use different scales unless that array maps
     * each index to itself.
     */
    public synchronized boolean setConversionGain(int value) {
        String command = new String(" " + value);
        
        if(print) {
            System.out.println("Set Conversion Gain " + value);
        }
        
        if(device_type == PCI_CARD) {	
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            // the UCS20 numbers its gains one lower
            if(value > 0) {
                // A value of 0 or below is sent unchanged, so UCS20 values 0 and 1 both reach the
                // device as 0. A value of 3 sends CVGN 2.
                value = value - 1;
                command = new String(" " + value);
            }
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            command = "CVGN" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Starts acquisition with ACQU 1 or stops it with ACQU 0 on any known type and returns the
     * send result. NO_DEVICE and unknown codes return false.
     */
    public synchronized boolean setAcquireState(boolean b) {
        String command;
        
        if(print) {
            System.out.println("Set Acquire State");
        }
        
        if (b) {
            command = new String(" 1");
        } else {
            command = new String(" 0");
        }
        
        if(device_type == PCI_CARD) {	
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            command = "ACQU" + command;
            if(print) System.out.println(command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            command = "ACQU" + command;
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Three-way form of isAcquiringData. It returns 1 for a reply of 1; 0 for any other number and
     * for NO_DEVICE or unknown codes; and -1 when the reply is missing or not a number. Callers
     * can therefore tell a failed query from an idle device.
     */
    public synchronized int isAcquiringData2() {
        String s = null;
        
        if(print) {
            System.out.println("Is Acquiring Data");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == PCI8K_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == MINIMCA) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else {
            return 0;
        }
        
        try {
            Integer i = new Integer(s);
            if(i.intValue() == 1) {
                return 1;
            } else {
                return 0;
            }
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Reduces the same ACQU? reply to true only for a parsed 1, so a failed query reads as not
     * acquiring.
     */
    public synchronized boolean isAcquiringData() {
        String s = null;
        
        if(print) {
            System.out.println("Is Acquiring Data");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == PCI8K_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == MINIMCA) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("ACQU?"));
        } else {
            return false;
        }
        
        try {
            Integer i = new Integer(s);
            if(i.intValue() == 1) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Reads the elapsed live time from ELLT? as a double. It returns 0 on failure and for
     * NO_DEVICE or unknown codes.
     */
    public synchronized double getLiveTime() {
        String s = null;
        
        if(print) {
            System.out.println("Get Live Time");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == PCI8K_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == MINIMCA) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELLT?"));
        } else {
            return 0;
        }
        try {
            // Swapping commas for dots lets a reply such as "12,5" parse as 12.5. A null s throws
            // on this call, and the catch turns that into 0.
            s = s.replace(",", ".");
            Double d = new Double(s);
            return d.doubleValue();
        } catch(Exception e) {
            return 0;
        }
    }
    
    /**
     * Reads CSGN?. PCI8K_CARD and MINIMCA return 0 without a query, while NO_DEVICE, unknown codes
     * and failures return -1, so a result of 0 never means the query failed.
     */
    public synchronized int getCoarseGain() {
        String s = null;
        
        if(print) {
            System.out.println("Get Coarse Gain");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("CSGN?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("CSGN?"));
        } else if(device_type == PCI8K_CARD) {
    	   return 0;
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("CSGN?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("CSGN?"));
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("CSGN?"));
        } else {
            return -1;
        }
        
        try {
            // After the comma swap the text still goes through integer parsing, so a reply with a
            // decimal part, such as "2,5" becoming "2.5", fails and gives -1.
            s = s.replace(",", ".");
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Sends CSGN with the value unchecked. PCI8K_CARD and MINIMCA return false without sending.
     */
    public synchronized boolean setCoarseGain(int i) {
        
        if(print) {
            if(print) System.out.println("Set Coarse Gain");
        }
        
        if(device_type == PCI_CARD) {	
            String command = new String("CSGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("CSGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        	return false;
        } else if(device_type == UCS30) {
            String command = new String("CSGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("CSGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            return false;
        } else if(device_type == RA100) {
            String command = new String("CSGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Reads FNGN? with the same fallbacks as getCoarseGain: 0 for PCI8K_CARD and MINIMCA, and -1
     * for no device, an unknown code or unparseable text.
     */
    public synchronized int getFineGain() {
        String s = null;
        
        if(print) {
            System.out.println("Get Fine Gain");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("FNGN?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("FNGN?"));
        } else if(device_type == PCI8K_CARD) {
        	return 0;
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("FNGN?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("FNGN?"));
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("FNGN?"));
        } else {
            return -1;
        }
        
        try {
            s = s.replace(",", ".");
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Sends FNGN with the value unchanged and no range check here. PCI8K_CARD and MINIMCA return
     * false without sending.
     */
    public synchronized boolean setFineGain(int i) {
        if(print) {
            if(print) System.out.println("Set Fine Gain");
        }
        
        if(device_type == PCI_CARD) {	
            String command = new String("FNGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("FNGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
			return false;
        } else if(device_type == UCS30) {
            String command = new String("FNGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("FNGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            return false;
        } else if(device_type == RA100) {
            String command = new String("FNGN " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Reads the elapsed real time from ELRT? with the same comma handling and 0 fallback as
     * getLiveTime.
     */
    public synchronized double getRealTime() {
        String s = null;
        
        if(print) {
            System.out.println("Get Real Time");
        }
        
        if(device_type == PCI_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == CW100_CARD) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == PCI8K_CARD) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == UCS30) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == UCS20) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == MINIMCA) {	
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else if(device_type == RA100) {
            s = strip(spectrum_mvc.model.device.issueQuery("ELRT?"));
        } else {
            return 0;
        }
        
        try {
            s = s.replace(",", ".");
            Double d = new Double(s);
            return d.doubleValue();
        } catch(Exception e) {
            return 0;
        }
    }
    
    /**
     * Sends ULDR with the value unchanged to any known type, unlike setLLDR, which clamps its
     * value first.
     */
    public synchronized boolean setULDR(int i) {
        if(print) {
            if(print) System.out.println("Set ULDR");
        }
        
        if(device_type == PCI_CARD) {	
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            String command = new String("ULDR " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Returns the ULDR? reply as an int. It returns -1 when no branch matched (s stays null) or
     * when the reply is not a whole number.
     */
    public synchronized int getULDR() {
        String s = null;
        
        if(print) System.out.println("Get ULDR");
        
        if(device_type == PCI_CARD) {	
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == CW100_CARD) {	
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS30) {
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("ULDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        }
        try {
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Clamps the value before sending LLDR. Anything above 767 becomes 767 for every type. Below
     * that, PCI8K_CARD raises values under 1 to 1, and the other types except UCS20 raise values
     * under 13 to 13. So 5 sends LLDR 13 on UCS30 but LLDR 5 on PCI8K_CARD and UCS20, and 900
     * sends LLDR 767 everywhere.
     */
    public synchronized boolean setLLDR(int i) {
        
        if(i > 767) {
            i = 767;
        } else if(device_type == PCI8K_CARD) {
        	if (i < 1) {
        		i = 1;
        	}
        } else {
        	// UCS20 enters this branch but is excluded by the test, so it has no lower bound and
        	// even a negative value is sent as it is.
        	if (i < 13 && device_type != UCS20) {
            	i = 13;
        	}
        }
        
        if(print) {
            System.out.println("*******Set LLDR: " + i);
        }
        
        if(device_type == PCI_CARD) {	
            String command = new String("LLDR " + i);
            if(print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("LLDR " + i);
            if(print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("LLDR " + i);
            if(print) System.out.println("8K:  Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("LLDR " + i);
            if(print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("LLDR " + i);
            if (!print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            String command = new String("LLDR " + i);
            if (!print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            String command = new String("LLDR " + i);
            if (!print) System.out.println("Set LLDR:  " + command);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Reads LLDR? back as an int, or -1 on failure. Because setLLDR clamps, the result can differ
     * from the value a caller passed in.
     */
    public synchronized int getLLDR() {
        String s = null;
        
        if(print) System.out.println("Get LLDR");
        
        if(device_type == PCI_CARD) {	
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == CW100_CARD) {	
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS30) {
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("LLDR?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        }
        try {
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Reads the real time preset from PSRT? as a whole number, returning -1 when no branch matched
     * or the reply does not parse.
     */
    public synchronized int getPresetRealTime() {
        String s = null;
        
        if(print) System.out.println("Get Real Time");
        
        if(device_type == PCI_CARD) {
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == CW100_CARD) {	
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS30) {
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("PSRT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        }
        try {
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Sends PSRT with the value unchanged to any known type and returns the send result.
     */
    public synchronized boolean setPresetRealTime(int i) {
        
        if(print) System.out.println("Set Real Time!");
        
        if(device_type == PCI_CARD) {
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            String command = new String("PSRT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Reads the live time preset from PSLT? as a whole number, with -1 as the failure value.
     */
    public synchronized int getPresetLiveTime() {
        String s = null;
        
        if(print) System.out.println("Get Live Time");
        
        if(device_type == PCI_CARD) {
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == CW100_CARD) {	
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS30) {
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("PSLT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        }
        try {
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Sends PSLT with the value unchanged to any known type and returns the send result.
     */
    public synchronized boolean setPresetLiveTime(int i) {
        if(print) System.out.println("Set Live Time!");
        
        if(device_type == PCI_CARD) {
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            String command = new String("PSLT " + i);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Sends PINT with the region number and the count separated by a comma; roi 2 and value 5000
     * give "PINT 2,5000".
     */
    public synchronized boolean setPresetIntegral(int roi, int value) {
        
        if(print) System.out.println("Set Integral");
        
        if(device_type == PCI_CARD) {
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == RA100) {
            String command = new String("PINT " + roi + "," + value);
            return spectrum_mvc.model.device.issueCommand(command);
        }
        return false;
    }
    
    /**
     * Queries PINT? without a region number and parses the whole stripped reply as one int. A
     * reply holding more than a single number, such as "2,5000", fails and gives -1.
     */
    public synchronized int getPresetIntegral() {
        String s = null;
        
        if(print) System.out.println("Get Integral");
        
        if(device_type == PCI_CARD) {
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == CW100_CARD) {	
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == PCI8K_CARD) {
        	String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS30) {
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == UCS20) {
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == MINIMCA) {	
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("PINT?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        }
        try {
            Integer i = new Integer(s);
            return i.intValue();
        } catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Sends SROI with start, end and value separated by commas; 100, 200 and 1 give "SROI
     * 100,200,1". MINIMCA and RA100 send it through issueQuery and do not examine the stripped
     * reply, so they return false. The other known types return the send result.
     */
    public synchronized boolean setROI(int start, int end, int value) {
        boolean ret_bool = false;
        String s = null;
        
        if(print) System.out.println("Set ROI " + start + " " + end);
        
        if(device_type == PCI_CARD) {
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == CW100_CARD) {	
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == PCI8K_CARD) {
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS30) {
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == MINIMCA) {	
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            s = strip(spectrum_mvc.model.device.issueQuery(command));
        } else if(device_type == RA100) {
            String command = new String("SROI " + start + "," + end + "," +
                                        value);
            
            s = strip(spectrum_mvc.model.device.issueQuery(command));
            
        }
        // Raised after every call, including NO_DEVICE and unknown codes, when nothing was sent.
        skip_read = true;
        return ret_bool;
    }
    
    /**
     * Reads MODE? for PCI_CARD, UCS30 and UCS20, returning -1 when the reply is not a number.
     * CW100_CARD, PCI8K_CARD, MINIMCA and RA100 get 0 without a query. NO_DEVICE and unknown codes
     * also return 0, after printing a notice.
     */
    public synchronized int getAcquisitionMode() {
        int mode = 0;
        String s = null;
        
        if(print) System.out.println("Set ROI");
        
        if(device_type == PCI_CARD) {
            String command = new String("MODE?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
            try {
                if (print) System.out.println(s);
                Integer i = new Integer(s);
                mode = i.intValue();
                
            } catch (Exception e) {
                mode = -1;
            }
        } else if(device_type == CW100_CARD) {
        } else if(device_type == PCI8K_CARD) {
        	return 0;
        } else if(device_type == UCS30) {
            String command = new String("MODE?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
            try {
                if (print) System.out.println(s);
                Integer i = new Integer(s);
                mode = i.intValue();
                
            } catch (Exception e) {
                mode = -1;
            }
        } else if(device_type == UCS20) {
            String command = new String("MODE?");
            s = strip(spectrum_mvc.model.device.issueQuery(command));
            try {
                if (print) System.out.println(s);
                Integer i = new Integer(s);
                mode = i.intValue();
                
            } catch (Exception e) {
                mode = -1;
            }
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
        	return 0;
        } else {
            System.out.println("No Device Connected");
        }
        
        return mode;
    }
    
    /**
     * Sends MODE with the value unchanged for PCI_CARD, UCS30 and UCS20 and returns the send
     * result. Every other type returns false.
     */
    public synchronized boolean setAcquisitionMode(int mode) {
        boolean ret_bool = false;
        
        
        if(print) System.out.println("Set Mode");
        
        if(device_type == PCI_CARD) {	
            if(print) System.out.println("Set Mode");
            String command = new String("MODE " + mode);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            if(print) System.out.println("Set Mode");
            String command = new String("MODE " + mode);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            if(print) System.out.println("Set Mode");
            String command = new String("MODE " + mode);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == MINIMCA) {	
            return false;
        } else if(device_type == RA100) {
            return false;
        }
        
        
        return ret_bool;
    }
    
    
    /**
     * Sends DWLL for PCI_CARD, UCS30 and UCS20 only; the rest return false without sending.
     */
    public synchronized boolean setDwellTime(int i) {
        boolean ret_bool = false;
        
        
        if(device_type == PCI_CARD) {	
            if(print) System.out.println("Set Dwell Time: DWLL " + i);
            String command = new String("DWLL " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            if(print) System.out.println("Set Dwell Time");
            String command = new String("DWLL " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
            if(print) System.out.println("Set Dwell Time");
            String command = new String("DWLL " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
            return ret_bool;
        } else if(device_type == RA100) {
            return ret_bool;
            
        }
        return ret_bool;
    }
    
    /**
     * Returns the DWLL? reply as an int for PCI_CARD, UCS30 and UCS20, or -1 when it does not
     * parse. Every other type gets 0, so 0 can mean either an unsupported type or a device
     * reporting 0.
     */
    public synchronized int getDwellTime() {
        int dwell = 0;
        String s = null;
        
        if(print) System.out.println("Set Mode");
        
        if(device_type == PCI_CARD) {
            if(print) System.out.println("Set Mode");
            String command = new String("DWLL?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                dwell = i.intValue();
            } catch (Exception e) {
                dwell = -1;
            }
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            if(print) System.out.println("Set Mode");
            String command = new String("DWLL?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                dwell = i.intValue();
            } catch (Exception e) {
                dwell = -1;
            }
        } else if(device_type == UCS20) {
            if(print) System.out.println("Set Mode");
            String command = new String("DWLL?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                dwell = i.intValue();
            } catch (Exception e) {
                dwell = -1;
            }
        } else if(device_type == MINIMCA) {	
            return 0;
        } else if(device_type == RA100) {
            return 0;
        }
        return dwell;
    }
    
    /**
     * Returns 1000 as the no-reading value in these cases: temperature stabilization is off in
     * Main, the type has no temperature query, a UCS20 reports not in RAM, or the reply does not
     * parse. The method is not synchronized, so its GTMP? exchange runs outside the lock the
     * synchronized methods hold.
     */
    public int getTemperature(){                
        int temp = 1000;
        // This check comes first, so with the flag off no device is contacted at all.
        if (!Main.allow_temperature_stabilization)
            return temp;
        String s = null;
        if(print) System.out.println("MCA get Temp!");
        
        if(device_type == PCI_CARD) {
            String command = new String("GTMP?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                temp = i.intValue();
            } catch (Exception e) {
                temp = 1000;
            }
        } else if(device_type == CW100_CARD) {
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("GTMP?"); 
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                temp = i.intValue();              
            } catch (Exception e) {
                System.out.println("Get Temperature Failed:  " + e.getMessage());
                temp = 1000;
            }
        } else if(device_type == UCS20) {
            // A UCS20 is first asked IRAM? through the synchronized inRam and is sent GTMP? only
            // when the answer is nonzero, which costs two exchanges per reading.
            if (inRam() != 0) {
                String command = new String("GTMP?"); 
                s = spectrum_mvc.model.device.issueQuery(command);
                s = strip(s);
                try {
                    Integer i = new Integer(s);
                    temp = i.intValue();
                } catch (Exception e) {
                    System.out.println("Get Temperature Failed:  " + e.getMessage());
                    temp = 1000;
                }
            }
        } else if(device_type == MINIMCA) {
        } else if(device_type == RA100) {
        }
        return temp;	
    }
    
    /**
     * Sends PPAS for PCI_CARD, UCS30 and UCS20, and returns false for the other types. It is not
     * synchronized, so another thread's synchronized call can interleave with this exchange.
     */
    public boolean setPresetPasses(int passes) {
        
        if(print) System.out.println("Set Preset Passes");
        boolean ret_bool = false;
        
        if(device_type == PCI_CARD) {
            String command = new String("PPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("PPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("PPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;
    }
    
    
    /**
     * Returns the PPAS? reply as an int. A parse failure here gives 0 rather than -1, the same
     * value unsupported types return.
     */
    public int getPresetPasses() {
        int pass = 0;
        String s = null;
        
        
        if(device_type == PCI_CARD) {
            String command = new String("PPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == CW100_CARD) {
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("PPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == UCS20) {
            String command = new String("PPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == MINIMCA) {
        } else if(device_type == RA100) {
        }
        return pass;
    }
    
    /**
     * Sends EPAS for PCI_CARD, UCS30 and UCS20 and returns the send result; other types return
     * false.
     */
    public boolean setElapsedPasses(int passes) {
        boolean ret_bool = false;
        
        if(device_type == PCI_CARD) {
            String command = new String("EPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("EPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            String command = new String("EPAS " + passes);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;
    }
    
    /**
     * Reads EPAS? for the same three types with the same 0 fallback as getPresetPasses, so a
     * failure cannot be told from zero passes.
     */
    public int getElapsedPasses() {
        int pass = 0;
        String s = null;
        
        
        if(device_type == PCI_CARD) {
            String command = new String("EPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == CW100_CARD) {
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("EPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == UCS20) {
            String command = new String("EPAS?");
            s = spectrum_mvc.model.device.issueQuery(command);
            if (print) System.out.println(s);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pass = i.intValue();
            } catch (Exception e) {
                pass = 0;
            }
        } else if(device_type == MINIMCA) { 
        } else if(device_type == RA100) {
        }
        return pass;
    }
    
    /**
     * Only UCS30 actually queries VPOL?, returning its integer reply or -1 when that does not
     * parse.
     */
    public synchronized int getVoltagePolarity() {
        int pol = -1;
        String s = null;
        
        if(device_type == PCI_CARD) {
            // Types without the setting report positive polarity without a query. UCS20,
            // NO_DEVICE and unknown types get -1.
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == CW100_CARD) {	
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == PCI8K_CARD) {
        	return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == UCS30) {
            String command = new String("VPOL?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pol = i.intValue();
            } catch (Exception e) {
                pol = -1;
            }
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == RA100) {
            return ActionControl.POSITIVE_POLARITY;
        }
        return pol;
    }
    
    /**
     * Accepts only 0 or 1, returning false for anything else before the type is checked. Only
     * UCS30 sends VPOL; every other type returns false.
     */
    public boolean setVoltagePolarity(int pol) {
        boolean ret_bool = false;
        
        if(pol < 0 || pol > 1) {
            return false;
        }
        if(device_type == PCI_CARD) {
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("VPOL " + pol);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;
    }	
    
    /**
     * Follows getVoltagePolarity with IPOL?: a fixed POSITIVE_POLARITY for PCI_CARD, CW100_CARD,
     * PCI8K_CARD, MINIMCA and RA100, a query only on UCS30, and -1 for UCS20, NO_DEVICE, unknown
     * codes or an unparseable reply.
     */
    public synchronized int getInputVoltagePolarity() {
        int pol = -1;
        String s = null;
        
        if(device_type == PCI_CARD) {
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == CW100_CARD) {	
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == PCI8K_CARD) {
        	return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == UCS30) {
            String command = new String("IPOL?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pol = i.intValue();
            } catch (Exception e) {
                pol = -1;
            }
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
            return ActionControl.POSITIVE_POLARITY;
        } else if(device_type == RA100) {
            return ActionControl.POSITIVE_POLARITY;
        }
        return pol;
    }
    
    /**
     * Accepts 0 or 1 and sends IPOL only on UCS30. PCI8K_CARD has no branch here but, like the
     * other types, ends with false.
     */
    public boolean setInputVoltagePolarity(int pol) {
        boolean ret_bool = false;
        
        if(pol < 0 || pol > 1) {
            return false;
        }
        
        if(device_type == PCI_CARD) {
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == UCS30) {
            String command = new String("IPOL " + pol);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;	
    }	
    
    /**
     * Sends SHAP with the value unchecked on UCS30 only; every other type returns false.
     */
    public boolean setPeakTimeShaping(int i) {
        boolean ret_bool = false;
        
        if(device_type == PCI_CARD) {
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("SHAP " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;
    }	
    
    /**
     * UCS30 queries SHAP?. PCI_CARD, CW100_CARD and PCI8K_CARD return 0 without a query, while
     * UCS20, MINIMCA, RA100 and unmatched codes return -1.
     */
    public int getPeakTimeShaping() {
        int pts = -1;
        String s = null;
        
        if(device_type == PCI_CARD) {
            return 0;
        } else if(device_type == CW100_CARD) {	
            return 0;
        } else if(device_type == PCI8K_CARD) {
        	return 0;
        } else if(device_type == UCS30) {
            String command = new String("SHAP?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                pts = i.intValue();
            } catch (Exception e) {
                pts = -1;
            }
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return pts;
    }
    
    /**
     * Sends ROIW with the value unchecked on UCS30 only; every other type returns false.
     */
    public boolean setROIWidth(int i) {
        boolean ret_bool = false;
        
        
        if(device_type == PCI_CARD) {
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("ROIW " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;
    }
    
    /**
     * Every known type except UCS30 reports a fixed 80 without a query. UCS30 reads ROIW? and
     * gives -1 on a bad reply, as do NO_DEVICE and unknown codes.
     */
    public int getROIWidth() {
        int roi_width = -1;
        String s = null;
        
        
        if(device_type == PCI_CARD) {
            return 80;
        } else if(device_type == CW100_CARD) {	
            return 80;
        } else if(device_type == PCI8K_CARD) {
        	return 80;
        } else if(device_type == UCS30) {
            String command = new String("ROIW?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                roi_width = i.intValue();
            } catch (Exception e) {
                roi_width = -1;
            }
        } else if(device_type == UCS20) {
            return 80;
        } else if(device_type == MINIMCA) {	
            return 80;
        } else if(device_type == RA100) {
            return 80;
        }
        return roi_width;
    }
    
    /**
     * Sends ROIA with the value unchecked on UCS30 only; every other type returns false.
     */
    public boolean setROIAMP(int i) {
        boolean ret_bool = false;
        
        if(device_type == PCI_CARD) {
        } else if(device_type == CW100_CARD) {	
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("ROIA " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
            
        } else if(device_type == UCS20) {
        } else if(device_type == MINIMCA) {	
        } else if(device_type == RA100) {
        }
        return ret_bool;	
    }
    
    /**
     * Follows getROIWidth with ROIA?: a fixed 80 for every known type except UCS30, and -1 for a
     * bad UCS30 reply or an unmatched code.
     */
    public int getROIAmp() {
        int roi_amp = -1;
        String s = null;
        
        if(device_type == PCI_CARD) {
            return 80;
        } else if(device_type == CW100_CARD) {	
            return 80;
        } else if(device_type == PCI8K_CARD) {
        	return 80;
        } else if(device_type == UCS30) {
            String command = new String("ROIA?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                roi_amp = i.intValue();
            } catch (Exception e) {
                roi_amp = -1;
            }
        } else if(device_type == UCS20) {
            return 80;
        } else if(device_type == MINIMCA) {	
            return 80;
        } else if(device_type == RA100) {
            return 80;
        }
        return roi_amp;
    }
    
    /**
     * Reads STAB? on UCS30, and on UCS20 only after inRam reports nonzero. Any nonzero integer
     * counts as enabled. Every other path returns false, including PCI8K_CARD's empty branch and
     * any parse failure.
     */
    public boolean isTemperatureStabilizationSet() {
        String s = null;
        
        if(device_type == PCI_CARD) {
            return false;
        } else if(device_type == CW100_CARD) {
            return false;
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("STAB?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                Integer i = new Integer(s);
                if(i.intValue() != 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else if(device_type == UCS20) {
            // Each UCS20 call costs an IRAM? exchange before the STAB? query, and a zero answer
            // skips the query.
            if (inRam() != 0) {
                String command = new String("STAB?");
                s = spectrum_mvc.model.device.issueQuery(command);
                s = strip(s);
                try {
                    Integer i = new Integer(s);
                    if(i.intValue() != 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        } else if(device_type == MINIMCA) {	
            return false;
        } else if(device_type == RA100) {
            return false;
        }
        return false;
    }
    
    /**
     * Sends the flag as STAB 1 or STAB 0 on UCS30, or on UCS20 when inRam is nonzero. Otherwise it
     * returns false without sending.
     */
    public boolean setStabilizationMode(boolean b) {
        boolean ret_bool = false;
        
        int i = 0;
        
        if(b) {
            i = 1;
        }
        
        if(device_type == PCI_CARD) {
            ret_bool = false;
        } else if(device_type == CW100_CARD) {
            ret_bool = false;
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("STAB " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            if (inRam() != 0) {
                String command = new String("STAB " + i);
                ret_bool = spectrum_mvc.model.device.issueCommand(command);
            } else {
                ret_bool = false;
            }
        } else if(device_type == MINIMCA) {	
            ret_bool = false;
        } else if(device_type == RA100) {
            ret_bool = false;
        }
        return ret_bool;
    }
    
    /**
     * Returns the device's SFAC? integer divided by 100, so a reply of 5 gives 0.05. Types without
     * the setting, a UCS20 not in RAM, PCI8K_CARD and a bad reply all give 0.01, the smallest
     * factor setStabilizationFactor will send.
     */
    public double getStabilizationFactor() {
        String s = null;
        
        if(device_type == PCI_CARD) {
            return .01;
        } else if(device_type == CW100_CARD) {
            return .01;
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("SFAC?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                if(print) System.out.println("Get Stabilization Factor: " + s);
                Double d = new Double(s);
                return d.doubleValue() / 100.0;
            } catch (Exception e) {
                return .01;
            }
        } else if(device_type == UCS20) {
            if (inRam() != 0) {
                String command = new String("SFAC?");
                s = spectrum_mvc.model.device.issueQuery(command);
                s = strip(s);
                try {
                    if(print) System.out.println("Get Stabilization Factor: " + s);
                    Double d = new Double(s);
                    return d.doubleValue() / 100.0;
                } catch (Exception e) {
                    return .01;
                }
            }
        } else if(device_type == MINIMCA) {
            return 0.01;
        } else if(device_type == RA100) {
            return .01;
        }
        return .01;
    }
    
    /**
     * Converts the factor to the device's integer scale: the absolute value times 100, truncated,
     * must fall between 1 and 255. So 0.05 and -0.05 both send SFAC 5, while 3.0 gives 300 and is
     * refused. getStabilizationFactor divides by 100 to reverse this.
     */
    public boolean setStabilizationFactor(double d) {
        boolean ret_bool = false;
        
        d = Math.abs(d);
        
        // The cast truncates toward zero, so 0.009 becomes 0 and is refused by the range test
        // below.
        int i = (int)(d * 100);
        
        if(i < 1 || i > 255) {
            if(!print) System.out.println("Invalid Factor = " +  i);
            return false;
        }
        
        if(print) System.out.println("Set Stabilization Factor: " + i);
        
        if(device_type == PCI_CARD) {
            ret_bool = false;
        } else if(device_type == CW100_CARD) {
            ret_bool = false;
        } else if(device_type == PCI8K_CARD) {
    	} else if(device_type == UCS30) {
            String command = new String("SFAC " + i);
            if(print) System.out.println(command);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            if (inRam() != 0) {
                String command = new String("SFAC " + i);
                if(print) System.out.println(command);
                ret_bool = spectrum_mvc.model.device.issueCommand(command);
            }
        } else if(device_type == MINIMCA) {
            ret_bool = false;
        } else if(device_type == RA100) {
            ret_bool = false;
        }
        return ret_bool;
    }
    
    /**
     * Reads SCOE? on UCS30, or on UCS20 when inRam is nonzero, and divides the decoded integer by
     * 10. A reply of 15 gives 1.5; a reply of 250 becomes 250 - 255 = -5 and gives -0.5. Other
     * types, a UCS20 not in RAM and any parse failure return 0.0, and a failure is printed
     * whatever print is set to.
     */
    public Double getStabilizationCoefficient() {
        String s = null;
        
        if(device_type == PCI_CARD) {
            return 0.0;
        } else if(device_type == CW100_CARD) {
            return 0.0;
        } else if(device_type == PCI8K_CARD) {
        } else if(device_type == UCS30) {
            String command = new String("SCOE?");
            s = spectrum_mvc.model.device.issueQuery(command);
            s = strip(s);
            try {
                if(print) System.out.println(s);
                Integer i = new Integer(s);
                // values above 127 encode negative coefficients
                if(i.intValue() > 127) {
                    i = new Integer(i.intValue() - 255);
                }
                return i.intValue() / 10.0;
            } catch (Exception e) {
                System.out.println("Failed!");
                return 0.0;
            }
        } else if(device_type == UCS20) {
            if (inRam() != 0) {
                String command = new String("SCOE?");
                s = spectrum_mvc.model.device.issueQuery(command);
                s = strip(s);
                try {
                    if(print) System.out.println(s);
                    Integer i = new Integer(s);
                    // values above 127 encode negative coefficients
                    if(i.intValue() > 127) {
                        i = new Integer(i.intValue() - 255);
                    }
                    return i.intValue() / 10.0;
                } catch (Exception e) {
                    System.out.println("Failed!");
                    return 0.0;
                }
            }
        } else if(device_type == MINIMCA) {
            return 0.0;
        } else if(device_type == RA100) {
            return 0.0;
        }
        return 0.0;
    }
    
    /**
     * Scales by 10 with truncation toward zero and encodes negatives by adding 255, the reverse of
     * the decoding in getStabilizationCoefficient. So -0.5 gives -5 and is sent as SCOE 250, which
     * reads back as -0.5, while 1.5 sends SCOE 15.
     */
    public boolean setStabilizationCoefficient(double d) {
        boolean ret_bool = false;
        
        int i = (int)(d * 10);
        
        // negative coefficients are sent offset by 255
        if(i < 0)
            i = i + 255;
        
        // Anything outside 0 to 255 after the offset is refused without sending. For example, 30.0
        // gives 300, and -30.0 gives -300 + 255 = -45; both are refused.
        if(i < 0 || i > 255) {
            if(print) System.out.println("Invalid Coefficient = " +  i);
            return ret_bool;
        }
        
        if(print) System.out.println("Set Stabilization Coefficient: " + i);
        
        if(device_type == PCI_CARD) {
            ret_bool = false;
        } else if(device_type == CW100_CARD) {
            ret_bool = false;
        } else if(device_type == PCI8K_CARD) {
    	} else if(device_type == UCS30) {
            String command = new String("SCOE " + i);
            ret_bool = spectrum_mvc.model.device.issueCommand(command);
        } else if(device_type == UCS20) {
            if (inRam() != 0) {
                String command = new String("SCOE " + i);
                ret_bool = spectrum_mvc.model.device.issueCommand(command);
            }
        } else if(device_type == MINIMCA) {
            ret_bool = false;
        } else if(device_type == RA100) {
            ret_bool = false;
        }
        return ret_bool;
    }
    
    // drops the first five characters of a reply and a trailing newline
    public synchronized String strip(String s) {
        if (print) System.out.println("Stripping:  " + s);
        
        try {
            if(s.endsWith("\n")) {
                return s.substring(5, s.length() - 1);
            } else {
                return s.substring(5, s.length());
            }
        } catch (Exception e) {
            return null;
        }
    }
}
