/*
 * Decodes the two-byte payload read after an ENQ: byte 0 is treated as a set of status bits and
 * byte 1 as a single error code. The static maps hold the labels. getStatus turns the two bytes
 * into two lines of text, the status flags first and then the error.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StatusResponse extends Response {
	private static Map<Integer, String> STS1Messages = new HashMap<Integer, String>();

	private static Map<Integer, String> STS2Messages = new HashMap<Integer, String>();

	/**
	 * Each STS1 value is 0x40 plus one more bit (65 is 0x41, 96 is 0x60), so the bit test in
	 * getStatus can match several of them at once.
	 */
	public static int IN_FISCAL_TRANSACTION = 65;

	public static int IN_NON_FISCAL_TRANSACTION = 66;
	
	public static int BUFFER_FULL = 68;

	public static int MEMORY_FULL = 72;

	public static int FISCAL_MEMORY_NEAR_FULL = 80;

	public static int FISCAL_MODE = 96;
	
	/**
	 * The byte casts leave these values unchanged, since all are below 128. They are matched for
	 * equality against byte 1, not tested as bits.
	 */
	public static int CASH_DRAWER_ERROR = (byte) 8;
	
	public static int NO_ERROR = (byte) 64;

	public static int PAPER_ERROR = (byte) 65;

	public static int PRINTER_DISPLAY_ERROR = (byte) 66;
	
	public static int PRINTER_DISPLAY_ERROR_END_PAPER = (byte) 67;

	public static int INVALID_VALUE = (byte) 80;

	public static int FISCAL_ERROR = (byte) 96;

	public static int FISCAL_MEMORY_ERROR = (byte) 100;

	public static int FISCAL_MEMORY_FULL = (byte) 108;
	
	static {
		STS1Messages.put(StatusResponse.FISCAL_MODE, "Fiscal Mode");
		STS1Messages.put(StatusResponse.FISCAL_MEMORY_NEAR_FULL, "Fiscal Memory Near Full");
		STS1Messages.put(StatusResponse.MEMORY_FULL, "Memory Full");
		STS1Messages.put(StatusResponse.BUFFER_FULL, "Buffer Full");
		STS1Messages.put(StatusResponse.IN_NON_FISCAL_TRANSACTION, "In Non Fiscal Transaction");
		STS1Messages.put(StatusResponse.IN_FISCAL_TRANSACTION, "In Fiscal Transaction");
				
		STS2Messages.put(StatusResponse.CASH_DRAWER_ERROR, "Cash Drawer Error");
		STS2Messages.put(StatusResponse.NO_ERROR, "No Error");
		STS2Messages.put(StatusResponse.FISCAL_MEMORY_FULL, "Fiscal Memory Full");
		STS2Messages.put(StatusResponse.FISCAL_MEMORY_ERROR, "Fiscal Memory Error");
		STS2Messages.put(StatusResponse.FISCAL_ERROR, "Fiscal Error");
		STS2Messages.put(StatusResponse.INVALID_VALUE, "Invalid Value");
		STS2Messages.put(StatusResponse.PRINTER_DISPLAY_ERROR, "Printer/Display Error");
		STS2Messages.put(StatusResponse.PRINTER_DISPLAY_ERROR_END_PAPER, "Printer/Display Error and End of Paper");		
		STS2Messages.put(StatusResponse.PAPER_ERROR, "Paper Error");
	}

	public StatusResponse(byte[] data) throws IOException {
		super(data);
	}

	public String getStatus() {
		String status = null;
		StringBuilder statusSb = new StringBuilder();
		StringBuilder errorSb = new StringBuilder();
		byte[] rawResponse = getResponse();
		// (raw | key) == raw holds when every bit of the key is set in byte 0, so 0x61 matches 65
		// and 96 but not 66. Matches are joined with commas in HashMap iteration order. With no
		// match the status line stays empty, so the result starts with " \n".
		for (Integer error : STS1Messages.keySet()) {
			if ((rawResponse[0] | error) == rawResponse[0]) {
				if (statusSb.length() == 0) {
					statusSb.append("Status: ");
					statusSb.append(STS1Messages.get(error));
				} else {
					statusSb.append(", ");
					statusSb.append(STS1Messages.get(error));
				}
			}
		}

		errorSb.append("Error: ");
		// Byte 1 is sign-extended by the cast, so a value above 0x7F matches no key and falls to
		// the hex branch, which masks it back: 0x85 prints "Error: 0x85", while 64 prints "Error:
		// No Error".
		if (STS2Messages.get((int)rawResponse[1]) == null) {
			errorSb.append("0x");
			errorSb.append(Integer.toHexString(rawResponse[1] & 0xFF));
		} else {
			errorSb.append(STS2Messages.get((int)rawResponse[1]));
		}
		
		status = statusSb.toString() + " \n" + errorSb.toString(); 
		
		return status;
	}
}
