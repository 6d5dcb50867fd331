package com.calteto.m60e034f36;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//This class opens the alarm dialog when the alarm goes off
public class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent(context, AlertDialogActivity.class);
                // set the activity to start a new task
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
        }

}
