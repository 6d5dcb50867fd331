/*
 * Runs radio playback as a started service that owns one ongoing media-style notification and a
 * media session, and turns start, play, pause and quit intents into calls on the shared
 * ConfigSingleton. onCreate registers the connectivity and phone-state receivers, builds the
 * pending intents and a single reusable notification builder. INTENT_START then moves the service
 * to the foreground, starts a polling thread and attaches listeners to ConfigSingleton. Those
 * listeners swap the middle action between Play and Pause, update the session's playback state and
 * send local broadcasts to the UI. Every five seconds the polling thread pushes title, artist and
 * artwork into the same notification.
 */
package com.calteto.m60e034f36;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * This one id is used by startForeground and by every notify call, so each update replaces the
     * single notification instead of posting another.
     */
    private static final int NOTIFICATION_ID = 1337;
    public static final String ACTION_MAIN = "com.calteto.m60e034f36.player.action.main";
    /**
     * onStartCommand handles the start, play, pause and quit actions. The alarm and history
     * actions go on intents aimed at MainActivity instead.
     */
    public static final String INTENT_START = "com.calteto.m60e034f36.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m60e034f36.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m60e034f36.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m60e034f36.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m60e034f36.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m60e034f36.player.intent.history";
    /**
     * These are sent only through LocalBroadcastManager. UPDATE follows each metadata poll, and
     * the AUDIO_* ones follow playback state changes.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.m60e034f36.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m60e034f36.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m60e034f36.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m60e034f36.player.broadcast.audio.buffering";

    private NotificationManager mNM;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Every notification state mutates this one builder in place and rebuilds it. That is why a
     * title and icon set by updateNowPlaying survive a Play/Pause swap, and why the last
     * get...Notification call decides which actions are shown.
     */
    private NotificationCompat.Builder builder;
    private ConfigSingleton configSingleton;

    /**
     * getBitmapFromURL looks up each URL here before downloading, so the five-second poll does not
     * fetch the same artwork or logo on every tick.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * This field stays null until INTENT_START runs startUpdaterThread, which is why both quit
     * paths check it before interrupting.
     */
    private Thread thread = null;

    /**
     * These are created once in onCreate and attached by every notification variant, so the Alarm
     * and Song History buttons stay the same across states.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    private MediaSessionCompat mSession;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is swiped away. It stops audio, removes the notification, ends
        // polling, releases the receivers, resets the singleton and ends the process.
        configSingleton.stopMedia();
        mNM.cancel(NOTIFICATION_ID);
        if (thread != null) {
            thread.interrupt();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so both calls share one try.
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ending the process means nothing after this line runs and all in-memory state, including
        // the cache, is gone.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Both receivers stay registered for the service's whole life and are released in
        // onDestroy or onTaskRemoved.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        configSingleton = ConfigSingleton.getInstance();

        Intent main_intent = new Intent(this, MainActivity.class);
        main_intent.setAction(ACTION_MAIN);
        main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task, because NEW_TASK is
        // combined with CLEAR_TASK.
        PendingIntent main_pending = PendingIntent.getActivity(this, 0, main_intent, 0);

        Intent quit_intent = new Intent(this, PlayerService.class);
        quit_intent.setAction(INTENT_QUIT);
        // Quit goes back to this service through onStartCommand rather than to an activity.
        PendingIntent quit_pending = PendingIntent.getService(this, 0, quit_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarm_main_intent = new Intent(this, MainActivity.class);
        alarm_main_intent.setAction(INTENT_ALARM);
        alarm_main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm, history and main pending intents all use request code 0, but their actions
        // differ. Intent.filterEquals therefore treats them as separate pending intents rather
        // than one overwriting another.
        alarmIntent = PendingIntent.getActivity(this, 0, alarm_main_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent history_main_intent = new Intent(this, MainActivity.class);
        history_main_intent.setAction(INTENT_HISTORY);
        history_main_intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, history_main_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder below. IMPORTANCE_LOW keeps
            // updates from making sound, which matters because the notification is reposted every
            // five seconds.
            NotificationChannel channel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNM.createNotificationChannel(channel);
        }

        // The session token is passed to MediaStyle, so system media controls and the lock screen
        // are tied to this session's playback state.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The builder starts empty with "Stopped" as its info. The compact view indexes 0, 1 and 2
        // point at the three actions, so every get...Notification method must add at least three
        // actions.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(main_pending)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setCancelButtonIntent(quit_pending)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(quit_pending)
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(mSession.getSessionToken())
                ).setContentInfo("Stopped").setShowWhen(false);

        super.onCreate();
    }

    /**
     * Puts the builder into the stopped state: Alarm, Play and Song History, with "Stopped" as the
     * info. The actions are cleared first so the list holds exactly three; otherwise each state
     * change would append three more.
     */
    private NotificationCompat.Builder getPlayNotification() {
        Intent play_intent = new Intent(this, PlayerService.class);
        play_intent.setAction(INTENT_PLAY);
        PendingIntent play_pending = PendingIntent.getService(this, 0, play_intent, 0);
        // Clear actions list before you add new action.
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", play_pending)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Stopped");
    }

    /**
     * The buttons match the stopped state, so Play stays visible while the stream connects. Only
     * the info line changes, to a bold "Buffering..." built by Html.fromHtml.
     */
    private NotificationCompat.Builder getBufferingNotification() {
        Intent play_intent = new Intent(this, PlayerService.class);
        play_intent.setAction(INTENT_PLAY);
        PendingIntent play_pending = PendingIntent.getService(this, 0, play_intent, 0);
        // Clear actions list before you add new action.
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", play_pending)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * The playing state puts a Pause action routed to INTENT_PAUSE in the middle slot and shows
     * "Now Playing".
     */
    private NotificationCompat.Builder getPauseNotification() {
        Intent pause_intent = new Intent(this, PlayerService.class);
        pause_intent.setAction(INTENT_PAUSE);
        PendingIntent pause_pending = PendingIntent.getService(this, 0, pause_intent, 0);

        // Clear actions list before you add new action ("Play" <=> "Pause").
        builder.mActions.clear();
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pause_pending)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent).setContentInfo("Now Playing");
    }

    /**
     * Only title, text and large icon change here. The actions already on the shared builder are
     * kept, so a metadata refresh never flips Play/Pause.
     */
    private  NotificationCompat.Builder getUpdatedNotification(String text, String subText, Bitmap bitmap) {
        return builder.setContentTitle(text).setContentText(subText).setLargeIcon(bitmap);
    }

    private void updateNowPlaying(String text, String subText, Bitmap bitmap) {
        // This is called from the polling thread, not the main thread, and reposts under the same
        // id.
        mNM.notify(NOTIFICATION_ID, getUpdatedNotification(text, subText, bitmap).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After a START_STICKY restart the system delivers a null intent, and this check ignores
        // it. Until a later INTENT_START arrives there is no foreground state, no polling and no
        // listeners.
        if (intent != null && intent.getAction() != null)
        {
            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // The service goes foreground with the stopped notification first. Then polling
                // starts and the listeners are bound, and later notification changes come only
                // from those listeners.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                // The UI hears "buffering" and the session shows STATE_BUFFERING before media
                // starts. The onPlay listener later swaps in the Pause notification.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0L, 0).build()));
                configSingleton.startMedia();
                mNM.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            if (intent.getAction().equals(INTENT_PAUSE))
                configSingleton.stopMedia();

            if (intent.getAction().equals(INTENT_QUIT))
            {
                configSingleton.stopMedia();
                if (thread != null) {
                    thread.interrupt();
                }
                // Passing true removes the notification. The polling thread only sees the
                // interrupt at its next tick.
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    private void bindAudioEvents()
    {
        // One state builder is shared by all four listeners; each call sets position 0 and speed 0
        // along with the new state.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                mNM.notify(NOTIFICATION_ID, getPlayNotification().build());
                // Passing false ends foreground status but leaves the Play notification posted.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0L, 0).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                mNM.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0L, 0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error returns the notification to the Play state but sends no
                // broadcast and sets no session state.
                mNM.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));
                // When audio cuts out, the UI is told it is buffering and a ReconnectThread
                // retries the stream on its own looper.
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    private void startUpdaterThread()
    {
        // The thread runs its own Looper so a Handler can reschedule one Runnable every 5000 ms.
        // The first poll comes five seconds after start.
        thread = new Thread() {
            public void run() {
                Looper.prepare();

                final Handler h = new Handler();

                h.postDelayed(new Runnable() {
                    public void run() {
                        // The interrupt flag is read only when a tick runs. Quitting the looper
                        // lets Looper.loop return, which ends the thread.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            // This network call runs on this thread. The metadata only refreshes
                            // while ConfigSingleton reports playback.
                            JSONObject response = APIManager.getDataFromServer("NowPlaying");
                            if (response != null) {
                                try {
                                    JSONObject json = response.getJSONObject("current_track");
                                    String artist = "";
                                    String song = "";
                                    // "Artist - Song" splits to artist "Artist" and song "Song".
                                    // "A - B - C" gives artist "A" and song "B". A title of
                                    // exactly " - " splits to an empty array, so both stay empty.
                                    if (json.getString("title").contains(" - ") == false) {
                                        song = json.getString("title");
                                    } else {
                                        String[] songInfo = json.getString("title").split(" - ");
                                        if (!(songInfo.length == 0)) {
                                            if (songInfo.length == 1)
                                                song = songInfo[0];
                                            else {
                                                song = songInfo[1];
                                                artist = songInfo[0];
                                            }
                                        }
                                    }

                                    // The track's large artwork is used only when the stream is
                                    // live and the artwork setting is neither null nor "none";
                                    // otherwise the station logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))
                                        updateNowPlaying(song, artist, getBitmapFromURL(json.getString("artwork_url_large")));
                                    else {
                                        updateNowPlaying(song, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // When not playing, each tick blanks title and text and shows the
                            // logo, which the cache normally serves without a download.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // Each tick reposts itself only while the thread is not interrupted.
                        // Otherwise it quits the looper so run returns.
                        if (!thread.isInterrupted())
                            h.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                }, 5000);

                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Returns the cached bitmap for the URL, or downloads and decodes it and stores it under that
     * URL. An IOException prints a trace and returns null. Callers use it only from the polling
     * thread, since it blocks on the network.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            Bitmap bm = cache.get(strURL);
            if(cache.get(strURL) != null) return bm;
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            cache.put(strURL, myBitmap);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
