/*
 * Checks the app in Robolectric against the station served through Host. Each test builds a Host
 * from Host.STATION or from a variant made by Host.station, then opens MainActivity. It then reads
 * views, the notification manager's shadow or the song history adapter. The host field is shared
 * with the @After method that stops it, so each test stores its Host there before anything else.
 */
package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationTest {

    private Host host;

    @After
    public void stopServer() {
        host.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // A station whose app is not active gets the AppNotActive dialog
    @Test
    public void inactiveStationShowsAppNotActive() throws Exception {
        // The station file with "active": true turned to false, so the config says the app is off.
        // A shown dialog under the "NotActive" tag is the only thing asserted.
        host = new Host(Host.station("\"active\": true", "\"active\": false"));
        MainActivity activity = host.open();
        AppNotActive dialog = (AppNotActive) activity.getSupportFragmentManager().findFragmentByTag("NotActive");
        assertTrue(dialog.getDialog().isShowing());
    }

    // While playing, the status's "Artist - Title" reaches the now-playing bar and the notification
    @Test
    public void nowPlayingFollowsTheStatusWhilePlaying() throws Exception {
        // Assigns the field inside the expression so that stopServer can still stop this Host if a
        // later assertion fails.
        final MainActivity activity = (host = new Host(Host.STATION)).open();
        // Before play is pressed, the title field shows the station name, and the artist field is
        // not checked.
        assertEquals("Calteto Radio", text(activity, R.id.nowPlayingTitle));
        activity.findViewById(R.id.fab).performClick();
        Host.waitFor("the song", () -> text(activity, R.id.nowPlayingArtist).equals("Quiet Engines"));
        assertEquals("Northbound", text(activity, R.id.nowPlayingTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.albumCover).getVisibility());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one the app posts its notification with, since the shadow looks
        // notifications up by id.
        Notification notification = shadowOf(manager).getNotification(1337);
        assertEquals("Northbound", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Quiet Engines", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
    }

    // A title without " - " is all title, with no artist
    @Test
    public void titleWithoutArtistShowsAlone() throws Exception {
        // Moving secondsOnAir from 420 to 631 moves the server's clock into a later slot of the
        // playlist, where the track on air is the jingle, whose title has no " - ".
        final MainActivity activity = (host = new Host(Host.station("\"secondsOnAir\": 420", "\"secondsOnAir\": 631"))).open();
        activity.findViewById(R.id.fab).performClick();
        Host.waitFor("the jingle", () -> text(activity, R.id.nowPlayingTitle).equals("Station Jingle"));
        assertEquals("", text(activity, R.id.nowPlayingArtist));
    }

    // The song history tab lists the tracks played before the current one, newest first
    @Test
    public void songHistoryTabListsTheServersTracks() throws Exception {
        MainActivity activity = (host = new Host(Host.STATION)).open();
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        final ListView history = activity.findViewById(R.id.lvMain);
        // The history endpoint drops the track now on air, so two rows are the two tracks played
        // before it, newest first.
        Host.waitFor("the history", () -> history.getAdapter().getCount() == 2);
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("Paper Boats", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Mara Vell", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        // Kept so the same object can be compared after the tab reloads.
        final Song oldest = (Song) history.getAdapter().getItem(1);
        assertEquals("Harbour Lights", oldest.title);

        // Back to the tab, it loads again: the list shown changes on the main thread only
        TabHost tabs = activity.findViewById(R.id.tabHost);
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(1);
        // The sleep gives the reload time to fetch while the main looper isn't run. The adapter
        // must then still hold this same Song object, or the list was swapped off the main thread.
        Thread.sleep(500);
        assertSame(oldest, history.getAdapter().getItem(1));
        Host.waitFor("the reload", () -> history.getAdapter().getItem(1) != oldest);

        // A row reused for a song without artwork while the first song's still loads keeps the placeholder
        SongHistoryListAdapter adapter = new SongHistoryListAdapter(activity, new ArrayList<>(Arrays.asList(oldest, new Song("Station Jingle", "", "", "", ""))));
        View reused = adapter.getView(0, null, history);
        // Rebinds the row made for position 0 to the artwork-less song while the first song's
        // image may still be loading.
        adapter.getView(1, reused, history);
        Thread.sleep(500);
        // Runs the work posted to the main thread, including any late image callback for the first
        // song. The placeholder must survive it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.avatar, shadowOf(((ImageView) reused.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());
    }
}
