/*
 * Drives playback through the FAB, the notification's actions, phone and connectivity broadcasts,
 * audio focus changes and a failing stream, with a Host opened before each test. Playing is judged
 * by the config singleton's flag together with an enabled FAB, and each wait polls while advancing
 * the main looper. The notification is read from the shadow NotificationManager under id 1337. Its
 * three actions are, in order, the alarm screen, play or pause, and song history.
 */
package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private MainActivity activity;
    private FloatingActionButton fab;
    private ConfigSingleton config;

    @Before
    public void openApp() throws Exception {
        host = new Host(Host.STATION);
        activity = host.open();
        fab = activity.findViewById(R.id.fab);
        config = ConfigSingleton.getInstance();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when the service posted nothing or has cleared it, which the quit and task-removed
        // checks rely on.
        return shadowOf(manager).getNotification(1337);
    }

    private String info() {
        return notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString();
    }

    private int fabIcon() {
        // The drawable's resource id tells the play and pause icons apart.
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    private void waitUntilPlaying() throws Exception {
        // The FAB is disabled while buffering, so both together mean playback has settled.
        Host.waitFor("playing", () -> config.getIsMusicPlaying() && fab.isEnabled());
    }

    private void sendBroadcast(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to registered receivers before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The FAB buffers with a spinner, then plays with a pause icon, then stops with a play icon
    @Test
    public void fabPlaysAndStops() throws Exception {
        fab.performClick();
        // Right after the click the spinner shows and the FAB cannot be pressed again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_button_spinner).getVisibility());
        assertFalse(fab.isEnabled());
        waitUntilPlaying();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.play_button_spinner).getVisibility());
        assertEquals(R.drawable.ic_pause_white_24dp, fabIcon());
        assertEquals("Now Playing", info());
        assertEquals("Pause", notification().actions[1].title.toString());

        fab.performClick();
        Host.waitFor("stopped", () -> fabIcon() == R.drawable.ic_play_arrow_white_24dp);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Stopped", info());
        assertEquals("Play", notification().actions[1].title.toString());
    }

    // The notification's Play and Pause, Quit, and its Alarm and Song History screens
    @Test
    public void notificationActionsPlayPauseQuitAndOpenScreens() throws Exception {
        // Host.fire delivers the action's pending intent as the system would.
        host.fire(notification().actions[1].actionIntent);
        assertFalse(fab.isEnabled());
        waitUntilPlaying();
        host.fire(notification().actions[1].actionIntent);
        Host.waitFor("paused", () -> !config.getIsMusicPlaying() && "Play".equals(notification().actions[1].title.toString()));

        // For activity intents fire returns the launched MainActivity, which opens on the
        // requested screen.
        final MainActivity alarm = (MainActivity) host.fire(notification().actions[0].actionIntent);
        Host.waitFor("the alarm screen", () -> alarm.getSupportFragmentManager().findFragmentByTag("Current_fragment") instanceof AlarmFragment);
        MainActivity history = (MainActivity) host.fire(notification().actions[2].actionIntent);
        // Tab 1 is the song history tab.
        assertEquals(1, ((TabHost) history.findViewById(R.id.tabHost)).getCurrentTab());

        fab.performClick();
        waitUntilPlaying();
        // Quit is sent straight to the service's start command.
        Intent quit = new Intent(activity, PlayerService.class).setAction(PlayerService.INTENT_QUIT);
        host.service.withIntent(quit).startCommand(0, 3);
        assertFalse(config.getMediaPlayerPlaying());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // The status updater ends with it, and the notification stays gone
        final Thread updater = ReflectionHelpers.getField(host.service.get(), "thread");
        // The notification is checked only once the updater has ended.
        Host.waitFor("the updater's end", () -> !updater.isAlive());
        assertNull(notification());
        host.service.destroy();
    }

    // A call stops the music; the phone idle again reconnects it; a second call stops it again
    @Test
    public void phoneCallStopsAndIdleReconnects() throws Exception {
        fab.performClick();
        waitUntilPlaying();
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same intent is reused; each putExtra replaces the state.
        sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(config.getIsMusicPlaying());
        sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        waitUntilPlaying();
        // A second call stopping the music shows the receiver still reacts after reconnecting.
        sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(config.getIsMusicPlaying());
    }

    // The network lost stops the music; back again reconnects it
    @Test
    public void networkLostStopsAndBackReconnects() throws Exception {
        fab.performClick();
        waitUntilPlaying();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // NetworkStateReceiver stops playback only while playing and remembers to reconnect; the
        // later broadcast with no-connectivity false reconnects once and clears that.
        sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(config.getIsMusicPlaying());
        sendBroadcast(change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        waitUntilPlaying();
    }

    // The stream cut buffers, then ReconnectThread tries five times and stops
    @Test
    public void audioCutRetriesFiveTimesThenStops() throws Exception {
        // A one-second stream ends soon after playing, which the app treats as a cut.
        Host.streamFor(1000);
        fab.performClick();
        waitUntilPlaying();
        final AtomicInteger tries = new AtomicInteger();
        // From now on every stream opens with no media info, so each reconnect attempt fails and
        // is counted.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            tries.incrementAndGet();
            return null;
        });
        Host.waitFor("the cut", () -> !fab.isEnabled());
        Host.waitFor("giving up", () -> fab.isEnabled());
        // Exactly five attempts are made, then the FAB shows play again.
        assertEquals(5, tries.get());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, fabIcon());
        assertFalse(config.getIsMusicPlaying());
        // Waits until no ReconnectThread is alive, so none outlives the test.
        Host.waitFor("the reconnecting's end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread));
    }

    // Audio focus denied plays nothing until asked again; lost stops, regained plays; the task
    // removed stops and clears the notification
    @Test
    public void audioFocusAndTaskRemoved() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is refused, so the click plays nothing.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        fab.performClick();
        assertFalse(config.getMediaPlayerPlaying());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Play from the notification asks for focus again, and this time it is granted.
        host.fire(notification().actions[1].actionIntent);
        waitUntilPlaying();
        // The listener the app registered with its last focus request, called directly as the
        // system would.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(config.getMediaPlayerPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntilPlaying();

        // Removing the task stops playback and cancels the notification at once, with no looper
        // idling.
        host.service.get().onTaskRemoved(new Intent());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertNull(notification());
    }
}
