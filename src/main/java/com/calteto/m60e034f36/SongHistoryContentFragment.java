/*
 * Lists recent tracks, reloading them from the History endpoint each time the fragment resumes. A
 * background thread parses the JSON into Song objects, splitting each title into artist and song.
 * It then swaps them into the adapter's list on the UI thread. The adapter wraps the songs field
 * directly, so that list is changed in place rather than replaced.
 */
package com.calteto.m60e034f36;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment
{
    View view;
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * This is the same list the adapter displays, and it is changed only inside the runOnUiThread
     * block.
     */
    ArrayList<Song> songs = new ArrayList<>();



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            // The activity is kept so the worker thread can post its results with runOnUiThread.
            activity=(Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.song_history, container,false);

        initListView();

        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // The history is fetched on every resume, so returning to this screen shows fresh data.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);
        ListView listView = (ListView) view.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory()
    {
        new Thread() {
            public void run() {
                // The network call runs off the main thread. A null response leaves the current
                // list unchanged.
                JSONObject response = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();
                if(response != null)
                {
                    try {
                        JSONArray jsonArray = response.getJSONArray("tracks");
                        final ArrayList<Song> history = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject json = jsonArray.getJSONObject(i);

                            String artist = "";
                            String song = "";
                            // This uses the same split rule as the player notification. "Artist -
                            // Song" gives artist "Artist" and song "Song", and a title without " -
                            // " becomes the song.
                            if(json.getString("title").contains(" - ") == false)
                            {
                                song = json.getString("title");
                            } else
                            {
                                String[] songInfo = json.getString("title").split(" - ");
                                if (!(songInfo.length == 0))
                                {
                                    if (songInfo.length == 1)
                                        song = songInfo[0];
                                    else {
                                        song = songInfo[1];
                                        artist = songInfo[0];
                                    }

                                }
                            }

                            // Thumbnail URLs are read only for a live stream; otherwise every
                            // image field is empty.
                            if(configSingleton.getLive())
                                history.add(new Song(song, artist, json.getString("artwork_url"), "", ""));
                            else
                                history.add(new Song(song, artist, "", "", ""));
                        }
                        // Adapter data must change on the main thread, so the parsed list is built
                        // here and handed over in one posted step.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The list is cleared before adding, so the new history replaces
                                // the old one instead of appending to it.
                                songs.clear();
                                songs.addAll(history);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
