/*
 * Stops playback when a call rings or is picked up while something is playing, and reconnects once
 * the phone is idle again. reconnect records that this receiver did the stopping. It lives on the
 * instance, so it only carries over to the idle broadcast when the same receiver object handles
 * both.
 */
package com.calteto.m60e034f36;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    ConfigSingleton config;
    boolean reconnect = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // A ringing or off-hook state stops playback only if something is playing, so an idle
        // broadcast after a call that began with nothing playing changes nothing.
        if ((state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) && (ConfigSingleton.getInstance().isPlaying)) {
            reconnect = ConfigSingleton.getInstance().isPlaying;
            ConfigSingleton.getInstance().stopMedia();
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && reconnect) {
            ConfigSingleton.getInstance().reconnectMedia();
            reconnect = false;
        }
    }
}
