/*
 * Shows the alarm settings screen, keeps each control in step with the "SettingsPreferences"
 * store, and schedules or cancels one wake-up broadcast to AlarmReceiver through AlarmManager. The
 * chosen time is kept only as 12-hour "h:mm" text plus an AM/PM label, and startAlarm parses that
 * text back into the next matching moment. The snooze, vibrate, volume and alarm-on values written
 * here are the ones AlertDialogActivity reads when the alarm fires. A receiver for the
 * "com.calteto.m60e034f36.alarm" action, which AlertDialogActivity sends on Stop, switches the
 * alarm off here; it is registered in onCreateView and unregistered in onDestroyView.
 */
package com.calteto.m60e034f36;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class AlarmFragment extends Fragment {

    View v;
    private Calendar calendar;
    TextView AmPmTextView;
    TextView alarmTime;
    CheckBox snoozeCheckBox;
    CheckBox volumeCheckBox;
    CheckBox vibrateCheckBox;
    Switch alarmSwitch;
    SeekBar volumeLevel;
    MyReceiver receiver;
    ConfigSingleton config;

    //This method initializes the UI for this part of Android app
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // v must be set first, because initUI and setUIColors look up every view through it.
        v = inflater.inflate(R.layout.alarm, container, false);
        initUI();
        // config must be assigned before setUIColors and the switch listener, both of which read
        // colors from it.
        config = ConfigSingleton.getInstance();
        setUIColors();
        // Listeners are attached only after initUI has restored the saved states, so that
        // restoring them does not fire a listener, rewrite preferences or schedule the alarm
        // again.
        setAlarmListener();
        setSnoozeListener();
        setVolumeListener();
        setVibrateListener();
        setAlarmSwitch();
        setVolumeLevelListener();
        receiver = new MyReceiver();
        // A new receiver is created and registered on each view creation; onDestroyView
        // unregisters that same instance.
        getContext().registerReceiver(receiver, new IntentFilter("com.calteto.m60e034f36.alarm"));
        return v;
    }

    //This method sets the UI colors for this part of the Android app
    private void setUIColors() {
        // Color.parseColor throws IllegalArgumentException if a configured color string cannot be
        // parsed.
        v.findViewById(R.id.alarm_background).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        volumeLevel.getProgressDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        volumeLevel.getThumb().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        alarmSwitch.getTrackDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        alarmTime.setTextColor(Color.parseColor(config.getTextColor()));
        AmPmTextView.setTextColor(Color.parseColor(config.getTextColor()));
    }

    //This method initializes all of the UI elements needed for this part of the Android app
    private void initUI() {
        alarmTime = (TextView) v.findViewById(R.id.alarmTime);
        AmPmTextView = (TextView) v.findViewById(R.id.AmPmTextView);
        snoozeCheckBox = (CheckBox) v.findViewById(R.id.snoozeCheckBox);
        volumeCheckBox = (CheckBox) v.findViewById(R.id.volumeCheckBox);
        vibrateCheckBox = (CheckBox) v.findViewById(R.id.vibrateCheckBox);
        alarmSwitch = (Switch) v.findViewById(R.id.alarmSwitch);
        volumeLevel = (SeekBar) v.findViewById(R.id.volumeBar);
        // With no saved values, the screen shows 7:30 AM with every box unchecked and the alarm
        // off.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE);
        alarmTime.setText(sharedPreferences.getString("alarmTime", "7:30"));
        AmPmTextView.setText(sharedPreferences.getString("amPm", "AM"));
        snoozeCheckBox.setChecked(sharedPreferences.getBoolean("isSnoozeChecked", false));
        volumeCheckBox.setChecked(sharedPreferences.getBoolean("isVolumeChecked", false));
        vibrateCheckBox.setChecked(sharedPreferences.getBoolean("isVibrateChecked", false));
        alarmSwitch.setChecked(sharedPreferences.getBoolean("isAlarmSet", false));
        // A stored level of 0 counts as unset and is replaced by 50, so a level the user moved to
        // 0 also comes back as 50 the next time the screen opens.
        if (sharedPreferences.getInt("volumeLevel", 0) == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("volumeLevel", 50);
            editor.apply();
        }
        // apply updates the in-memory preferences at once, so this read already sees the 50
        // written just above.
        volumeLevel.setProgress(sharedPreferences.getInt("volumeLevel", 0));
    }

    //This class turns the alarm switch off when the alarm has been stopped
    public class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // setChecked(false) fires the switch listener only if the switch was on; that listener
            // then cancels the alarm and stores isAlarmSet as false.
            alarmSwitch.setChecked(false);
        }
    }

    //This method sets the listeners for the alarm time
    private void setAlarmListener() {
        alarmTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current time only preselects the picker; the final false argument asks for a
                // 12-hour picker.
                calendar = Calendar.getInstance();
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String min = convertMinute(minute);
                        // Hours 12 to 23 are shown as PM, for example 15:05 becomes "3:05" PM and
                        // 12:30 stays "12:30" PM. Hours 0 to 11 are shown unchanged as AM, so 0:15
                        // appears as "0:15" AM, which startAlarm parses back to hour 0.
                        if (hourOfDay >= 12 && hourOfDay <= 23 ) {
                            alarmTime.setText(convertHour(hourOfDay) + ":" + min);
                            AmPmTextView.setText("PM");
                        }
                        else {
                            alarmTime.setText(hourOfDay + ":" + min);
                            AmPmTextView.setText("AM");
                        }
                        // The new time is saved at once, so reopening the screen shows it even if
                        // the alarm is off.
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                        editor.putString("alarmTime", alarmTime.getText().toString());
                        editor.putString("amPm", AmPmTextView.getText().toString());
                        editor.apply();

                        // Rescheduling reuses the same request code and intent, so AlarmManager
                        // replaces the pending alarm rather than adding a second one.
                        if (alarmSwitch.isChecked()) {
                            startAlarm();
                            showMsg();
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        });
    }

    //This method sets the listeners for the snooze feature
    private void setSnoozeListener() {
        snoozeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                // The stored flag decides whether AlertDialogActivity offers a Snooze button.
                if (b) {
                    editor.putBoolean("isSnoozeChecked", true);
                } else {
                    editor.putBoolean("isSnoozeChecked", false);
                }
                editor.apply();
            }
        });
    }

    //This method sets the listeners for the alarm volume change
    private void setVolumeListener() {
        volumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                // This flag is stored only; the shown alarm code never reads it.
                if (b) {
                    editor.putBoolean("isVolumeChecked", true);
                } else {
                    editor.putBoolean("isVolumeChecked", false);
                }
                editor.apply();
            }
        });
    }

    //This method sets the listener for the alarm vibration
    private void setVibrateListener() {
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                // AlertDialogActivity reads this flag to decide whether to vibrate in a repeating
                // pattern.
                if (b) {
                    editor.putBoolean("isVibrateChecked", true);
                } else {
                    editor.putBoolean("isVibrateChecked", false);
                }
                editor.apply();
            }
        });
    }

    //This method sets the alarm switch listener and for the alarm
    private void setAlarmSwitch() {
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                // Turning the switch on colors the thumb with the accent color, schedules the
                // alarm from the time currently shown and confirms it with a dialog.
                if (b) {
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
                    startAlarm();
                    showMsg();
                    editor.putBoolean("isAlarmSet", true);
                } else {
                    // Turning it off resets the thumb to white and cancels any pending alarm,
                    // including a snooze set by AlertDialogActivity, since both use request code 1
                    // with AlarmReceiver.
                    alarmSwitch.getThumbDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    cancelAlarm();
                    editor.putBoolean("isAlarmSet", false);
                }
                editor.apply();
            }
        });
    }

    //This method sets the listeners for changing the alarm sound level
    private void setVolumeLevelListener() {
        volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharedPreferences.Editor editor = getContext().getSharedPreferences("SettingsPreferences", Context.MODE_PRIVATE).edit();
                // The level is saved on every change; AlertDialogActivity scales the music
                // stream's maximum by this value divided by 100.
                editor.putInt("volumeLevel", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    //This method handles starting an alarm
    private void startAlarm() {
        // The text is always produced as "h:mm" by this class or the default, so both parts parse
        // as integers.
        String[] fullString = alarmTime.getText().toString().split(":");
        int hour = Integer.parseInt(fullString[0]);
        int minute = Integer.parseInt(fullString[1]);
        // PM adds 12 except at 12, so "3:05" PM gives 15:05 and "12:30" PM stays 12:30.
        if (AmPmTextView.getText().toString().equals("PM") && hour != 12)
            hour += 12;
        final Calendar now = Calendar.getInstance();

        // Selected time
        Calendar selected = (Calendar) now.clone();
        selected.set(Calendar.HOUR_OF_DAY, hour);
        selected.set(Calendar.MINUTE, minute);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        // A time equal to or earlier than now moves to the next day; at 8:00, a 7:30 alarm is set
        // for 7:30 tomorrow.
        if(selected.compareTo(now) <= 0) {
            // Today Set time passed, count to tomorrow
            selected.add(Calendar.DATE, 1);
        }
        setAlarm(selected);
    }

    //This method handles canceling an alarm
    private void cancelAlarm() {
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        // Request code 1 and an intent for AlarmReceiver must match setAlarm exactly, or cancel
        // would not find the pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(getContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    //This method handles turning on the alarm
    private void setAlarm(Calendar targetCal){
        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getContext(), 1, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set may be delivered late in a batch, so setExact keeps the alarm at the
        // chosen minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), sender);
        }
    }

    //This method converts the minute into a string
    private String convertMinute(int minute) {
        // Single-digit minutes get a leading zero, so 5 becomes "05" and the time reads "7:05".
        if (minute >= 0 && minute <= 9)
            return "0" + Integer.toString(minute);
        return Integer.toString(minute);
    }

    //This method shows a pop-up message menu once the alarm time has been set
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Alarm Set");
        builder.setMessage("Your alarm clock has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing here
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in onCreateView, so it cannot touch this fragment's
        // views after they are gone.
        getContext().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    //This method converts a 24-hour afternoon hour into its 12-hour value
    private int convertHour(int hourOfDay) {
        // Called only with hours 12 to 23: 13 gives 1, 23 gives 11, and 12 stays 12.
        if (hourOfDay != 12) {
            hourOfDay = hourOfDay - 12;
            return hourOfDay;
        } else {
            return 12;
        }
    }

}
