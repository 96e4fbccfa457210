/*
 * Immutable holder for one cab request, filled by DriveRequestUtil.createDriveRequestWrapper and
 * read field by field by sendRequestToServlet to build the request parameters. Every field is
 * final and set once in the constructor.
 */
package com.galbevio.request;

import com.galbevio.location.ACLocation;

public class DriveRequestWrapper {
    /**
     * Its longitude, latitude and label are sent as the coordinates and address parameters.
     */
    private final ACLocation location;
    private final String deviceId;
    private final String phoneNumber;
    /**
     * Milliseconds since the epoch. createDriveRequestWrapper replaces 0 with the current time.
     */
    private final long date;
    private final String customerId;
    private final String companyId;
    /**
     * True when the caller gave a reserve time of 0; sendRequestToServlet sends it as actionType
     * "NOW", and otherwise as "RES".
     */
    private final boolean now;
    private final String comment;
    
    public DriveRequestWrapper(ACLocation location, String deviceId, String phoneNumber, long date, String customerId, String companyId,
            boolean now, String comment) {
        this.location = location;
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.date = date;
        this.customerId = customerId;
        this.companyId = companyId;
        this.now = now;
        this.comment = comment;
    }
    
    public ACLocation getLocation() {
        return location;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public long getDate() {
        return date;
    }
    
    public String getCustomerId() {
        return customerId;
    }
    
    public String getCompanyId() {
        return companyId;
    }
    
    public boolean isNow() {
        return now;
    }
    
    public String getComment() {
        return comment;
    }
    
}
