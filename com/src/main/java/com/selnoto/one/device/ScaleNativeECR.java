package com.selnoto.one.device;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Support for ECR scales
 * 
 */
public class ScaleNativeECR {
    
    /**
     * Unit code from the last getUnit or getWeight. It stays -1 until one of them succeeds, and
     * getAbbreviation maps -1 to "".
     */
    int unit = -1;
    /**
     * Divisor for the last weight. getWeight returns a whole count of 1/multiplier units, so 1234
     * with multiplier 1000 means 1.234.
     */
    int multiplier = 1;
    /**
     * Status text with the first character of the scale's status line removed. It is reset to ""
     * when a status, zero or set-unit request is rejected.
     */
    String lastStatus = "";
    Object identifier = null;
    Object serialPort = null;

    
    InputStream in = null;
    OutputStream out = null;
    
    public static final String UNIT_ABBREV_GRAM = "GM";
    public static final String UNIT_ABBREV_KILO = "KL";
    public static final String UNIT_ABBREV_OUNCE = "OZ";
    public static final String UNIT_ABBREV_POUND = "LB";

    public static final int UNIT_GRAM = 1;
    public static final int UNIT_KILO = 2;
    public static final int UNIT_OUNCE = 3;
    public static final int UNIT_POUND = 4;

    /**
     * Each command is one character, which write sends followed by CR.
     */
    public static final char COMMAND_GET_CAPABILITY = 'A';
    public static final char COMMAND_GET_RAW_COUNTS = 'M';
    public static final char COMMAND_GET_MAX_WEIGHT = 'm';
    public static final char COMMAND_GET_STATUS = 'S';
    public static final char COMMAND_GET_UNIT = 'u';
    public static final char COMMAND_SET_UNIT = 'U';
    public static final char COMMAND_GET_WEIGHT = 'W';
    public static final char COMMAND_ZERO_SCALE = 'Z';

    /**
     * Bits tested on the code of the first status character.
     */
    protected static final int SCALE_IN_MOTION = 0x01;
    protected static final int SCALE_AT_ZERO = 0x02;
    protected static final int RAM_ERROR = 0x04;
    protected static final int EEPROM_ERROR = 0x08;
    /**
     * Bits tested on the code of the second status character. The values repeat those above
     * because they apply to a different character.
     */
    protected static final int UNDER_CAPACITY = 0x01;
    protected static final int OVER_CAPACITY = 0x02;
    protected static final int ROM_ERROR = 0x04;
    protected static final int FAULT_CALIBRATION = 0x08;

    /**
     * Command-line tester. The first argument is the connect string passed to connect, and the
     * first character of the second argument picks the command.
     */
    public static void main(String[] argv) {
        try {
            if ( argv == null || argv.length == 0 || argv[0] == null ) {
                throw new Exception("Missing configuration, please specify port");
            }
            if ( argv == null || argv.length < 2 || argv[1] == null ) {
                throw new Exception("Missing configuration, please specify command (S, W, U)");
            }

            ScaleNativeECR scale = new ScaleNativeECR();
            char command = argv[1].charAt(0);
            Log.p("Scale tester connecting to COM" + argv[0] + ", command:" + argv[1]);
            scale.connect(argv[0]); // Port Number (and optionally, Baud Rate, separated by colon, for example, 1:9600)
            // S, W and Z also match lowercase. U and u are different commands here: U only reports
            // that set-unit is unsupported, and u reads the unit.
            switch (command) {
                case COMMAND_GET_STATUS: 
                case 's':
                    String status = scale.getStatus();
                    Log.p("Status:" + status);
                    if ( scale.isAtZero(status) ) {
                        Log.p("Scale currently at zero and ready!");
                    }
                    if ( scale.isUnderCapacity(status) ) {
                        Log.p("Scale under capacity, make sure scale is not sitting on anything");
                    }
                    break;
                case  COMMAND_SET_UNIT:
                    Log.p("Set unit currently not supported");
                    break;
                case COMMAND_GET_WEIGHT:
                case 'w':
                    long weight = scale.getWeight();
                    int unit = scale.getLastUnit();
                    Log.p("Status:" + scale.getLastStatus());
                    Log.p("Weight:" + weight + scale.getAbbreviation(unit));
                    break;
                case  COMMAND_GET_UNIT:
                    unit = scale.getUnit();
                    Log.p("Unit:" + scale.getAbbreviation(unit));
                    break;
                case COMMAND_ZERO_SCALE:
                case 'z':
                    Log.p("Status after zeroed:" + scale.zeroScale());
                    break;
                default:
                    Log.p("Unknown command");
            }
            scale.disconnect();
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Establish connection and configure serial port
     *
     * @param connectString COM Port Number (and optionally, Baud Rate, separated by colon, for example, 1:9600)
     * @throws Exception if unable to connect
     */
    public void connect(String connectString) throws Exception {
        // The connect string is a port number with an optional ":baud", for example "3:4800" opens
        // COM3 at 4800. A non-numeric baud throws NumberFormatException.
        int baudPos = connectString.indexOf(":");
        String comNumber = "1";
        // Release any port this instance already holds before opening another.
        disconnect();
        int baudRate;
        if ( baudPos == -1 ) {
            // Without a colon the baud rate is 9600.
            comNumber = connectString;
            baudRate = 9600;
        } else {
            comNumber = connectString.substring(0, baudPos);
            baudRate = Integer.parseInt(connectString.substring(baudPos + 1));            
        }
        identifier = CommPortIdentifier.getPortIdentifier("COM" + comNumber);
        // Open waits up to 2000 ms for another owner to release the port. The ECR link then runs
        // at 7 data bits, even parity and one stop bit, with XON/XOFF in both directions.
        serialPort = ((CommPortIdentifier)identifier).open(((CommPortIdentifier)identifier).getName() + " Selnoto Scale Tester", 2000);
        ((SerialPort)serialPort).setSerialPortParams(baudRate, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
        ((SerialPort)serialPort).setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT);
        out = ((SerialPort)serialPort).getOutputStream();
        in = ((SerialPort)serialPort).getInputStream();
    }

    /**
     * Disconnect connection and ports
     *
     * @throws IOException if unable to disconnect
     */
    public void disconnect() throws IOException {
        // Flush first so a pending command still reaches the scale before the stream closes.
        try {
            if ( out != null ) {
                OutputStream o = out;
                out = null;
                try {
                    o.flush();
                } finally {
                    o.close();
                }
            }
        } finally {
            try {
                if ( in != null ) {
                    InputStream i = in;
                    in = null;
                    i.close();
                }
            } finally {
                if ( serialPort != null ) {
                    ((SerialPort)serialPort).close();
                    serialPort = null;
                }
                // All fields end null, so a repeated call does nothing, and read or write afterward throw
                // "Port disconnected".
                identifier = null;
            }
        }
    }

    /**
     * Sends one command character terminated by CR. OutputStream.write(int) sends only the low 8
     * bits of the char.
     */
    protected void write(char command) throws IOException {
        
        if ( out == null ) {
            throw new IOException("Port disconnected");
        }
        out.write(command);
        out.write(0x0D);
        out.flush();
    }
 
    /**
     * Read data from scale
     *
     * @return lines of data returned by scale
     * @throws IOException if unable to read
     */
    public Vector read()  throws IOException {
        // Reply lines are split on CR, LF is dropped, and reading stops at ETX (0x03) or end of
        // stream. Characters after the last CR are not returned.
        if ( in == null ) {
            throw new IOException("Port disconnected");
        }

        // 2 second wait max
        for (int i = 0; i < 20 && in.available() == 0; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        // After 20 polls of 100 ms with no byte available, the silence is reported as a lost port.
        if (in.available() == 0) {
            throw new IOException("Port disconnected");
        }
        
        int byteRead = -1;

        StringBuffer line = new StringBuffer();
        Vector response = new Vector(1);
        while ((byteRead = in.read()) != -1) {
            if ( byteRead == 0x03 ) break; // ETX
            switch (byteRead) {
                case '\n':
                    break;
                    
                case '\r':
                    response.addElement(line.toString());
                    line = new StringBuffer();
                    break;

                default:
                    line.append(Character.toString((char)byteRead));
            }
        }
        return response;
    }

    /**
     * Get unit abbreviation from unit number
     *
     * @param unitIn unit number, for example 4 would be lbs
     * @return unit abbreviation from scale
     */

    public String getAbbreviation(int unitIn) {
        // Unknown codes, including the initial -1, give "".
        String abbreviation = "";
        switch(unitIn){
            case UNIT_GRAM:
                abbreviation = ScaleNativeECR.UNIT_ABBREV_GRAM;
                break;
            case UNIT_KILO:
                abbreviation = ScaleNativeECR.UNIT_ABBREV_KILO;
                break;
            case UNIT_OUNCE:
                abbreviation = ScaleNativeECR.UNIT_ABBREV_OUNCE;
                break;
            case UNIT_POUND:
                abbreviation = ScaleNativeECR.UNIT_ABBREV_POUND;
                break;
        }
        return abbreviation;
    }
    
    /**
     * Get number representing unit from unit abbreviation
     *
     * @param abbreviation unit abbreviation from scale
     * @return unit number, for example 4 would be lbs
     */
    protected int getUnit(String abbreviation) {
        // Matching ignores case; any other text returns -1.
        int unitNumber = -1;
        if  ( abbreviation.equalsIgnoreCase(ScaleNativeECR.UNIT_ABBREV_GRAM)) {
            unitNumber = UNIT_GRAM;
        } else if  ( abbreviation.equalsIgnoreCase(ScaleNativeECR.UNIT_ABBREV_KILO)) {
            unitNumber = UNIT_KILO;
        } else if  ( abbreviation.equalsIgnoreCase(ScaleNativeECR.UNIT_ABBREV_OUNCE)) {
            unitNumber = UNIT_OUNCE;
        } else if  ( abbreviation.equalsIgnoreCase(ScaleNativeECR.UNIT_ABBREV_POUND)) {
            unitNumber = UNIT_POUND;
        }
        return unitNumber;
    }
    
    /**
     * Get last unit from last weigh or unit read
     *
     * @return unit number, for example 4 would be lbs
     */
    public int getLastUnit() {
        return unit;
    }

    
    /**
     * Get last multiplier from last weigh
     *
     * @return multiplier, for example 1000 if unit is in 1/1000ths
     */
    public int getLastMultiplier() {
        return multiplier;
    }

    /**
     * Get unit used on scale
     *
     * @return unit number, for example 4 would be lbs
     */
    public int getUnit() throws IOException {
        // The first reply line must be a decimal unit code. "?" means the scale rejected the
        // command, and a non-numeric line throws NumberFormatException rather than IOException.
        write(COMMAND_GET_UNIT);

        Vector response = read();
        if ( response.isEmpty() || response.elementAt(0).equals("?")  ) {
            throw new IOException("Unable to read unit used by scale");
        }
        unit = Integer.parseInt((String)response.elementAt(0));
        return unit;
    }

    /**
     * Zero scale so tare calculations are correct
     * @return status from scale
     */
    public String zeroScale() throws IOException{
        write(COMMAND_ZERO_SCALE);

        Vector response = read();
        if ( response.isEmpty() || response.elementAt(0).equals("?")  ) {
            lastStatus = "";
            throw new IOException("Unable to zero scale");
        }
        // The first character of the reply is dropped, as in getStatus, so the status bits start
        // at index 0.
        lastStatus = ((String)response.elementAt(0)).substring(1);
        return lastStatus;
    }
    
    /**
     * Set the unit to defined unit, this is currently not supported
     * @param newUnit the unit to set
     * @return true if unit was set
     */
    public boolean setUnit(String newUnit) throws IOException {
        // Sends U up to four times and stops as soon as the first reply line matches newUnit,
        // ignoring case. It returns false after four mismatches. Each reply is read as the unit
        // line followed by a status line.
        boolean set = false;
        for (int i = 0; i < 4; i++) {
            write(COMMAND_SET_UNIT);
            
            Vector response = read();
            if ( response.isEmpty() || response.elementAt(0).equals("?") ) {
                lastStatus = "";
                throw new IOException("Unable to read unit from scale");
            }
            String currentUnit = (String)response.elementAt(0);
            // The status line loses its first character, as in getStatus.
            lastStatus = ((String)response.elementAt(1)).substring(1);
            if ( currentUnit.equalsIgnoreCase(newUnit) ) {
                set = true;
                break;
            }
        }
        return set;
    }

    /**
     * Get last status
     *
     * @return status of last action
     */
    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * Get current status from scale
     *
     * @return status byte string
     */
    public String getStatus() throws IOException {
        write(COMMAND_GET_STATUS);
        
        Vector response = read();
        if ( response.isEmpty() || response.elementAt(0).equals("?")  ) {
            lastStatus = "";
            throw new IOException("Unable to read status of scale");
        }
        // Dropping the first character leaves index 0 for the motion and zero bits and index 1 for
        // the capacity and calibration bits.
        lastStatus = ((String)response.elementAt(0)).substring(1);
        return lastStatus;
    }
    
    /**
     * Get weight from scale, the multiplier and the unit returned might be different that the one selected on the scale! (i.e 1/1000th etc)
     *
     * @return the weight with multiplier modifier
     * @throws IOException if the weight could not be read, status get displayed
     */
    public long getWeight() throws IOException {
        // Stays 0, with unit and multiplier unchanged, if no reply line ends in a unit
        // abbreviation.
        long weight = 0;
        write(COMMAND_GET_WEIGHT);

        Vector response = read();
        if ( response.isEmpty() || response.elementAt(0).equals("?")  ) {
            throw new IOException("Unable to read weight");
        }
        // Lines may come in any order. A line starting with S sets lastStatus, a line ending in
        // GM, KL, OZ or LB is the weight, and other lines are ignored. A later weight line
        // overrides an earlier one.
        for ( int i = 0; i < response.size(); i++ ) {
            String current = (String)response.elementAt(i);
            // Status line
            if ( current.startsWith("S") ) {
                lastStatus = current.substring(1);
                continue;
            } 
            
            // Weight line, ends with the unit abbreviation
            if ( current.toUpperCase().endsWith(UNIT_ABBREV_OUNCE) || 
                    current.toUpperCase().endsWith(UNIT_ABBREV_POUND) ||
                    current.toUpperCase().endsWith(UNIT_ABBREV_GRAM) ||
                    current.toUpperCase().endsWith(UNIT_ABBREV_KILO) ) {
                
                // Deal with decimal point
                int decimalPos = current.indexOf(".");
                // Counts the digits after the point: length minus the point position, minus 1 for
                // the point and 2 for the unit. For "1.234LB" that is 7 - 1 - 3 = 3, so the
                // multiplier is 1000. "12LB" gives 1.
                multiplier = decimalPos == -1 ? 1 : (int)Math.pow(10, current.length() - decimalPos - 3);
                if (decimalPos != -1) {
                    // Removing the point turns "1.234LB" into "1234LB" so it parses as a whole
                    // count.
                    current = current.substring(0, decimalPos) + current.substring(decimalPos +1);
                }
                // The last two characters are the unit. Blanks before the number are trimmed on
                // the next line.
                unit = getUnit(current.substring(current.length() - 2).toUpperCase());
                // Any non-numeric text left before the unit throws NumberFormatException.
                weight = Long.parseLong(current.substring(0, current.length() - 2).trim());
                continue;
            }
        }
        
        return weight;
    }
    
    /**
     * Check if the scale is in motion
     *
     * @param statusString status byte string
     * @return true if the scale is moving
     */
    public boolean isInMotion(String statusString) {
        // A null or empty status gives false.
        boolean inMotion = false;
        if ( statusString != null && statusString.length() > 0 ) {
            int statusChar = statusString.charAt(0);
            if ( (statusChar & ScaleNativeECR.SCALE_IN_MOTION) == ScaleNativeECR.SCALE_IN_MOTION ) {
                inMotion = true;
            }
        }
        
        return inMotion;
    }
    
    /**
     * Check if the scale is at zero
     *
     * @param statusString status byte string
     * @return true if at zero
     */
    public boolean isAtZero(String statusString) {
        // A null or empty status gives false.
        boolean atZero = false;
        if ( statusString != null && statusString.length() > 0 ) {
            int statusChar = statusString.charAt(0);
            if ( (statusChar & ScaleNativeECR.SCALE_AT_ZERO) == ScaleNativeECR.SCALE_AT_ZERO ) {
                atZero = true;
            }
        }
        
        return atZero;
    }
    
    /**
     * Check if the scale is under capacity
     *
     * @param statusString status byte string
     * @return true if under capacity
     */
    public boolean isUnderCapacity(String statusString) {
        boolean underCapacity = false;
        // Capacity and calibration flags come from the second character. Strings shorter than two
        // characters give false.
        if ( statusString != null && statusString.length() > 1 ) {
            int statusChar = statusString.charAt(1);
            if ( (statusChar & ScaleNativeECR.UNDER_CAPACITY) == ScaleNativeECR.UNDER_CAPACITY ) {
                underCapacity = true;
            }
        }
        
        return underCapacity;
    }
    
    /**
     * Check if the scale is over capacity
     *
     * @param statusString status byte string
     * @return true if over capacity
     */
    public boolean isOverCapacity(String statusString) {
        boolean overCapacity = false;
        if ( statusString != null && statusString.length() > 1 ) {
            int statusChar = statusString.charAt(1);
            if ( (statusChar & ScaleNativeECR.OVER_CAPACITY) == ScaleNativeECR.OVER_CAPACITY ) {
                overCapacity = true;
            }
        }
        
        return overCapacity;
    }
    
    /**
     * Check if the scale got a fault calibration
     *
     * @param statusString status byte string
     * @return true if a fault calibration
     */
    public boolean isFaultCalibration(String statusString) {
        boolean faultCalibration = false;
        if ( statusString != null && statusString.length() > 1 ) {
            int statusChar = statusString.charAt(1);
            if ( (statusChar & ScaleNativeECR.FAULT_CALIBRATION) == ScaleNativeECR.FAULT_CALIBRATION ) {
                faultCalibration = true;
            }
        }
        
        return faultCalibration;
    }
}
