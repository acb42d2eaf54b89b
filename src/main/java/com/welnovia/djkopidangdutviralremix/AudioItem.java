/*
 * An immutable description of one track: title, description, playback path and track type, all set
 * once by the constructor.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * One track of a playlist. The path is the file or URL it plays from.
 */
public class AudioItem {

    public final String title;
    public final String description;
    public final String path;
    public final String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
