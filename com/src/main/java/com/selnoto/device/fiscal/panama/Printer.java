/*
 * Drives a fiscal printer by building short ASCII command strings, one per public method, and
 * passing them through a shared send routine. That routine frames each command via Request and
 * reads handshake bytes from the caller's input stream. Commands that expect data back set the
 * response flag. Their framed reply is handed to S1StatusResponse, S2StatusResponse or
 * StatusResponse, whose constructors check the framing and LRC. Every public method takes the
 * caller's streams and blocks on reads before returning, so the class keeps no open connection,
 * only stored settings and the cashier count used in setCashier.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Printer extends com.selnoto.device.Printer {
	private static int seqNo = 0;

    protected int numberOfCashiers = 0;
    
	protected String connectionType;
    protected String url;

    public Printer(String connectionType, String url) {
    	this.connectionType = connectionType;
    	this.url = url;
    }
    
    /**
     * XORs every byte into the running value, and passing an earlier result as checksum chains
     * blocks; for example, bytes 0x53 and 0x31 starting from 0 give 0x62.
     */
    protected int checksum(byte[] data, int checksum) {
		for  (int i = 0; i < data.length; i++) {
			checksum = checksum(data[i], checksum);
		}
    	return checksum;
    }
    
    /**
     * The byte is sign-extended when widened, so a byte at or above 0x80 also sets the high bits
     * of the int result.
     */
    protected int checksum(byte data, int checksum) {
    	return checksum ^ data;
    }
    
    protected Hashtable parseResponse(byte[] data, char type) {
    	Hashtable values = new Hashtable();
		for  (int i = 0; i < data.length; i++) {
			ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
			while (i != 28 && i < data.length) {
				valueBytes.write(data[i]);
				i++;
			}
		}
    	
    	return values;
    }
    
    private void send(OutputStream out, InputStream in, Request request) throws IOException {
    	send(out, in, request, false);
    }
    
    /**
     * Writes the framed request, then reads handshake bytes. ACK (6) ends the wait when no reply
     * is wanted and NAK (21) throws; with response set, ACKs are only logged. A reply is collected
     * only if the next byte is STX (2), and the returned array then holds STX, payload, ETX and
     * the LRC byte, the shape Response expects. If no STX follows, the result is empty.
     */
    private byte[] send(OutputStream out, InputStream in, Request request, boolean response) throws IOException {
		int charRead = -1;
		ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
		
		request.write(out);
		
		// The loop continues only while the byte is ACK or NAK, so the first other byte, or -1,
		// stays in charRead for the STX check below.
		while ((charRead = in.read()) != -1 && (charRead == 6 || charRead == 21)) {
			Log.p("" + charRead);
	        if (charRead == 6 && !response) {
	        	break;
	        } else if (charRead == 21) {
	            throw new IOException("NAK");	        	
	        }
		}
		
		if (response && charRead == 2) {
			bytesRead.write(charRead);
			while ((charRead = in.read()) != -1 && charRead != 3) {
				Log.p("***** Read: " + charRead);
				bytesRead.write(charRead);
			}
			// -1 here means the stream ended before any ETX arrived.
			if (charRead == -1) {
				throw new IOException("No ETX found.");	 
			}
			bytesRead.write(charRead);
			// The single byte after ETX is the LRC, which Response recomputes and compares.
			if ((charRead = in.read()) != -1) {
				bytesRead.write(charRead);				
			} else {
				throw new IOException("No LRC found.");	 				
			}
		}

		return bytesRead.toByteArray();
    }
    
    
    private void send(OutputStream out, InputStream in, String command) throws IOException {
    	send(out, in, new Request(command));
    }
    
	/* Document functions and parameters */
    
    public void clientSocialReason(OutputStream out, InputStream in, String socialReason) throws IOException {
    	send(out, in, "jS" + socialReason);
    }    
    
    public void cancel(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "7");
    }    
    
    public void discountAmount(OutputStream out, InputStream in, String amount) throws IOException {
    	send(out, in, "q-" + amount);
    }

    public void discountPercent(OutputStream out, InputStream in, String percent) throws IOException {
    	send(out, in, "p-" + percent);
    }
    
    public void correction(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "k");
    }

    public void directPayment(OutputStream out, InputStream in, String meanOfPayment) throws IOException {
    	send(out, in, "1" + meanOfPayment);
    }

    public void partialPayment(OutputStream out, InputStream in, String meanOfPayment, String amount) throws IOException {
    	send(out, in, "2" + meanOfPayment + amount);
    }
    
    /**
     * Indexed by the numeric tax argument of registerProduct, so "0" to "3" select these four
     * prefix characters.
     */
    private static final String[] invoiceTaxValues = {
    	" ", "!", "\"", "#"
    };
    
    public void registerProduct(OutputStream out, InputStream in, String tax, String price, String quantity, String description) throws IOException {
    	// Integer.parseInt throws NumberFormatException for a non-numeric tax, and values outside
    	// 0 to 3 throw ArrayIndexOutOfBoundsException. Price, quantity and description are
    	// appended with no separators or padding, so they must arrive already formatted.
    	send(out, in, invoiceTaxValues[Integer.parseInt(tax)] + price + quantity + description);
    }

    public void registerCreditNoteProduct(OutputStream out, InputStream in, String tax, String price, String quantity, String description) throws IOException {
    	// Unlike registerProduct, the tax is sent as given after "d" rather than mapped through
    	// invoiceTaxValues.
    	send(out, in, "d" + tax + price + quantity + description);
    }    
    
    public void comment(OutputStream out, InputStream in, String message) throws IOException {
    	send(out, in, "@" + message);
    }

    public void creditNoteComment(OutputStream out, InputStream in, String message) throws IOException {
    	send(out, in, "A" + message);
    }
    
    public void additionalCustomerInformation(OutputStream out, InputStream in, String lineNumber, String customerInformation) throws IOException {
    	send(out, in, "j" + lineNumber + customerInformation);
    }

    public void registerClient(OutputStream out, InputStream in, String RUC) throws IOException {
    	send(out, in, "jR" + RUC);
    }

    public void relatedInvoice(OutputStream out, InputStream in, String invoiceNumber) throws IOException {
    	send(out, in, "jF" + invoiceNumber);
    }
    
    /* Configuration functions and parameters */
    
    public void setCashier(OutputStream out, InputStream in, String cashierName, String password) throws IOException {
    	// The cashier slot is written as at least two digits: 3 gives "PC03" and 12 gives "PC12".
    	// Since numberOfCashiers starts at 0, the default prefix is "PC00".
    	send(out, in, "PC" + (numberOfCashiers < 10 ? "0" + numberOfCashiers : numberOfCashiers) + cashierName + password);
    }

    public void printZReport(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "I0Z");
    }
    
    public void printXReport(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "I0X");
    }
    
    public void printNonFiscalDocument(OutputStream out, InputStream in, String document) throws IOException {
    	// The document text goes in the "00" command, and "10" is sent only after the first send
    	// has returned from its handshake wait.
    	send(out, in, "00" + document);
    	send(out, in, "10");
    }
    
    public void loginCashier(OutputStream out, InputStream in, String password) throws IOException {
    	send(out, in, "5" + password);
    }
    
    public void logoutCashier(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "6");
    }
    
    public boolean setMeansOfPayment(OutputStream out, InputStream in, List<String> meansOfPayment) throws IOException {
    	boolean sent = false;
    	for (String meanOfPayment : meansOfPayment) {
    		// The number after "PE" is the entry's first position in the list (0, 1, 2 and so on).
    		// A repeated string reuses its first index, and from ten entries on the number has two
    		// digits.
    		send(out, in, "PE" + meansOfPayment.indexOf(meanOfPayment) + meanOfPayment);
    	}
    	// Reached only when every send returned; an IOException propagates rather than producing
    	// false.
    	sent = true;
    	return sent;
    }
    
    public void setTime(OutputStream out, InputStream in, Date time) throws IOException {
    	SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    	SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    	SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
    	
    	// Sent as HHmmss on a 24-hour clock, so 14:05:09 becomes "PF140509".
    	send(out, in, "PF" + hourFormat.format(time) + minuteFormat.format(time) + secondFormat.format(time));
    }
    
    public void setDate(OutputStream out, InputStream in, Date time) throws IOException {
    	SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
    	SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    	SimpleDateFormat yearFormat = new SimpleDateFormat("yy");
    	
    	// The order is month, day, then two-digit year, not day first.
    	send(out, in, "PG" + monthFormat.format(time) + dayFormat.format(time) + yearFormat.format(time));
    }
    
    public void setHeader(OutputStream out, InputStream in, String header) throws IOException {
    	send(out, in, "PH01" + header);
    }

    public void setFooter(OutputStream out, InputStream in, String footer) throws IOException {
    	send(out, in, "PH91" + footer);
    }    
    
    
    public void showSubtotal(OutputStream out, InputStream in) throws IOException {
    	send(out, in, "3");
    }
    
    /* Status */
    
    public S1StatusResponse getStatusS1(OutputStream out, InputStream in) throws IOException {
    	// The S1, S2 and status requests set the response flag, so send returns the framed reply
    	// for the Response constructor to validate.
    	return new S1StatusResponse(send(out, in, new Request("S1"), true));
    }
    
    public S2StatusResponse getStatusS2(OutputStream out, InputStream in) throws IOException {
    	return new S2StatusResponse(send(out, in, new Request("S2"), true));
    }
    
    public void getStatusS3(OutputStream out, InputStream in) throws IOException {
    	// The reply is read off the stream, so it is not left behind for the next command, but it
    	// is neither parsed nor returned.
    	send(out, in, new Request("S3"), true);
    }
    
    public StatusResponse readStatus(OutputStream out, InputStream in) throws IOException {    	
    	// StatusRequest writes a lone ENQ byte rather than a framed command, yet the reply is
    	// still read as STX to ETX plus LRC.
    	return new StatusResponse(send(out, in, new StatusRequest(), true));
    }
    
    /* Report */

    public void reprintInvoice(OutputStream out, InputStream in, String invoiceNumber) throws IOException {
    	// For "42", padding gives "0000042" and the command becomes "RF00000420000042", with the
    	// padded number repeated. The credit note and Z report reprints below follow the same
    	// pattern with RC and RZ.
    	invoiceNumber = Formatter.lpad(invoiceNumber, '0', 7);
    	send(out, in, "RF" + invoiceNumber + invoiceNumber);
    }

    public void reprintCreditNote(OutputStream out, InputStream in, String creditNoteNumber) throws IOException {
    	creditNoteNumber = Formatter.lpad(creditNoteNumber, '0', 7);
    	send(out, in, "RC" + creditNoteNumber + creditNoteNumber);
    }
    
    public void reprintZReport(OutputStream out, InputStream in, String reportNumber) throws IOException {
    	reportNumber = Formatter.lpad(reportNumber, '0', 7);
    	send(out, in, "RZ" + reportNumber + reportNumber);
    }
    
}
