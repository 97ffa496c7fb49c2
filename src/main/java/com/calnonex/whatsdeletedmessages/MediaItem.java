/*
 * Holds one saved file's display data as strings: the name, the absolute path, the last-modified
 * time as decimal epoch milliseconds, the extension without its dot, and a formatted size such as
 * 500 KB. MediaAdapter fills these fields while scanning the folder and parses the date back to a
 * long when binding a row.
 */
package com.calnonex.whatsdeletedmessages;

public class MediaItem {

    private String name;
    private String path;
    private String date;
    private String extension;
    private String size;

    /**
     * Package-private, so only classes in this package can create items.
     */
    MediaItem() {

    }

    public String getName() {
        return this.name;
    }

    public void setName(String n) {
        this.name = n;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String n) {
        this.path = n;
    }
    public String getExtension() {
        return this.extension;
    }

    public void setExtension(String n) {
        this.extension = n;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String n) {
        this.date = n;
    }

    public String getSize() {
        return this.size;
    }

    public void setSize(String n) {
        this.size = n;
    }
}
