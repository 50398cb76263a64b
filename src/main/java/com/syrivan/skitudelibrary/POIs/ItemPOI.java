/*
 * Mutable row model shared by the POI and installation lists: a flat set of fields filled through
 * setters, with name and zone kept non-null and a case-insensitive name order for sorting. Display
 * code reads difficulty, lift_type, state and zone to choose icons, labels, overlays and headers.
 */
package com.syrivan.skitudelibrary.POIs;

/** A POI, shop, slope, lift or route row; ordered by name. State 0 means closed. */
public class ItemPOI implements Comparable<ItemPOI> {

    private int id;
    /**
     * Starts empty and the setter maps null to empty, so compareTo never dereferences null.
     */
    private String name = "";
    private String type;
    private String typeIcon;
    private String icon;
    /**
     * Drawable resource ids; only typeResource has a getter.
     */
    private int typeResource;
    private int typeResourceList;
    private double lat, lon;
    /**
     * The raw distance and its display text are set separately; neither is derived from the other
     * here.
     */
    private long distance;
    private String distanceText;
    /**
     * Null marks a lift in InstalationsAdapter, which then uses the chair lift icon instead of a
     * slope icon.
     */
    private String difficulty;
    /**
     * Defaults to 1, so an item whose state is never set counts as open and shows no closed
     * overlay.
     */
    private int state = 1;
    private int reference;
    /**
     * Kept non-null like name because the sticky adapter calls hashCode on it.
     */
    private String zone = "";
    /**
     * Also used as a string resource name when labelling the row.
     */
    private String lift_type;
    private String thumb;
    private String telf;
    private String url_info;
    private String url_image;
    private String direccio;
    private String email;
    private String web;
    private String descripcio;
    private int destacado;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTypeIcon() { return typeIcon; }
    public void setTypeIcon(String typeIcon) { this.typeIcon = typeIcon; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    public int getTypeResource() { return typeResource; }
    public void setTypeResource(int typeResource) { this.typeResource = typeResource; }

    public void setTypeResourceList(int typeResourceList) { this.typeResourceList = typeResourceList; }

    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }

    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }

    public long getDistance() { return distance; }
    public void setDistance(long distance) { this.distance = distance; }

    public String getDistanceText() { return distanceText; }
    public void setDistanceText(String distanceText) { this.distanceText = distanceText; }

    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getReference() { return reference; }
    public void setReference(int reference) { this.reference = reference; }

    public String getZone() { return zone; }
    public void setZone(String zone) { this.zone = zone == null ? "" : zone; }

    public String getLift_type() { return lift_type; }
    public void setLift_type(String lift_type) { this.lift_type = lift_type; }

    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }

    public String getTelf() { return telf; }
    public void setTelf(String telf) { this.telf = telf; }

    public String getUrl_info() { return url_info; }
    public void setUrl_info(String url_info) { this.url_info = url_info; }

    public String getUrl_image() { return url_image; }
    public void setUrl_image(String url_image) { this.url_image = url_image; }

    public void setDireccio(String direccio) { this.direccio = direccio; }

    public void setEmail(String email) { this.email = email; }

    public void setWeb(String web) { this.web = web; }

    public void setDescripcio(String descripcio) { this.descripcio = descripcio; }

    public int getDestacado() { return destacado; }
    public void setDestacado(int destacado) { this.destacado = destacado; }

    @Override
    public int compareTo(ItemPOI other) {
        // Ignores case, so "alp" and "Alp" compare equal; Collections.sort and Arrays.sort on
        // objects are stable and keep such ties in input order.
        return name.compareToIgnoreCase(other.name);
    }
}
