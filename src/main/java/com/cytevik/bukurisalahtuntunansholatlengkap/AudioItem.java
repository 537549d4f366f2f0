package com.cytevik.bukurisalahtuntunansholatlengkap;

/**
 * One track of a playlist: its title and the URI it is fetched from.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String trackType;

    public AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }
}
