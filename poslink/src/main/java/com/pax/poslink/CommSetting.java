/*
 * Holds one connection setup: the link type, a timeout, serial port and baud rate, a destination
 * IP and port, a Bluetooth MAC address and a proxy flag. Each setter checks its input and returns
 * false without changing the stored value when the input is rejected. The private fields start as
 * empty strings, so a getter returns "" until its setter succeeds.
 */
package com.pax.poslink;

public class CommSetting {
	public static final String UART    = "UART";
	public static final String TCP     = "TCP";
	public static final String SSL     = "SSL";
	public static final String HTTP    = "HTTP";
	public static final String HTTPS   = "HTTPS";
	public static final String BT      = "BLUETOOTH";
	/**
	 * The values a caller can pass to setType; setType itself does not check against this list.
	 */
	public static String[] commTypeList = { UART, TCP, SSL, HTTP, HTTPS,BT};
	/**
	 * The only baud rates setBaudRate accepts, compared as exact strings.
	 */
	private static final String[] baudRateList = { "1200", "2400", "4800",
			"9600", "14400", "19200", "38400", "115200" };
	/**
	 * The setters and getters below use the private fields, never these public ones.
	 */
	@Deprecated
	public String CommType  ;
	@Deprecated
	public String TimeOut ;
	@Deprecated
	public String SerialPort;
	@Deprecated
	public String DestIP ;
	@Deprecated
	public String DestPort ;
	@Deprecated
	public String MacAddr ;

	private String type         = "";
	private String timeout      = "";
	private String serialPort   = "";
	private String baudRate     = "";
	private String destIP       = "";
	private String destPort     = "";
	private String macAddr      = "";
	private boolean enableProxy ;

	/**
	 * The directory argument is ignored.
	 */
	@Deprecated
	public CommSetting(String absoluteDir) {

	}


	public CommSetting() {
		
	}
	
	/**
	 * Writes nothing and always reports 0.
	 */
	@Deprecated
	public int SaveCommSettingFile() {

			return 0;

	}

	/**
	 * Rejects an empty string; any other text is stored, and a null argument throws
	 * NullPointerException.
	 */
	public boolean setType(String type) {
		if (type.isEmpty()) {
			return false;
		}

		this.type = type;
		return true;
	}

	public String getType() {
		return type;
	}

	/**
	 * The value must parse as an int of -1 or more, but the original string is what gets stored:
	 * "-1" and "30" are accepted, "-2" is rejected, and "abc" is logged and rejected.
	 */
	public boolean setTimeOut(String timeout) {
		try {
			int t = Integer.parseInt(timeout);
			if (t < -1) {
				return false;
			}
		}  catch (NumberFormatException e) {
			Log.exceptionLog(e);
			return false;
		}

		this.timeout = timeout;
		return true;
	}

	public String getTimeOut() {
		return timeout;
	}

	public boolean setSerialPort(String serialPort) {
		if (serialPort.isEmpty()) {
			return false;
		}
		
		this.serialPort = serialPort;
		return true;
	}

	public String getSerialPort() {
		return serialPort;
	}

	/**
	 * The match is exact, so "9600" is accepted while "9600 " or "9601" returns false.
	 */
	public boolean setBaudRate(String baudRate) {
		if (baudRate.isEmpty()) {
			return false;
		}
		
		boolean found = false;
		for (String str : baudRateList) {
			if (baudRate.equals(str)) {
				found = true;
				break;
			}
		}
		if (!found) {
			return false;
		}

		this.baudRate = baudRate;
		return true;
	}
	
	public String getBaudRate() {
		return baudRate;
	}

	/**
	 * The only setter that stores its input with no check.
	 */
	public boolean setDestIP(String destIP) {
		this.destIP = destIP;
		return true;
	}

	public String getDestIP() {
		return destIP;
	}

	/**
	 * Accepts 1 to 65535: "80" is stored, while "0", "65536" and "8o" return false, the last after
	 * logging the parse error.
	 */
	public boolean setDestPort(String destPort) {
		if (destPort.isEmpty()) {
			return false;
		}
		else {
			try {
				int destPort_int = Integer.parseInt(destPort);
				if (destPort_int > 0 && destPort_int <= 65535) {
					this.destPort = destPort;
					return true;
				}
			}
			catch (NumberFormatException e) {
				Log.exceptionLog(e);
			}
			return false;
		}
	}

	public String getDestPort() {
		return destPort;
	}
	public boolean setMacAddr(String macAddr) {

		// Requires six pairs of hex digits joined by colons, such as "0a:0b:0c:0d:0e:0f"; dashes
		// or missing pairs fail.
		if (macAddr.isEmpty() || !macAddr.matches("([0-9a-fA-F]{2}:){5}([0-9a-fA-F]{2})")) {
			return false;
		}
		this.macAddr = macAddr;
		return true;
	}
	public String getMacAddr() {
		return macAddr;
	}

	public void setEnableProxy(boolean bEnable) {
		enableProxy = bEnable;
	}

	public boolean isEnableProxy() {
		return this.enableProxy;
	}

}
