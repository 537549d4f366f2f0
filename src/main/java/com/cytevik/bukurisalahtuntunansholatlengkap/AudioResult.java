package com.cytevik.bukurisalahtuntunansholatlengkap;

/**
 * A loaded track: the URI asked for and the local file that holds it.
 */
public class AudioResult {
    public final String uri;
    public final String path;

    public AudioResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
