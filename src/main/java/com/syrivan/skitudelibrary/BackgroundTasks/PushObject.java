/*
 * Plain mutable holder for the five text fields of a push message. Every field starts null and is
 * set or read only through its setter and getter pair, with no checks or conversion.
 */
package com.syrivan.skitudelibrary.BackgroundTasks;

/** A received push message. */
public class PushObject {

    private String type;
    private String title;
    private String message;
    private String url;
    private String idPush;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getIdPush() { return idPush; }
    public void setIdPush(String idPush) { this.idPush = idPush; }
}
