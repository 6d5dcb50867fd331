/*
 * Lets the user set a sleep timer of up to 23 h 59 min with two pickers, hands the duration to
 * ConfigSingleton and shows a countdown in the pickers' place. ConfigSingleton owns the real
 * timer; this fragment's CountDownTimer only drives the display. The button label doubles as the
 * mode: hidePickers sets "Stop" and showPickers sets "Start".
 */
package com.calteto.m60e034f36;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View view;
    ConfigSingleton config;
    CountDownTimer countDownTimer;

    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.sleep, container,false);

        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);

        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = view.findViewById(R.id.sleepTimerView);
        timerBtn = view.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // If a timer is already running when the view is rebuilt, the display resumes from
        // ConfigSingleton's remaining time instead of showing the pickers.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else showPickers();

        timerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The mode comes from the label set by hidePickers or showPickers. "Stop" cancels
                // both the stored timer and the on-screen countdown.
                if("Stop".equals(timerBtn.getText().toString()))
                {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                }
                else {
                    hidePickers();
                    showMsg();
                    // Both timers get the same duration. For 1 h 30 min that is 3,600,000 +
                    // 1,800,000 = 5,400,000 ms.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
           }
        });

        return view;
    }

    private void startTimer(long milliseconds)
    {
        // The countdown ticks every 1000 ms and reformats the remaining time each tick.
        countDownTimer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units. For 5,400,000 ms: hours 1, minutes 90 −
                // 60 = 30, seconds 5400 − 5400 = 0, giving "01:30:00".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                // When the countdown finishes, the field is cleared and the pickers return with a
                // "Start" label.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers()
    {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers()
    {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    public void showMsg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling here stops onTick from writing to a destroyed view. The timer held by
        // ConfigSingleton keeps running.
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
