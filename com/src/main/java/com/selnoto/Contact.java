/*
 * Contact record that maps names, phone numbers, address, geolocation, birth date and social-login
 * fields to and from a map, and checks passwords. Setters normalize their input, and most set the
 * inherited updated flag only on a real change. Changing a name part recomputes the cached full
 * name, and changing any address part clears latitude and longitude. read depends on that order:
 * the coordinates and the Facebook uid are read after the fields whose setters would clear them.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Contact extends RemoteSerializableAdapter {
    protected String fullName = null;

    protected String title = null;

    protected String firstName = null;

    protected String middleInitial = null;

    protected String lastName = null;

    protected String emailAddress = null;

    protected String homeNumber = null;

    protected String cellNumber = null;

    protected String sms = null;

    protected Date dateOfBirth = null;

    protected String address = null;

    protected String city = null;

    protected String state = null;

    protected String postalCode = null;

    protected String latitude = null;

    protected String longitude = null;

    protected String password = null;

    protected boolean changePassword = true;

    protected String facebookUsername = null;

    protected long facebookUid = 0;

    protected Date dateLastLogin = null;

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);

        // Values are cast straight from the map, so each entry must be a String or absent; any
        // other type throws ClassCastException.
        setTitle((String) map.get("title"));
        setFirstName((String) map.get("firstName"));
        setMiddleInitial((String) map.get("middleInitial"));
        setLastName((String) map.get("lastName"));
        setEmailAddress((String) map.get("emailAddress"));
        setHomeNumber((String) map.get("homeNumber"));
        setCellNumber((String) map.get("cellNumber"));
        setSms((String) map.get("sms"));
        setDateOfBirth(factory.getDate(map, "dateOfBirth"));
        setAddress((String) map.get("address"));
        setCity((String) map.get("city"));
        setState((String) map.get("state"));
        setPostalCode((String) map.get("postalCode"));
        // Latitude and longitude must come after address, city, state and postal code, because
        // those setters call resetGeoLocationInfo and would wipe the coordinates just read.
        setLatitude((String) map.get("latitude"));
        setLongitude((String) map.get("longitude"));
        setFacebookUsername((String) map.get("facebookUsername"));
        // The uid is set after the username because setFacebookUsername zeroes the uid whenever
        // the username changes.
        setFacebookUid(factory.getLong(map, "facebookUid"));
        setDateLastLogin(factory.getDate(map, "dateLastLogin"));

    }

    @Override
    public Map write(final MappingFactory factory, final boolean forStorage) {
        final Map map = super.write(factory, forStorage);
        factory.put(map, "title", getTitle());
        factory.put(map, "firstName", getFirstName());
        factory.put(map, "middleInitial", getMiddleInitial());
        factory.put(map, "lastName", getLastName());
        factory.put(map, "emailAddress", getEmailAddress());
        factory.put(map, "homeNumber", getHomeNumber());
        factory.put(map, "cellNumber", getCellNumber());
        factory.put(map, "sms", getSms());
        factory.put(map, "dateOfBirth", getDateOfBirth());
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "postalCode", getPostalCode());
        factory.put(map, "latitude", getLatitude());
        factory.put(map, "longitude", getLongitude());
        factory.put(map, "facebookUsername", getFacebookUsername());
        factory.put(map, "facebookUid", getFacebookUid());
        factory.put(map, "dateLastLogin", getDateLastLogin());
        return map;
    }

    @Override
    public String getName() {
        // Falls back to the full name when the inherited name is null.
        String n = super.getName();
        if (n == null) {
            n = getFullName();
        }
        return n;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Joins the parts with single spaces and trims the ends: first Ann, middle B, last Lee gives
     * "Ann B Lee"; first null and last Lee gives "Lee"; all parts null give an empty string, so
     * fullName is null only until a name setter has run.
     */
    protected void setFullName() {
        fullName = ((firstName == null ? "" : firstName) + " " + (middleInitial == null ? "" : middleInitial + " ") + (lastName == null ? "" : lastName)).trim();
    }

    public void setPassword(final String password) {
        this.password = password;
        updated = true;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Unlike setPassword, this marks an update only when the flag really changes.
     */
    public void setChangePassword(final boolean change) {
        if (changePassword != change) {
            changePassword = change;
            updated = true;
        }
    }

    public boolean isChangePassword() {
        return changePassword;
    }

    public void setTitle(final String title) {
        this.title = title;
        updated = true;
    }

    public String getTitle() {
        return title;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
        updated = true;
        setFullName();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setMiddleInitial(final String middleInitial) {
        // Longer input is cut to its first character, so "Bob" becomes "B"; null, empty and
        // one-character strings are stored as given.
        this.middleInitial = (middleInitial != null && middleInitial.length() > 1 ? Character.valueOf(middleInitial.charAt(0)).toString() : middleInitial);
        updated = true;
        setFullName();
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
        updated = true;
        setFullName();
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
        updated = true;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setHomeNumber(final String homeNumber) {
        // null is stored as an empty string, not null; any other input goes through
        // Formatter.parseNumbersOnly first.
        this.homeNumber = (homeNumber == null ? "" : Formatter.parseNumbersOnly(homeNumber));
        updated = true;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public void setCellNumber(final String cellNumber) {
        this.cellNumber = (cellNumber == null ? "" : Formatter.parseNumbersOnly(cellNumber));
        updated = true;
    }

    public String getCellNumber() {
        return cellNumber;
    }

    public void setSms(final String sms) {
        // Null-aware inequality test, used by several setters below: the flag is set only when the
        // value differs, including a change from null to non-null or back.
        if ((sms == null && this.sms != null) || (this.sms == null && sms != null) || (this.sms != null && sms != null && !this.sms.equals(sms))) {
            this.sms = sms;
            updated = true;
        }
    }

    public String getSms() {
        return sms;
    }

    public void setDateOfBirth(final Date dateOfBirth) {
        // Clearing an existing date marks an update; passing null when the date is already null
        // does nothing.
        if (this.dateOfBirth != null && dateOfBirth == null) {
            this.dateOfBirth = null;
            updated = true;
        } else if (dateOfBirth != null) {
            // The date passes through DateUtils.resetTime on a Calendar and is compared after that
            // step, so an input that ends up equal to the stored value leaves the flag alone.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateOfBirth);
            DateUtils.resetTime(calendar);
            if (this.dateOfBirth == null || !this.dateOfBirth.equals(calendar.getTime())) {
                this.dateOfBirth = calendar.getTime();
                updated = true;
            }
        }
    }

    /**
     * Parses a yyyy-MM-dd string: null clears only an existing date, an empty string always clears
     * and marks an update, and a string that fails to parse is logged and leaves the date
     * unchanged.
     */
    private void setDOB(final String dob) {
        if (this.dateOfBirth != null && dob == null) {
            this.dateOfBirth = null;
            setUpdated(true);
        } else if (dob != null) {
            if (dob.isEmpty()) {
                this.dateOfBirth = null;
                setUpdated(true);
            } else {
                try {
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    final Date dateOfBirth = dateFormatter.parse(dob);
                    if (this.dateOfBirth == null || !this.dateOfBirth.equals(dateOfBirth)) {
                        this.dateOfBirth = dateOfBirth;
                        setUpdated(true);
                    }
                } catch (final ParseException e) {
                    Log.e(e);
                    return;
                }
            }
        }
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Formats the birth date as yyyy-MM-dd, or returns null when none is set.
     */
    private String getDOB() {
        String dob = null;
        if (dateOfBirth != null) {
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            dob = dateFormatter.format(dateOfBirth);
        }
        return dob;
    }

    public void setAddress(final String address) {
        if ((this.address == null && address != null) || (this.address != null && address == null) || (this.address != null && address != null && !this.address.equals(address))) {
            this.address = address;
            // A changed address makes the stored coordinates stale, so they are cleared together
            // with it.
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setCity(final String city) {
        if ((this.city == null && city != null) || (this.city != null && city == null) || (this.city != null && city != null && !this.city.equals(city))) {
            this.city = city;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getCity() {
        return city;
    }

    public void setState(final String state) {
        if ((this.state == null && state != null) || (this.state != null && state == null) || (this.state != null && state != null && !this.state.equals(state))) {
            this.state = state;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getState() {
        return state;
    }

    public void setPostalCode(final String postalCode) {
        if ((this.postalCode == null && postalCode != null) || (this.postalCode != null && postalCode == null) || (this.postalCode != null && postalCode != null && !this.postalCode.equals(postalCode))) {
            this.postalCode = postalCode;
            resetGeoLocationInfo();
            updated = true;
        }
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Marks an update only when there were coordinates to clear.
     */
    public void resetGeoLocationInfo() {
        if (latitude != null || longitude != null) {
            latitude = null;
            longitude = null;
            updated = true;
        }
    }

    public void setLatitude(final String l) {
        // An empty string is treated as null, so blank coordinates are stored as absent.
        final String latitude = (l == null || l.length() == 0 ? null : l);
        if ((this.latitude == null && latitude != null) || (this.latitude != null && latitude == null) || (this.latitude != null && latitude != null && !this.latitude.equals(latitude))) {
            this.latitude = latitude;
            updated = true;
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(final String l) {
        final String longitude = (l == null || l.length() == 0 ? null : l);
        if ((this.longitude == null && longitude != null) || (this.longitude != null && longitude == null) || (this.longitude != null && longitude != null && !this.longitude.equals(longitude))) {
            this.longitude = longitude;
            updated = true;
        }
    }

    public String getLongitude() {
        return longitude;
    }

    public void setFacebookUsername(final String facebookUsername) {
        if ((this.facebookUsername == null && facebookUsername != null) || (this.facebookUsername != null && facebookUsername == null) || (this.facebookUsername != null && facebookUsername != null && !this.facebookUsername.equals(facebookUsername))) {
            this.facebookUsername = facebookUsername;
            // A new username invalidates the stored uid.
            this.facebookUid = 0;
            updated = true;
        }
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public void setFacebookUid(final long facebookUid) {
        if (this.facebookUid != facebookUid) {
            this.facebookUid = facebookUid;
            updated = true;
        }
    }

    public long getFacebookUid() {
        return facebookUid;
    }

    public Date getDateLastLogin() {
        return dateLastLogin;
    }

    /**
     * Unlike the other setters, this does not set the updated flag.
     */
    public void setDateLastLogin(final Date lastLogin) {
        this.dateLastLogin = lastLogin;
    }

    @Override
    public String toString() {
        // Before any name setter has run, fullName is null and the inherited toString is used.
        final String v = getFullName();
        if (v == null) {
            return super.toString();
        }
        return v;
    }

    /**
     * Returns false when either password is null; otherwise the result comes from matches.
     */
    public boolean authenticate(final String password) {
        boolean authenticated = false;
        if (this.password != null && password != null && matches(this.password, password)) {
            authenticated = true;
        }
        return authenticated;
    }

    /**
     * Checks every position up to the longer length with no early exit, padding the shorter string
     * with 0 and folding the length difference into diff. For example, "abc" against "abd" leaves
     * 'c'^'d' in diff, which is nonzero, so the result is false; "ab" against "abc" is already
     * nonzero from 2^3 = 1.
     */
    private static boolean matches(final String expected, final String actual) {
        final int length = Math.max(expected.length(), actual.length());
        int diff = expected.length() ^ actual.length();
        for (int i = 0; i < length; i++) {
            final int a = i < expected.length() ? expected.charAt(i) : 0;
            final int b = i < actual.length() ? actual.charAt(i) : 0;
            diff |= a ^ b;
        }
        return diff == 0;
    }
}
