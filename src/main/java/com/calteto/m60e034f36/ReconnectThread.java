/*
 * Retries the stream on its own Looper thread after audio cuts out. Every five seconds it calls
 * reconnectMedia, for five attempts at most, and quits early once the player reports playing. At
 * the sixth tick without playback it stops and force-stops media, then quits.
 */
package com.calteto.m60e034f36;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton _config) {
        config = _config;
    }

    public void run() {
        Looper.prepare();

        // A one-element array lets the anonymous Runnable change the counter across ticks.
        final int[] timesTried = {0};

        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            public void run() {
                if(config.getMediaPlayerPlaying())
                {
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4)
                {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0] += 1;
                    config.reconnectMedia();

                    h.postDelayed(this, 5000);
                }
            }
        }, 5000);



        Looper.loop();
    }
}
