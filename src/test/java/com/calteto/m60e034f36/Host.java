package com.calteto.m60e034f36;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

// Plays the host's part for the tests and the start: the station server, the launcher, the services and
// pending intents that the app hands to the system, the media player's stream, and time passing
class Host {

    static final String STATION = "stubs/server/station.json";

    final StationServer server;
    MainActivity activity;
    ServiceController<PlayerService> service;

    // A fresh app pointed at the stand-in server's station, its stream known to the media player
    Host(String stationFile) throws Exception {
        // A fresh singleton, so state from one test does not reach the next.
        ConfigSingleton.resetInstance();
        server = new StationServer(stationFile);
        // Set before the app opens, so the launch fetches its config from this server.
        System.setProperty("radio.config.url", server.getConfigURL());
        // A one-hour stream, so playback does not end on its own during a test.
        streamFor(3600000);
    }

    // Opens the app from the launcher (the server answers after the first frame, as a network would),
    // starts the player service that it asks for and waits for the station (or its not active message) to show
    MainActivity open() throws Exception {
        activity = launch(new Intent(Intent.ACTION_MAIN));
        server.start();
        // The app asks for the player service only after the config has arrived.
        waitFor("the config", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        startRequestedService();
        final TextView title = activity.findViewById(R.id.nowPlayingTitle);
        waitFor("the station", () -> title.getText().length() > 0
                || activity.getSupportFragmentManager().findFragmentByTag("NotActive") != null);
        return activity;
    }

    void startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1. Later commands use 2 and 3, so each start has its own id.
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    // Picks a drawer item, as the user does, and gives the screen that shows after it
    Fragment select(int menuItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItem, 0);
        // Lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("Current_fragment");
    }

    // Does what the system does when a notification's or an alarm's pending intent goes off
    Object fire(PendingIntent pendingIntent) throws Exception {
        ShadowPendingIntent shadow = shadowOf(pendingIntent);
        if (shadow.isServiceIntent()) {
            // Service intents go to the service already built, not to a new one.
            return service.withIntent(shadow.getSavedIntent()).startCommand(0, 2).get();
        } else if (shadow.isActivityIntent()) {
            return launch(shadow.getSavedIntent());
        }
        // Anything that is neither a service nor an activity intent is taken as the alarm's
        // broadcast.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadow.getSavedIntent());
        return null;
    }

    void stop() {
        server.stop();
    }

    // A copy of the station file with one change
    static String station(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(STATION)), StandardCharsets.UTF_8);
        Path copy = Files.createTempFile("station", ".json");
        // Every occurrence is replaced. If `from` is absent, the copy is unchanged.
        Files.write(copy, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return copy.toString();
    }

    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 100 ms of looper time also covers the media player's 100 ms prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    // Gives every stream that the media player opens this duration, prepared after 100 ms
    static void streamFor(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds: about 5 s of real time for background threads and 50 s of looper time
        // for posted work before failing.
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out waiting for " + what);
    }
}
