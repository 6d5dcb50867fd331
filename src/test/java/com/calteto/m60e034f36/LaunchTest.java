/*
 * Launches the app first with nothing answering the config URL, then with a config that lacks a
 * key, each time expecting the Connection Error dialog. It then launches with the full station
 * config, whose title, colour and now-playing text must appear. Between the first failure and the
 * retries the activity is paused and resumed, and the now-playing content's first timer must be
 * cancelled by then. The last part starts the requested player service and checks its stopped
 * notification and enabled FAB.
 */
package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Host host;

    @After
    public void stopServer() {
        host.stop();
    }

    // The server down, or a config that lacks a key, gives the Connection Error dialog; Retry loads
    // the config, themes the app, starts the player
    @Test
    public void launchLoadsTheConfigAfterAConnectionErrorAndRetry() throws Exception {
        // No Host exists yet: the singleton is reset and the config URL is aimed at a local port
        // with no server, so the fetch fails.
        ConfigSingleton.resetInstance();
        System.setProperty("radio.config.url", "http://127.0.0.1:9/config");
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        final MainActivity activity = launched.get();
        Host.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        final AlertDialog down = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please try again", ((TextView) down.findViewById(android.R.id.message)).getText().toString());

        // Left and back before the colours are known: the cover's wait for them ends with its first view
        NowPlayingFragment nowPlaying = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentByTag("Current_fragment");
        // The timer is read before the pause; scheduling on it afterwards throws
        // IllegalStateException, which a java.util.Timer does once cancelled.
        final Timer firstWait = ((NowPlayingContentFragment) nowPlaying.getCurrentFragment()).timer;
        launched.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(IllegalStateException.class, () -> firstWait.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        // The copy renames one key, so this config lacks it and the retry fails again.
        host = new Host(Host.station("\"storeID\"", "\"store\""));
        host.server.start();
        down.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry shows a new dialog instance, so the wait compares by identity.
        Host.waitFor("the error dialog again", () -> ShadowDialog.getLatestDialog() != down);
        host.stop();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please try again", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A new Host resets the singleton and points the property at the full station file.
        host = new Host(Host.STATION);
        host.server.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the station's title", () -> "Calteto Radio".equals(activity.getTitle().toString()));
        Host.waitFor("now playing", () -> "Calteto Radio".equals(((TextView) activity.findViewById(R.id.nowPlayingTitle)).getText().toString()));
        // The toolbar colour comes from the loaded config.
        assertEquals(Color.parseColor("#FF203040"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals("Calteto Radio", ((TextView) activity.findViewById(R.id.radioTitle)).getText().toString());

        // The app asked for the player service after loading; starting it exposes its foreground
        // notification.
        host.startRequestedService();
        PlayerService service = host.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // The second action toggles play and is titled Play while stopped.
        assertEquals("Play", notification.actions[1].title.toString());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
    }
}
