package com.calteto.m60e034f36;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

// Stops the music when the connection is gone and reconnects it when the connection is back
public class NetworkStateReceiver extends BroadcastReceiver {
    boolean reconnect = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (noConnection && ConfigSingleton.getInstance().isPlaying) {
            reconnect = true;
            ConfigSingleton.getInstance().stopMedia();
        } else if (!noConnection && reconnect) {
            ConfigSingleton.getInstance().reconnectMedia();
            reconnect = false;
        }
    }
}
