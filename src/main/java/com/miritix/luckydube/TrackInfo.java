/*
 * Holds the artist, album and year fields of a track.
 */
package com.miritix.luckydube;

class TrackInfo {
    String artist;
    String album;
    String year;
}
