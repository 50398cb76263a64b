/*
 * Holds one challenge. The constructor sets the seventeen core fields once, and those fields have
 * no setters. Activity, start QR code, sponsorship, sponsor link, joined state and the header flag
 * are filled in afterwards through setters. Until set, those booleans read false and those strings
 * null. Dates and participants stay as strings, so any parsing or comparison is left to the
 * caller. Photo, language, startQrCode and sponsorLink are stored but have no getter here.
 */
package com.syrivan.skitudelibrary.Challenges;

/** A challenge (row of skitude_challenges). Dates are "dd/M/yyyy"; status open, notstarted or closed. */
public class ChallengeItem {

    private int id;
    /**
     * All of these are kept as raw strings, including both dates in the format given above.
     */
    private int idResort;
    private String title, startDate, endDate, type, photo, thumbnail, status, shortDescription, sponsor, prize, place,
            description, participants, language;
    private boolean haveRankings;
    private String activity;
    private String startQrCode;
    private boolean sponsored;
    private String sponsorLink;
    /**
     * Stays false unless setUserJoined is called, so an item built without a joined lookup reads
     * as not joined.
     */
    private boolean userJoined;
    private boolean header;

    public ChallengeItem(int id, int idResort, String title, String startDate, String endDate, String type, String photo,
                         String thumbnail, String status, String shortDescription, String sponsor, String prize, String place,
                         String description, String participants, String language, boolean haveRankings) {
        this.id = id;
        this.idResort = idResort;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
        this.photo = photo;
        this.thumbnail = thumbnail;
        this.status = status;
        this.shortDescription = shortDescription;
        this.sponsor = sponsor;
        this.prize = prize;
        this.place = place;
        this.description = description;
        this.participants = participants;
        this.language = language;
        this.haveRankings = haveRankings;
    }

    public int getId() { return id; }

    public int getIdResort() { return idResort; }

    public String getTitle() { return title; }

    public String getStartDate() { return startDate; }

    public String getEndDate() { return endDate; }

    public String getType() { return type; }

    public String getThumbnail() { return thumbnail; }

    public String getStatus() { return status; }

    public String getShortDescription() { return shortDescription; }

    public String getSponsor() { return sponsor; }

    public String getPrize() { return prize; }

    public String getPlace() { return place; }

    public String getDescription() { return description; }

    public String getParticipants() { return participants; }

    /**
     * Reflects only the constructor value; no setter exists for it.
     */
    public boolean isHaveRankings() { return haveRankings; }

    public String getActivity() { return activity; }
    public void setActivity(String activity) { this.activity = activity; }

    public void setStartQrCode(String startQrCode) { this.startQrCode = startQrCode; }

    public boolean isSponsored() { return sponsored; }
    public void setSponsored(boolean sponsored) { this.sponsored = sponsored; }

    public void setSponsorLink(String sponsorLink) { this.sponsorLink = sponsorLink; }

    public boolean isUserJoined() { return userJoined; }
    public void setUserJoined(boolean userJoined) { this.userJoined = userJoined; }

    public boolean hasHeader() { return header; }
    public void setHeader(boolean header) { this.header = header; }
}
