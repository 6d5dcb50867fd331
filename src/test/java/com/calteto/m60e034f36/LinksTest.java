/*
 * Checks the intents the app starts for sharing, the drawer, the social buttons and the back key,
 * against the station config that a Host serves before each test. Each started activity is read
 * from the shadow's queue, so every check consumes one intent in the order the app started them.
 */
package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private Host host;
    private MainActivity activity;

    @Before
    public void openApp() throws Exception {
        host = new Host(Host.STATION);
        activity = host.open();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    /**
     * Pops the next started activity, or returns null when none is queued.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // Share sends the template with the current song, the station's name and URL
    @Test
    public void shareFillsTheTemplate() throws Exception {
        // Playing first makes the artist text appear, which the share template needs.
        activity.findViewById(R.id.fab).performClick();
        final TextView artist = activity.findViewById(R.id.nowPlayingArtist);
        Host.waitFor("the song", () -> artist.getText().length() > 0);
        // True means the menu item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as an extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I'm listening to Quiet Engines - Northbound on Calteto Radio, https://calteto.example/radio",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The drawer's screens, and its contact, website and rate links
    @Test
    public void drawerOpensScreensAndLinks() throws Exception {
        // Each screen item returns its fragment under the Current_fragment tag, and the title goes
        // back to the station's name on now playing.
        assertTrue(host.select(R.id.nav_alarm) instanceof AlarmFragment);
        assertTrue(host.select(R.id.nav_timer) instanceof SleepFragment);
        assertTrue(host.select(R.id.nav_playing) instanceof NowPlayingFragment);
        assertEquals("Calteto Radio", activity.getTitle().toString());

        // Contact, website and rate start view intents rather than changing the screen.
        host.select(R.id.nav_contact);
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().toString().startsWith("mailto:studio@calteto.example"));
        host.select(R.id.nav_website);
        assertEquals("https://calteto.example/radio", started().getData().toString());
        host.select(R.id.nav_rate);
        assertEquals("market://details?id=com.calteto.m60e034f36", started().getData().toString());
    }

    // No URL hides the button; the others open the web page, or the platform's app when it is installed
    @Test
    public void socialButtonsHideOrOpenTheWebOrTheApp() throws Exception {
        // The station config gives no URL for these two, so they are gone, not just invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.instagramIcon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.soundcloudIcon).getVisibility());
        View facebook = activity.findViewById(R.id.facebookIcon);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        assertEquals("https://www.facebook.com/calteto", started().getData().toString());

        // Installing a package under the app's package name makes the same button open the app's
        // own URI scheme instead of the web page.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(app);
        facebook.performClick();
        assertEquals("fb://page/calteto", started().getData().toString());
    }

    // The back key sends the task to the back
    @Test
    public void backKeyMovesTheTaskToTheBack() {
        // onKeyDown returns true for back, so the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
