/*
 * Holds a vendor's account number, phone and fax numbers, web site, postal address and contact
 * details as plain strings on top of SerializableAdapter. Each setter stores its argument
 * unchanged, with no null or format checks, and sets the inherited updated flag even when the
 * value is the same.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Vendor extends SerializableAdapter {
    /**
     * Every field starts null, and getters return whatever was last set, including null.
     */
    protected String		accountNumber		= null;
    protected String		phoneNumber			= null;
    protected String		faxNumber			= null;
    protected String		webSite				= null;
    protected String		address				= null;
    protected String		city				= null;
    protected String		state				= null;
    protected String		postalCode			= null;
    protected String		contactName			= null;
    protected String		contactNumber		= null;
    protected String		contactEmail		= null;
	
	public Vendor() {
	}
	
	/**
	 * Assigns the inherited id directly, for a vendor whose id is already known; the no-argument
	 * constructor leaves id to the superclass.
	 */
	public Vendor(long id) {
		super();
		
		this.id = id;
	}
	
	public void setAccountNumber(String accountNumber)		{ this.accountNumber = accountNumber; updated = true; }
	public String getAccountNumber()						{ return accountNumber; }

	public void setPhoneNumber(String phoneNumber)			{ this.phoneNumber = phoneNumber; updated = true; }
	public String getPhoneNumber()							{ return phoneNumber; }

	public void setFaxNumber(String faxNumber)				{ this.faxNumber = faxNumber; updated = true; }
	public String getFaxNumber()							{ return faxNumber; }

	public void setWebSite(String webSite)					{ this.webSite = webSite; updated = true; }
	public String getWebSite()								{ return webSite; }
	
	public void setAddress(String address)					{ this.address = address; updated = true; }
	public String getAddress()								{ return address; }
	
	public void setCity(String city)						{ this.city = city; updated = true; }
	public String getCity()									{ return city; }
	
	public void setState(String state)						{ this.state = state; updated = true; }
	public String getState()								{ return state; }
	
	public void setPostalCode(String postalCode)			{ this.postalCode = postalCode; updated = true; }
	public String getPostalCode()							{ return postalCode; }
	
	public void setContactNumber(String contactNumber)		{ this.contactNumber = contactNumber; updated = true; }
	public String getContactNumber()						{ return contactNumber; }

	public void setContactName(String contactName)			{ this.contactName = contactName; updated = true; }
	public String getContactName()							{ return contactName; }
	
	public void setContactEmail(String contactEmail)		{ this.contactEmail = contactEmail; updated = true; }
	public String getContactEmail()							{ return contactEmail; }
}
