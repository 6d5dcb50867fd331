package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Host host;

    @After
    public void stopServer() {
        host.stop();
    }

    // Job 1: the server down gives the Connection Error dialog; Retry loads the config, themes the app, starts the player
    @Test
    public void launchLoadsTheConfigAfterAConnectionErrorAndRetry() throws Exception {
        ConfigSingleton.resetInstance();
        System.setProperty("radio.config.url", "http://127.0.0.1:9/config");
        final MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        Host.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please try again", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        host = new Host(Host.STATION);
        host.server.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the station's title", () -> "Calteto Radio".equals(activity.getTitle().toString()));
        Host.waitFor("now playing", () -> "Calteto Radio".equals(((TextView) activity.findViewById(R.id.nowPlayingTitle)).getText().toString()));
        assertEquals(Color.parseColor("#FF203040"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals("Calteto Radio", ((TextView) activity.findViewById(R.id.radioTitle)).getText().toString());

        host.startRequestedService();
        PlayerService service = host.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Play", notification.actions[1].title.toString());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
    }
}
