/*
 * Holds a postal address and a latitude/longitude pair, all as nullable strings. Each setter
 * returns whether it actually changed the stored value. Any change to a postal field clears the
 * coordinates, so they cannot go on describing an older address. Coordinates are set separately,
 * and their setters treat an empty string as null.
 */
package com.selnoto;

class Address {
    protected String address1 = null;
    protected String address2 = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;    
    protected String latitude = null;
    protected String longitude = null;

    /**
     * All fields start null, and only this package or subclasses can create instances.
     */
    protected Address() {
    }
    
    public boolean setAddress1(String address1) {
        boolean updated = false;
        // Null-aware inequality test: true when exactly one side is null, or when both are
        // non-null and not equal; e.g. null to "A" updates, but "A" to "A" does not.
        if (this.address1 == null && address1 != null || this.address1 != null && address1 == null || (this.address1 != null && address1 != null && !this.address1.equals(address1))) {
            this.address1 = address1;
            // Any postal change invalidates the stored coordinates, even ones that were just set.
            this.resetGeoLocationInfo();
            updated = true;
        }
        return updated;
    }

    public String getAddress1() {
        return address1;
    }

    public boolean setAddress2(String address2) {
        boolean updated = false;
        if (this.address2 == null && address2 != null || this.address2 != null && address2 == null || (this.address2 != null && address2 != null && !this.address2.equals(address2))) {
            this.address2 = address2;
            this.resetGeoLocationInfo();
            updated = true;
        }
        return updated;
    }

    public String getAddress2() {
        return address2;
    }

    public boolean setCity(String city) {
        boolean updated = false;
        if (this.city == null && city != null || this.city != null && city == null || (this.city != null && city != null && !this.city.equals(city))) {
            this.city = city;
            this.resetGeoLocationInfo();
            updated = true;
        }
        return updated;
    }

    public String getCity() {
        return city;
    }

    public boolean setState(String state) {
        boolean updated = false;
        if (this.state == null && state != null || this.state != null && state == null || (this.state != null && state != null && !this.state.equals(state))) {
            this.state = state;
            this.resetGeoLocationInfo();
            updated = true;
        }
        return updated;
    }

    public String getState() {
        return state;
    }

    public boolean setPostalCode(String postalCode) {
        boolean updated = false;
        if (this.postalCode == null && postalCode != null || this.postalCode != null && postalCode == null || (this.postalCode != null && postalCode != null && !this.postalCode.equals(postalCode))) {
            this.postalCode = postalCode;
            this.resetGeoLocationInfo();
            updated = true;
        }
        return updated;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Returns true only when at least one coordinate was non-null and has been cleared; each
     * postal setter calls it on a change.
     */
    public boolean resetGeoLocationInfo() {
        boolean updated = false;
        if (this.latitude != null || this.longitude != null) {
            this.latitude = null;
            this.longitude = null;
            updated = true;
        }
        return updated;
    }

    public boolean setLatitude(String l) {
        boolean updated = false;
        // An empty string becomes null, so setting "" over null reports no change, while "" over
        // "12.3" clears the value and returns true.
        String latitude = (l == null || l.length() == 0) ? null : l;
        // Coordinate setters leave the postal fields alone; only postal setters trigger
        // resetGeoLocationInfo.
        if (this.latitude == null && latitude != null || this.latitude != null && latitude == null || (this.latitude != null && latitude != null && !this.latitude.equals(latitude))) {
            this.latitude = latitude;
            updated = true;
        }
        return updated;
    }

    public String getLatitude() {
        return latitude;
    }

    public boolean setLongitude(String l) {
        boolean updated = false;
        // Same empty-to-null normalization as setLatitude.
        String longitude = (l == null || l.length() == 0) ? null : l;
        if (this.longitude == null && longitude != null || this.longitude != null && longitude == null || (this.longitude != null && longitude != null && !this.longitude.equals(longitude))) {
            this.longitude = longitude;
            updated = true;
        }
        return updated;
    }

    public String getLongitude() {
        return longitude;
    }
}
