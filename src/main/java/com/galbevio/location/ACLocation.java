/*
 * A mutable value type whose identity is its coordinates. The label and position can change after
 * construction; the page URL cannot. The Serializable form is what goes into intent extras and
 * saved state.
 */
package com.galbevio.location;

import java.io.Serializable;

/**
 * A place the user can order a cab to: a label, the page shown for it and its position. Passed in
 * intent extras and saved state, and stored as JSON. Two places are equal when their positions
 * are, whatever their labels or pages.
 */
public class ACLocation implements Serializable {

    /**
     * A fixed version id, so a saved form still reads back after the class is rebuilt, as long as
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String label;
    private final String url;
    private double lat;
    private double lng;

    public ACLocation(String label, String url, double lat, double lng) {
        this.label = label;
        this.url = url;
        this.lat = lat;
        this.lng = lng;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a null check.
        if (!(o instanceof ACLocation)) {
            return false;
        }
        ACLocation other = (ACLocation) o;
        // Double.compare rather than == makes NaN equal to NaN and 0.0 unequal to -0.0, which
        // matches Double.hashCode below. Label and URL play no part.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the two fields equals compares, so equal places hash alike. setLat and
        // setLng change the hash, so a place should not be moved while it is held in a hash-based
        // set or used as a map key.
        return 31 * Double.hashCode(lat) + Double.hashCode(lng);
    }
}
