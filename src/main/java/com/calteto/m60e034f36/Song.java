/*
 * Holds one track's title, artist, two image URLs and a time string, all set by the constructor.
 */
package com.calteto.m60e034f36;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        this.title = _title;
        this.artist = _artist;
        this.time = _time;
        this.imageUrl = _image;
        this.bigImageUrl = _bigImage;
    }

}
