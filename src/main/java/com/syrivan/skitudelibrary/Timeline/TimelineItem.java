/*
 * Mutable bean for one timeline or gallery entry, filled field by field through setters rather
 * than a constructor. It holds user and place data, coordinates, remote URLs or a local image Uri,
 * a timestamp, track figures as text and a raw profile JSON object. Only setLayout changes its
 * input. Every other setter stores the value as given, so strings that are never set stay null,
 * numbers stay 0 and flags stay false.
 */
package com.syrivan.skitudelibrary.Timeline;

import android.net.Uri;

import org.json.JSONObject;

/** A timeline or gallery entry: a photo, video or track, local or from the server. Timestamp in seconds. */
public class TimelineItem {

    private int id;
    private String type;
    /**
     * Starts as "", and setLayout turns null into "", so getLayout never returns null.
     */
    private String layout = "";
    private int layoutVisivility;
    private String userName, userImageUrlOrPath, activityThumbnail, activityName, shareUrl, resortName, city, country;
    /**
     * Coordinates that are never set read as 0.0, 0.0.
     */
    private double lat, lon;
    /**
     * An int count of seconds; it holds values up to 2147483647.
     */
    private int timestamp;
    private int resort_id;
    private int privacy;
    private String date, time, photoUrl, kmlUrl, trackUrl, trackType, climb, distance, drop;
    private Uri imageUri;
    /**
     * The getter is isLocal() and the setter is setIsLocal(), so bean tools that expect setLocal
     * do not find it.
     */
    private boolean isLocal;
    private boolean withoutInfo;
    /**
     * Stored by reference, so changes to the JSONObject after setProfileInfo show through
     * getProfileInfo.
     */
    private JSONObject profileInfo;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getLayout() { return layout; }
    /**
     * Turning null into "" keeps the rule that layout is never null, so callers can call equals or
     * isEmpty on it directly.
     */
    public void setLayout(String layout) { this.layout = layout == null ? "" : layout; }

    public int getLayoutVisivility() { return layoutVisivility; }
    public void setLayoutVisivility(int layoutVisivility) { this.layoutVisivility = layoutVisivility; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getUserImageUrlOrPath() { return userImageUrlOrPath; }
    public void setUserImageUrlOrPath(String userImageUrlOrPath) { this.userImageUrlOrPath = userImageUrlOrPath; }

    public String getActivityThumbnail() { return activityThumbnail; }
    public void setActivityThumbnail(String activityThumbnail) { this.activityThumbnail = activityThumbnail; }

    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }

    public String getShareUrl() { return shareUrl; }
    public void setShareUrl(String shareUrl) { this.shareUrl = shareUrl; }

    public String getResortName() { return resortName; }
    public void setResortName(String resortName) { this.resortName = resortName; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public int getTimestamp() { return timestamp; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }

    public int getResort_id() { return resort_id; }
    public void setResort_id(int resort_id) { this.resort_id = resort_id; }

    public void setPrivacy(int privacy) { this.privacy = privacy; }

    public void setDate(String date) { this.date = date; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getPhotoUrl() { return photoUrl; }
    public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }

    public void setKmlUrl(String kmlUrl) { this.kmlUrl = kmlUrl; }

    public void setTrackUrl(String trackUrl) { this.trackUrl = trackUrl; }

    public String getTrackType() { return trackType; }
    public void setTrackType(String trackType) { this.trackType = trackType; }

    public void setClimb(String climb) { this.climb = climb; }

    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }

    public String getDrop() { return drop; }
    public void setDrop(String drop) { this.drop = drop; }

    public Uri getImageUri() { return imageUri; }
    public void setImageUri(Uri imageUri) { this.imageUri = imageUri; }

    public boolean isLocal() { return isLocal; }
    public void setIsLocal(boolean isLocal) { this.isLocal = isLocal; }

    public boolean isWithoutInfo() { return withoutInfo; }
    public void setWithoutInfo(boolean withoutInfo) { this.withoutInfo = withoutInfo; }

    public JSONObject getProfileInfo() { return profileInfo; }
    public void setProfileInfo(JSONObject profileInfo) { this.profileInfo = profileInfo; }
}
