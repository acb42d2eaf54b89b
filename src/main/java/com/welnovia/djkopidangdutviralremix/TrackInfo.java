/*
 * Plain mutable holder for four tag strings, carried by TrackResult and handed to
 * TrackInfoCallback.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * Tags of one track. A tag the file lacks is an empty string.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
