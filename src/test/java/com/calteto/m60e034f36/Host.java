package com.calteto.m60e034f36;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

// Plays the host's part for the tests and the start: the station server, the launcher, the services that
// the app asks for, the media player's stream, and time passing on the main looper
class Host {

    static final String STATION = "stubs/server/station.json";

    // A fresh app pointed at the stand-in server's station (started by launch), its stream known to the media player
    static StationServer station(String stationFile) throws Exception {
        ConfigSingleton.resetInstance();
        StationServer server = new StationServer(stationFile);
        System.setProperty("radio.config.url", server.getConfigURL());
        streamFor(3600000);
        return server;
    }

    // Gives every stream the media player opens this duration, prepared after 100 ms
    static void streamFor(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 100));
    }

    // Launches MainActivity; the server, if any, answers after the first frame, as a network would
    static MainActivity launch(String action, StationServer server) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (server != null) {
            server.start();
        }
        return activity;
    }

    // Starts the service intent that the app sent last, as the system would
    static ServiceController<PlayerService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        fail("timed out waiting for " + what);
    }
}
