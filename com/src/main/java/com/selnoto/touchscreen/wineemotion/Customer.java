/*
 * Holds one Wine Emotion customer record as plain strings and moves it between the service's JSON
 * maps and a local customer. read and write use keys equal to the field names, so a map that is
 * read in comes out the same when written. RestClient uses it three ways: as search criteria,
 * where a non-empty id wins over names and country; as the body of add and update, after which add
 * stores the id and storeId the service returned; and as the source for setCustomer, which copies
 * it onto a com.selnoto.Customer.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A customer record of the Wine Emotion service, held as text. Employee shares its fields and
 * mapping. id and storeId are given by the service when a record is added.
 */
public class Customer extends MappableAdapter {
    /**
     * getCustomers searches by this alone when it is non-empty and falls back to names and country
     * otherwise.
     */
    protected String id;
    /**
     * Not copied by setCustomer; it is set only by read or from the reply to add.
     */
    protected String storeId;
    protected String firstName;
    protected String lastName;
    protected String address;
    protected String city;
    protected String zip;
    protected String region;
    protected String country;
    protected String phone;
    protected String mobile;
    protected String email;

    /**
     * Copies the Wine Emotion record into a local customer: names, address, phone numbers and
     * e-mail, and its id as the WINE_EMOTION_OWNER_ID param that links the two.
     */
    public static void setCustomer(com.selnoto.Customer customer, Customer cust) {
        customer.setFirstName(cust.getFirstName());
        customer.setLastName(cust.getLastName());
        customer.setAddress(cust.getAddress());
        customer.setCity(cust.getCity());
        // The service's zip and region land in the local postal code and state.
        customer.setPostalCode(cust.getZip());
        customer.setState(cust.getRegion());
        // phone becomes the home number and mobile the cell number; country and storeId have no
        // local target and are not copied.
        customer.setHomeNumber(cust.getPhone());
        customer.setCellNumber(cust.getMobile());
        customer.setEmailAddress(cust.getEmail());
        // Uses the same key as RestClient.PARAM_WINE_EMOTION_OWNER_ID, written here as a literal.
        customer.addParam("WINE_EMOTION_OWNER_ID", cust.getId());
    }

    /**
     * Every field is overwritten on each read, as in Card.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Superclass keys are read before these twelve fields.
        super.read(mappingFactory, map);
        setId(mappingFactory.getString(map, "id"));
        setStoreId(mappingFactory.getString(map, "storeId"));
        setFirstName(mappingFactory.getString(map, "firstName"));
        setLastName(mappingFactory.getString(map, "lastName"));
        setAddress(mappingFactory.getString(map, "address"));
        setCity(mappingFactory.getString(map, "city"));
        setZip(mappingFactory.getString(map, "zip"));
        setRegion(mappingFactory.getString(map, "region"));
        setCountry(mappingFactory.getString(map, "country"));
        setPhone(mappingFactory.getString(map, "phone"));
        setMobile(mappingFactory.getString(map, "mobile"));
        setEmail(mappingFactory.getString(map, "email"));
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        // complete goes only to the superclass; all twelve fields are put on every call, whether
        // null or not.
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "id", getId());
        mappingFactory.put(map, "storeId", getStoreId());
        mappingFactory.put(map, "firstName", getFirstName());
        mappingFactory.put(map, "lastName", getLastName());
        mappingFactory.put(map, "address", getAddress());
        mappingFactory.put(map, "city", getCity());
        mappingFactory.put(map, "zip", getZip());
        mappingFactory.put(map, "region", getRegion());
        mappingFactory.put(map, "country", getCountry());
        mappingFactory.put(map, "phone", getPhone());
        mappingFactory.put(map, "mobile", getMobile());
        mappingFactory.put(map, "email", getEmail());
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
