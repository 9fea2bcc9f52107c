/*
 * Static field layout that Message.write follows to serialize a record. order gives the field
 * sequence, required names fields whose absence makes write throw ProtocolException, and separated
 * names fields after which write emits a 0x1c byte. The three lists are filled once in the static
 * block and shared by every instance. It repeats Request's leading layout but leaves out the
 * account source, customer data, AVS, group 69 and lane fields, and getName returns the same
 * "Request".
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Archive implements MetaData {

	private static final String name = "Request";

	/**
	 * Repeats matter: EMPTY_FILLER appears several times and write visits each occurrence, so each
	 * one emits its own 0x1c because the filler is in separated.
	 */
	private static Vector order = new Vector();
	private static Vector required = new Vector();
	/**
	 * Lookups use Vector.contains, so entries are matched with equals against the key write passes
	 * in.
	 */
	private static Vector separated = new Vector(); 
	
	static {
		order.addElement(Fields.RECORD_FORMAT);
		order.addElement(Fields.APPLICATION_TYPE);
		order.addElement(Fields.MESSAGE_DELIMITER);
		order.addElement(Fields.ACQUIRER_BIN);
		order.addElement(Fields.MERCHANT_NUMBER);
		order.addElement(Fields.STORE_NUMBER);
		order.addElement(Fields.TERMINAL_NUMBER);
		order.addElement(Fields.DEVICE_CODE);
		order.addElement(Fields.INDUSTRY_CODE);
		order.addElement(Fields.CURRENCY_CODE);
		order.addElement(Fields.COUNTRY_CODE);
		order.addElement(Fields.CITY_CODE);
		order.addElement(Fields.LANGUAGE_INDICATOR);
		order.addElement(Fields.TIME_ZONE_DIFF);
		order.addElement(Fields.MERCHANT_CAT_CODE);
		order.addElement(Fields.REQUESTED_ACI);
		order.addElement(Fields.SEQUENCE_NUMBER);
		order.addElement(Fields.TRANSACTION_CODE);
		order.addElement(Fields.CARDHOLDER_ID_CODE);
		// A filler with no value set writes only its separator, since fillers are not in required.
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.TRANSACTION_AMOUNT);
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.MERCHANT_NAME);
		order.addElement(Fields.MERCHANT_LOCATION);
		order.addElement(Fields.MERCHANT_STATE);
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.EMPTY_FILLER);
		// Several fields from here on are absent from required, such as GROUP_3_VER_7,
		// VERIFICATION_CODE and the group separators. They are written only when a value was set
		// and are skipped silently otherwise.
		order.addElement(Fields.GROUP_3_VER_7); 
		order.addElement(Fields.VERIFICATION_CODE);
		order.addElement(Fields.GROUP_SEPARATOR_MANUAL);
		order.addElement(Fields.GROUP_3_VER_20);
    	order.addElement(Fields.DEVELOPER_ID);
    	order.addElement(Fields.VERSION_ID);
    	order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.GROUP_SEPARATOR);
		order.addElement(Fields.GROUP_3_VER_22);
		order.addElement(Fields.GROUP_SEPARATOR);
		order.addElement(Fields.GROUP_3_VER_26);
		order.addElement(Fields.PROD_PARTICIPATION_GROUP);
		order.addElement(Fields.EMPTY_FILLER);
		order.addElement(Fields.GROUP_SEPARATOR);
		order.addElement(Fields.GROUP_3_VER_34);
		
		// Only these three get a trailing 0x1c, and every other field runs straight into the next
		// one.
		separated.addElement(Fields.EMPTY_FILLER);
		separated.addElement(Fields.TRANSACTION_AMOUNT);
		separated.addElement(Fields.MERCHANT_STATE);		
		
		// Each entry must also be in order, or write never reaches it and the requirement has no
		// effect.
		required.addElement(Fields.RECORD_FORMAT);
		required.addElement(Fields.APPLICATION_TYPE);
		required.addElement(Fields.MESSAGE_DELIMITER);
		required.addElement(Fields.ACQUIRER_BIN);
		required.addElement(Fields.MERCHANT_NUMBER);
		required.addElement(Fields.STORE_NUMBER);
		required.addElement(Fields.TERMINAL_NUMBER);
		required.addElement(Fields.DEVICE_CODE);
		required.addElement(Fields.INDUSTRY_CODE);
		required.addElement(Fields.CURRENCY_CODE);
		required.addElement(Fields.COUNTRY_CODE);
		required.addElement(Fields.CITY_CODE);
		required.addElement(Fields.LANGUAGE_INDICATOR);
		required.addElement(Fields.TIME_ZONE_DIFF);
		required.addElement(Fields.MERCHANT_CAT_CODE);
		required.addElement(Fields.REQUESTED_ACI);
		required.addElement(Fields.SEQUENCE_NUMBER);
		required.addElement(Fields.TRANSACTION_CODE);
		required.addElement(Fields.CARDHOLDER_ID_CODE);
		required.addElement(Fields.TRANSACTION_AMOUNT);
		required.addElement(Fields.MERCHANT_NAME);
		required.addElement(Fields.MERCHANT_LOCATION);
		required.addElement(Fields.MERCHANT_STATE);
		required.addElement(Fields.GROUP_3_VER_20);
		required.addElement(Fields.GROUP_3_VER_22);
	    required.addElement(Fields.GROUP_3_VER_26);
        required.addElement(Fields.DEVELOPER_ID);
        required.addElement(Fields.VERSION_ID);
	}
		
	public String getName() {
		return name;
	}

	public String getTransactionCode() {
		return "";
	}

	public int getPrecision(String field) {
		return 0;
	}

	/**
	 * Counts occurrences, so each repeated EMPTY_FILLER adds one, giving 44 here.
	 */
	public int getFieldCount() {
		return order.size();
	}
	
	public Enumeration getFields() {
		return order.elements();
	}

	/**
	 * Returns the same field sequence as getFields.
	 */
	public Enumeration getTextMessages() {
		return order.elements();
	}

	public boolean isRequired(String field) {
		return required.contains(field);
	}
	
	public boolean isSeparated(String field) {
		return separated.contains(field);
	}
}
