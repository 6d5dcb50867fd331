/*
 * Robolectric tests that drive the alarm and sleep-timer screens through a Host opened before each
 * test and stopped after it. They act as the user does, picking times, flipping the switch and
 * checking boxes. They then check the saved preferences, the alarm held by the shadow
 * AlarmManager, the alert activity's dialog, the stream volume, vibration and music state. The
 * alert activity is built from the intent the app started when the alarm fired. Idling the main
 * looper advances time, so the timer texts follow from the seconds idled.
 */
package com.calteto.m60e034f36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Host host;
    private MainActivity activity;
    private AlarmManager alarmManager;
    private SharedPreferences preferences;

    @Before
    public void openApp() throws Exception {
        host = new Host(Host.STATION);
        activity = host.open();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The app's saved settings file, read straight back to check what each control stored.
        preferences = activity.getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the newest dialog is showing with this title, looked up through the alert's own
     * title view.
     */
    private static AlertDialog latestAlert(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    // The alarm that is set (the system has one AlarmManager, Robolectric one a context): the hour and minute it goes off at
    private static ShadowAlarmManager.ScheduledAlarm scheduledAt(Context context, int hour, int minute) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // The trigger must lie within the coming day: 18:05 picked at 19:00 passes only as the
        // next day's 18:05, 23 h 5 min ahead.
        long fromNow = alarm.triggerAtTime - at.getTimeInMillis();
        assertTrue(fromNow > 0 && fromNow <= 24 * 3600 * 1000);
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        return alarm;
    }

    // The picked time shows and is saved, the switch sets the exact alarm and cancels it, the boxes are saved
    @Test
    public void alarmClockSchedulesSavesAndCancels() throws Exception {
        View alarm = host.select(R.id.nav_alarm).getView();
        alarm.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:05 in 24-hour form; the screen shows it as 6:05 with PM apart, and the saved string
        // holds no AM/PM.
        picker.updateTime(18, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("6:05", text(alarm, R.id.alarmTime));
        assertEquals("PM", text(alarm, R.id.AmPmTextView));
        assertEquals("6:05", preferences.getString("alarmTime", null));

        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(true);
        // Setting the switch alone saves and schedules; the returned dialog is only checked.
        latestAlert("Alarm Set");
        scheduledAt(activity, 18, 5);
        assertTrue(preferences.getBoolean("isAlarmSet", false));

        ((CheckBox) alarm.findViewById(R.id.snoozeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.volumeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.vibrateCheckBox)).setChecked(true);
        ((SeekBar) alarm.findViewById(R.id.volumeBar)).setProgress(80);
        // Each box and the bar save on change, with no confirm step.
        assertTrue(preferences.getBoolean("isSnoozeChecked", false));
        assertTrue(preferences.getBoolean("isVolumeChecked", false));
        assertTrue(preferences.getBoolean("isVibrateChecked", false));
        assertEquals(80, preferences.getInt("volumeLevel", 0));

        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(false);
        // Unchecking cancels, so no alarm remains in the shadow's list.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(preferences.getBoolean("isAlarmSet", true));
    }

    // The alarm goes off with the saved volume, vibration and music; Snooze sets it again, Stop turns it off
    @Test
    public void alarmGoesOffSnoozesAndStops() throws Exception {
        View alarm = host.select(R.id.nav_alarm).getView();
        ((CheckBox) alarm.findViewById(R.id.snoozeCheckBox)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.vibrateCheckBox)).setChecked(true);
        ((SeekBar) alarm.findViewById(R.id.volumeBar)).setProgress(60);
        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A known volume of 3 before the alarm, so that its return after Snooze and after Stop can
        // be checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // Host.fire does what the system does with the alarm's pending intent; the app then asks
        // for the alert activity, built here from that request.
        host.fire(shadowOf(alarmManager).getNextScheduledAlarm().operation);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, started).setup().get();
        // The volume is 60 % of the stream's maximum by integer arithmetic: with a maximum of 15
        // that is 15 * 60 / 100 = 9.
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isVibrating());
        // Playback starts asynchronously, so the flag is polled while the looper advances.
        Host.waitFor("the music", () -> ConfigSingleton.getInstance().getIsMusicPlaying());
        // The positive button is Snooze.
        latestAlert("Alarm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Snooze re-arms the alarm ten minutes ahead, checked to the hour and minute through the
        // application context's AlarmManager.
        Calendar inTenMinutes = Calendar.getInstance();
        inTenMinutes.add(Calendar.MINUTE, 10);
        ShadowAlarmManager.ScheduledAlarm snoozed = scheduledAt(activity.getApplicationContext(),
                inTenMinutes.get(Calendar.HOUR_OF_DAY), inTenMinutes.get(Calendar.MINUTE));
        // Snooze closes the alert screen and puts the volume back to what it was before.
        assertTrue(alert.isFinishing());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Firing the snoozed alarm repeats the first round; this time Stop is pressed.
        host.fire(snoozed.operation);
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(AlertDialogActivity.class, started).setup();
        Host.waitFor("the music", () -> ConfigSingleton.getInstance().getIsMusicPlaying());
        latestAlert("Alarm").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop ends vibration, restores the volume, clears the saved flag and unchecks the switch
        // on the alarm screen still held from before.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(preferences.getBoolean("isAlarmSet", true));
        assertFalse(((Switch) alarm.findViewById(R.id.alarmSwitch)).isChecked());
        // The music stops asynchronously, so its end is polled last.
        Host.waitFor("the music stopped", () -> !ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    // Without snooze or vibration chosen, the alarm neither vibrates nor offers Snooze; its screen left
    // before, Stop while the stream still buffers turns it off and stops the music for good
    @Test
    public void alarmWithoutSnoozeOffersOnlyStop() throws Exception {
        // Only the switch is set; snooze and vibration stay unchecked.
        View alarm = host.select(R.id.nav_alarm).getView();
        ((Switch) alarm.findViewById(R.id.alarmSwitch)).setChecked(true);
        // Leaving the alarm screen before the alarm goes off is part of what is tested.
        host.select(R.id.nav_playing);
        host.fire(shadowOf(alarmManager).getNextScheduledAlarm().operation);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(AlertDialogActivity.class, started).setup();
        AlertDialog dialog = latestAlert("Alarm");
        // Snooze is hidden rather than removed; Stop stays visible.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Stop is pressed at once, before the 100 ms preparation that Host gives every stream has
        // passed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A second of looper time lets any pending preparation complete, so a player that started
        // anyway would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(preferences.getBoolean("isAlarmSet", true));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    // The sleep timer counts down on its screen and on now playing, and stops the music; Stop cancels it
    @Test
    public void sleepTimerStopsTheMusicAndStopCancels() throws Exception {
        // The sleep timer needs music to stop, so play starts first.
        activity.findViewById(R.id.fab).performClick();
        Host.waitFor("the music", () -> ConfigSingleton.getInstance().getIsMusicPlaying());
        View sleep = host.select(R.id.nav_timer).getView();
        ((NumberPicker) sleep.findViewById(R.id.minutePicker)).setValue(1);
        sleep.findViewById(R.id.sleepTimerBtn).performClick();
        latestAlert("Sleep Timer Set");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00:58", text(sleep, R.id.sleepTimerView));

        host.select(R.id.nav_playing);
        // Once the screen is left its text stops updating, so it still matches after two more
        // seconds.
        String shownWhenLeft = text(sleep, R.id.sleepTimerView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shownWhenLeft, text(sleep, R.id.sleepTimerView));
        TextView left = activity.findViewById(R.id.nowPlayingSleepTimer);
        assertEquals(View.VISIBLE, left.getVisibility());
        // Now playing shows the same countdown, in the fifties after about four seconds.
        assertTrue(left.getText().toString().startsWith("00:00:5"));
        // 2 + 2 + 57 = 61 seconds idled, past the one-minute timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(57));
        Host.waitFor("the music stopped", () -> !ConfigSingleton.getInstance().getIsMusicPlaying());

        sleep = host.select(R.id.nav_timer).getView();
        Button button = sleep.findViewById(R.id.sleepTimerBtn);
        ((NumberPicker) sleep.findViewById(R.id.hourPicker)).setValue(2);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        // Stop drops the shared timer and shows the pickers again.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.minutePicker).getVisibility());
        assertEquals("Start", button.getText().toString());
    }
}
