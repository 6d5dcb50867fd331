/*
 * Runs the app once from end to end and prints what a person would see at each stage. It starts
 * MainActivity through Host and clicks the fab. It waits, using Host.waitFor, until the
 * now-playing artist has text, then switches the TabHost to its second tab and waits until the
 * history adapter has rows. Each stage's snapshot comes from print, and the Host is stopped at the
 * end.
 */
package com.calteto.m60e034f36;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (README): the stand-in station and the app from its launcher intent; presses play, opens the
// song history and prints what the screen shows. Run alone: mvn -B -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host(Host.STATION);
        MainActivity activity = host.open();
        final TextView artist = activity.findViewById(R.id.nowPlayingArtist);
        print(activity, "Launched");

        activity.findViewById(R.id.fab).performClick();
        // Waits on a non-empty artist, so the next snapshot shows the track on air and not the
        // state just after the click.
        Host.waitFor("now playing", () -> artist.getText().length() > 0);
        print(activity, "Play pressed");

        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        final ListView history = activity.findViewById(R.id.lvMain);
        Host.waitFor("the song history", () -> history.getAdapter().getCount() > 0);
        System.out.println("Song history:");
        ListAdapter adapter = history.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows come straight from the adapter with no convertView, so the ListView doesn't
            // need to be laid out for them to be read.
            View row = adapter.getView(i, null, history);
            System.out.println("  " + text(row, R.id.songArtist) + " - " + text(row, R.id.songTitle));
        }
        host.stop();
    }

    private static void print(MainActivity activity, String when) {
        System.out.println(when + ":");
        System.out.println("  title: " + activity.getTitle());
        System.out.println("  now playing: " + text(activity.findViewById(R.id.trackView), R.id.nowPlayingArtist)
                + " - " + text(activity.findViewById(R.id.trackView), R.id.nowPlayingTitle));
        View fab = activity.findViewById(R.id.fab);
        // The shadow records which resource the fab's drawable was made from, so it counts as
        // playing only when that resource is the pause icon. A disabled fab is reported as
        // buffering before this is looked at.
        boolean paused = shadowOf(((android.widget.ImageView) fab).getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_white_24dp;
        System.out.println("  play button: " + (!fab.isEnabled() ? "buffering" : paused ? "pause (playing)" : "play (stopped)"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
