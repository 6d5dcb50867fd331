// Stand-in for ExoMedia 4's AudioPlayer: only ExoMedia 5 (androidx and media3, another API) is served,
// so this keeps the members that ConfigSingleton calls and hands them on to android.media.MediaPlayer.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class AudioPlayer {

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Hands on a new plain Exception made from MediaPlayer's codes. ExoMedia 4 instead
                // passes the exception raised by its player.
                return listener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
            }
        });
    }

    public void start() {
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    // Stops in any state, as ExoMedia does: MediaPlayer.reset() is allowed where stop() is not
    public void stopPlayback() {
        mediaPlayer.reset();
    }

    public void release() {
        mediaPlayer.release();
    }
}
