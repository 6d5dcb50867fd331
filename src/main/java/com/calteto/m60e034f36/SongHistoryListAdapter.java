/*
 * Fills one row per song with title and artist text, and hands the artwork URL, target view and an
 * avatar drawable to an image loader.
 */
package com.calteto.m60e034f36;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// A row per song: its title, artist and artwork
public class SongHistoryListAdapter extends ArrayAdapter<Song> {

    /**
     * One loader per adapter, shared by every row it draws.
     */
    private ImageLoader imageLoader = new ImageLoader();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.song_history_row, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows scrolled away come back as convertView and are reused; only a new row is inflated,
        // and false leaves attaching it to the list.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.song_history_row, parent, false);
        }
        Song song = getItem(position);
        ((TextView) convertView.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) convertView.findViewById(R.id.songArtist)).setText(song.artist);
        // A reused row still holds the previous song's content, so every field, image included, is
        // set again for this position.
        imageLoader.DisplayImage(song.imageUrl, (ImageView) convertView.findViewById(R.id.songImage), R.drawable.avatar);
        return convertView;
    }
}
