/*
 * Forecast row value object: strings are shown as given and never parsed here, and only the
 * temperatures, wind speed and provider image can be changed after construction.
 */
package com.syrivan.skitudelibrary.Meteo;

/** One forecast slot; the two drawables are resource ids (0 when unknown). */
public class MeteoItem {

    private String date;
    private String minTemp;
    private String windChill;
    private String windSpeed;
    private String maxTemp;
    private String freezingLevel;
    /**
     * Drawable resource ids, passed straight to ImageView.setImageResource by the list adapter.
     */
    private int windDirectionResId;
    private int weatherResId;
    /**
     * Provider fields are stored on every item, yet the weather screen reads them only from the
     * first one.
     */
    private String providerUrl;
    private String providerImage;

    /**
     * Leaves every string null and both resource ids 0.
     */
    public MeteoItem() {
    }

    /**
     * Arguments are positional and mostly strings, so the order minTemp, windChill, windSpeed,
     * maxTemp must be kept; swapping two of them still compiles and shows the wrong value.
     */
    public MeteoItem(String date, String minTemp, String windChill, String windSpeed, String maxTemp, String freezingLevel,
                     int windDirectionResId, int weatherResId, String providerUrl, String providerImage) {
        this.date = date;
        this.minTemp = minTemp;
        this.windChill = windChill;
        this.windSpeed = windSpeed;
        this.maxTemp = maxTemp;
        this.freezingLevel = freezingLevel;
        this.windDirectionResId = windDirectionResId;
        this.weatherResId = weatherResId;
        this.providerUrl = providerUrl;
        this.providerImage = providerImage;
    }

    public String getDate() { return date; }

    public String getMinTemp() { return minTemp; }
    public void setMinTemp(String minTemp) { this.minTemp = minTemp; }

    public String getWindChill() { return windChill; }

    public String getWindSpeed() { return windSpeed; }
    public void setWindSpeed(String windSpeed) { this.windSpeed = windSpeed; }

    public String getMaxTemp() { return maxTemp; }
    public void setMaxTemp(String maxTemp) { this.maxTemp = maxTemp; }

    public String getFreezingLevel() { return freezingLevel; }

    public int getWindDirectionResId() { return windDirectionResId; }

    public int getWeatherResId() { return weatherResId; }

    public String getProviderUrl() { return providerUrl; }

    public String getProviderImage() { return providerImage; }
    public void setProviderImage(String providerImage) { this.providerImage = providerImage; }
}
