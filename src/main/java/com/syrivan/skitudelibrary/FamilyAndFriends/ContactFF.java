/*
 * Holds one contact of a user as a plain mutable record: the owning user, the contact, its status,
 * image and last known coordinates. The fields are package-private, so classes of this package can
 * read them directly, though username, status and timestamp have only setters.
 */
package com.syrivan.skitudelibrary.FamilyAndFriends;

/** A family-and-friends contact with its last position; timestamp in epoch seconds (0 = none). */
public class ContactFF {

    String username;
    String contactUsername;
    int status;
    String currentImage;
    /**
     * Plain doubles default to 0, so a contact never given a position reads as 0,0 rather than as
     * missing.
     */
    double lat, lon;
    long timestamp;

    public void setUsername(String username) { this.username = username; }

    public String getContactUsername() { return contactUsername; }
    public void setContactUsername(String contactUsername) { this.contactUsername = contactUsername; }

    public void setStatus(int status) { this.status = status; }

    public String getCurrentImage() { return currentImage; }
    public void setCurrentImage(String currentImage) { this.currentImage = currentImage; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
