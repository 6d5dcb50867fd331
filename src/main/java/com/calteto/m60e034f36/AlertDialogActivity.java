package com.calteto.m60e034f36;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;

public class AlertDialogActivity extends Activity {

    protected Vibrator vibrate;
    long[] pattern = {0,200,500};
    AudioManager audioManager;
    int prevVolume;
    ConfigSingleton config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //This sets up the configuration
        config = ConfigSingleton.getInstance();

        //This gets the shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);

        //This vibrates the phone whenever the alarm goes off
        vibrate=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (sharedPreferences.getBoolean("isVibrateChecked", false))
            vibrate.vibrate(pattern,0);

        //This changes the volume of the music that is set with the alarm whenever it is set off
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int newVolume = maxVolume * sharedPreferences.getInt("volumeLevel", 0) / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        //This plays the music if it isn't already playing whenever the alarm has gone off
        if (!config.getIsMusicPlaying())
            config.startMedia();

        //This builds an alert dialog pop-up for the user
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Alarm");
        builder.setCancelable(false);

        //Creates the "Snooze" button if the user chose it in the settings
        if (sharedPreferences.getBoolean("isSnoozeChecked", false)) {
            builder.setPositiveButton("Snooze", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    vibrate.cancel();
                    snoozeAlarm();
                    config.stopMedia();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                    finish();
                }
            });
        }
        //This creates the "Stop" button
        builder.setNegativeButton("Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate.cancel();
                config.stopMedia();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                Intent intent = new Intent();
                intent.setAction("com.calteto.m60e034f36.alarm");
                sendBroadcast(intent);
                SharedPreferences.Editor editor = getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                editor.putBoolean("isAlarmSet", false);
                editor.apply();
                finish();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    //This method snoozes the alarm for ten minutes
    private void snoozeAlarm() {
        // Set the alarm here.
        Calendar temp = Calendar.getInstance();
        temp.add(Calendar.MINUTE, 10);
        setAlarm(temp);
    }

    //This method schedules the alarm broadcast for the given time
    private void setAlarm(Calendar targetCal){
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), sender);
        }
    }
}
