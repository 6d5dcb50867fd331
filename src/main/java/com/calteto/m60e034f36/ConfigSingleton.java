/*
 * Holds station configuration fetched from the server and owns the one audio stream player shared
 * across the app. getInstance creates a single shared object on first use. setConfig must run
 * first: it stores the context and audio-focus listener, then on a background thread fills in the
 * stream URL, colours, images and social links, and signals success or failure through the
 * registered listeners. startMedia requests audio focus, builds a player for baseStreamURL plus
 * the chosen output name, and starts it once preparation completes. stopMedia, forceStop, the
 * sleep timer and focus loss all tear the player down; isPlaying marks a start in progress or
 * playing, while isMusicPlaying turns true only after audio has actually started.
 */
package com.calteto.m60e034f36;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSingleton {

    /**
     * Shared instance created on the first getInstance call and dropped by resetInstance.
     */
    private static ConfigSingleton mInstance = null;

    /**
     * Callbacks set by the UI; the config-saved, connection-error and play callbacks are called
     * without a null check, so they must be registered before setConfig or startMedia runs.
     */
    private OnConfigSavedListener onConfigSavedListener;
    private OnAudioCutListener onAudioCutListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnStopMediaListener onStopMediaListener = null;
    private OnPlayMediaListener onPlayMediaListener;

    /**
     * Station settings copied from the server response in getConfig; each stays null until that
     * background parse assigns it.
     */
    private String baseStreamURL, storeID, streamFormat, stationID, stationTitle, contactEmail, logoImage, backgroundImage
            , facebookURL, facebookUsername, twitterURL, twitterUsername, youtubeURL, youtubeUsername, websiteURL
            , instagramURL, instagramUsername, soundcloudURL, soundcloudUsername
            , shareTemplate, statusURL, historyURL;

    private String backgroundColor, shadeColor, accentColor, textColor;

    private boolean isActive, autoplay, live;

    /**
     * Current stream player; null after any teardown and replaced with a fresh instance on each
     * start or reconnect.
     */
    AudioPlayer mMediaPlayer;

    /**
     * True only between onPreparedHandler starting playback and the next teardown.
     */
    private boolean isMusicPlaying;

    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer as of its last one-second tick; cancelling or finishing
     * the timer does not reset it.
     */
    private long countDownRemains;

    private String artwork;

    /**
     * Starts as a placeholder song with all five fields empty, so getCurrentSong has a non-null
     * value before any setCurrentSong call.
     */
    private Song currentSong = new Song("", "", "", "", "");
    /**
     * Set true as soon as a start is requested, before the player is prepared, so repeated
     * startMedia calls are ignored while one is already under way.
     */
    public boolean isPlaying;

    /**
     * Context supplied by setConfig or setParentContext; used to build the player and to reach the
     * audio service.
     */
    private Context parent = null;
    /**
     * Created in getConfig; the same object is passed to requestAudioFocus and abandonAudioFocus,
     * so the system matches each release to the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private NotificationPanel nPanel;

    public interface OnConfigSavedListener {
        void onConfigSaved();
    }

    /**
     * Reuses the player's completion callback type so it can be handed straight to
     * setOnCompletionListener, which calls it when the stream ends.
     */
    public interface OnAudioCutListener extends OnCompletionListener {}

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public void setOnConfigSavedListener(OnConfigSavedListener listener) {
        onConfigSavedListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void setParentContext(Context context) {
        parent = context;
    }

    /**
     * Starts a sleep timer that ticks every second, recording the remaining milliseconds, and
     * stops playback when it runs out; a duration of 1800000 stops the stream after 30 minutes.
     */
    public void setCountDownTimer(long duration, final Context ctx) {

        countDownTimer = new CountDownTimer(duration, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before stopping, so getCountDownTimer reports no active timer once it
                // has fired.
                countDownTimer = null;
                stopMedia();
            }

        }.start();
    }

    /**
     * Stops the pending sleep timer and forgets it; a timer must have been set, because
     * countDownTimer is dereferenced directly.
     */
    public void cancelCountDownTimer() {
        countDownTimer.cancel();
        countDownTimer = null;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    /**
     * Asks the player itself rather than the flags, and returns false when no player exists.
     */
    public boolean getMediaPlayerPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public NotificationPanel getnPanel() {
        return nPanel;
    }

    public void cancelNotificationPanel() {
        nPanel = null;
    }

    public String getStationID() {
        return stationID;
    }

    public String getStationTitle() {
        return stationTitle;
    }

    public String getWebsiteURL() {
        return websiteURL;
    }

    public String getBaseStreamURL() {
        return baseStreamURL;
    }

    public String getStoreID() {
        return storeID;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getShadeColor() {
        return shadeColor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getFacebookURL() {
        return facebookURL;
    }

    public String getFacebookUsername() {
        return facebookUsername;
    }

    public String getTwitterURL() {
        return twitterURL;
    }

    public String getTwitterUsername() {
        return twitterUsername;
    }

    public String getSoundcloudURL() {
        return soundcloudURL;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }

    public String getInstagramURL() {
        return instagramURL;
    }

    public String getInstagramUsername() {
        return instagramUsername;
    }

    public String getShareTemplate() {
        return shareTemplate;
    }

    public String getStatusURL() {
        return statusURL;
    }

    public String getHistoryURL() {
        return historyURL;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public boolean getLive() {
        return live;
    }

    public AudioPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object until
     * resetInstance runs.
     */
    public static ConfigSingleton getInstance(){

        if(mInstance == null){
            mInstance = new ConfigSingleton();
        }

        return mInstance;
    }

    /**
     * The next getInstance then builds a fresh object with empty configuration; the old object's
     * player is not stopped here.
     */
    public static void resetInstance(){
        mInstance = null;
    }

    /**
     * Builds a new player whose source is baseStreamURL, a slash and streamFormat (so ending in
     * /low or /listen), and begins asynchronous preparation. Callers attach the prepared listener
     * afterwards.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new AudioPlayer(parent);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A failure to set the source or to prepare is only logged; the player object remains and
        // the listeners below are still attached.
        try {
            mMediaPlayer.setDataSource(Uri.parse(baseStreamURL+"/"+ streamFormat));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnCompletionListener(onAudioCutListener);
        // On a playback error both teardown paths run; stopMedia already releases the player and
        // nulls it, so forceStop then finds no player and does nothing.
        mMediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                stopMedia();
                forceStop();
                return false;
            }
        });
    }

    /**
     * Releases the player, notifies the stop listener and gives up audio focus. isPlaying is
     * cleared even when no player exists, but the other steps happen only if a player is present.
     */
    public void stopMedia() {
        isPlaying = false;

        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (onStopMediaListener != null)
                onStopMediaListener.onStop();
            isMusicPlaying = false;
            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * Same teardown as stopMedia, except that isPlaying is cleared only when a player exists.
     */
    public void forceStop() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (onStopMediaListener != null)
                onStopMediaListener.onStop();
            isMusicPlaying = false;
            isPlaying = false;
            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * Does nothing while isPlaying is set. Otherwise it requests music focus and builds the player
     * only when focus is granted; a refusal resets isPlaying so a later call can retry.
     */
    public void startMedia() {

        if (!isPlaying) {
            isPlaying = true;

            AudioManager am = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            int focus = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if(focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                initMediaPlayer();
                mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared() {
                        onPreparedHandler();
                    }
                });
            } else {
                isPlaying = false;
            }
        }
    }

    /**
     * Runs once the stream is prepared: it starts audio, tells the play listener, and only then
     * marks isMusicPlaying.
     */
    private void onPreparedHandler() {
        mMediaPlayer.start();
        onPlayMediaListener.onPlay();
        isMusicPlaying = true;
    }

    /**
     * Replaces any existing player with a fresh one without touching audio focus or the stop
     * listener. Because it sets isPlaying unconditionally, it restarts the stream even where
     * startMedia would ignore the call.
     */
    public void reconnectMedia() {
        isPlaying = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.stopPlayback();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isMusicPlaying = false;
        }

        initMediaPlayer();

        mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                onPreparedHandler();
            }
        });

        Log.d("DEBUG", "RECONNECTING");
    }

    /**
     * Starts the asynchronous configuration fetch and returns before the data is loaded, so
     * readers should wait for onConfigSaved.
     */
    public void setConfig(Context context) {
        getConfig(context);
    }

    private void getConfig(final Context context) {

        // Network access and parsing run on a new thread, so the saved and error callbacks are
        // called off the main thread.
        Thread t = new Thread() {

            @Override
            public void run() {

        // Stored first so that the focus listener and later player creation have a context.
        parent = context;

        // Any other focus change, such as a duckable loss, is ignored. Regaining focus calls
        // startMedia, which rebuilds the player.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Lost focus for a short time, but we have to stop playback
                        stopMedia();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                        startMedia();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Lost focus for an unbounded amount of time: stop playback and release media player
                        stopMedia();
                }
            }
        };

        // A null response means the request failed and is reported as a connection error.
        final JSONObject response = APIManager.getDataFromServer("Config");
        if(response != null)
        {
            try {
                // Default output name, kept when no output called low is listed.
                streamFormat = "listen";

                // Any missing key makes getString or getBoolean throw a JSONException. That aborts
                // the rest of the parse and reports a connection error, even though earlier fields
                // were already assigned.
                stationID = response.getString("stationID");
                isActive = response.getBoolean("active");
                autoplay = response.getBoolean("autoplay");
                live = response.getBoolean("live");
                stationTitle = response.getString("title");
                websiteURL = response.getString("websiteURL");
                contactEmail = response.getString("email");
                baseStreamURL = response.getString("baseStreamURL");
                storeID = response.getString("storeID");

                JSONArray outputs = response.getJSONArray("outputs");

                // Only an output named low changes the format, and its name becomes the path
                // segment: outputs [high, low] give a stream path ending in /low, while [high]
                // keeps /listen.
                for(int i = 0; i < outputs.length(); i++) {
                    JSONObject outputsObj = outputs.getJSONObject(i);

                    if (outputsObj.getString("name").equals("low")) {
                        streamFormat = outputsObj.getString("name");
                    }
                }

                JSONObject theme = response.getJSONObject("theme");
                backgroundColor = theme.getString("backgroundColor");
                shadeColor = theme.getString("shadeColor");
                accentColor = theme.getString("accentColor");
                textColor = theme.getString("textColor");
                artwork = theme.getString("artwork");

                JSONObject images = response.getJSONObject("images");
                logoImage = images.getString("logo");
                backgroundImage = images.getString("background");

                JSONArray social = response.getJSONArray("social");

                // Entries of an unknown type are skipped; if a type appears twice, the later entry
                // overwrites the earlier one.
                for (int i = 0; i < social.length(); i++) {
                    JSONObject socialObj = social.getJSONObject(i);

                    switch (socialObj.getString("type")) {
                        case "facebook":
                            facebookURL = socialObj.getString("url");
                            facebookUsername = socialObj.getString("username");
                            break;
                        case "twitter":
                            twitterURL = socialObj.getString("url");
                            twitterUsername = socialObj.getString("username");
                            break;
                        case "youtube":
                            youtubeURL = socialObj.getString("url");
                            youtubeUsername = socialObj.getString("username");
                            break;
                        case "instagram":
                            instagramURL = socialObj.getString("url");
                            instagramUsername = socialObj.getString("username");
                            break;
                        case "soundcloud":
                            soundcloudURL = socialObj.getString("url");
                            soundcloudUsername = socialObj.getString("username");
                            break;
                    }
                }

                shareTemplate = response.getString("shareTemplate");
                statusURL = response.getString("status_api_url");
                historyURL = response.getString("history_api_url");

                // Reached only after every field above has parsed.
                onConfigSavedListener.onConfigSaved();
            } catch (JSONException e) {
                e.printStackTrace();
                onConnectionErrorListener.onError();
            }
        }
        else
        {
            onConnectionErrorListener.onError();
        }

            }
        };
        t.start();
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public void setCurrentSong(Song newSong) {
        currentSong = newSong;
    }
}
