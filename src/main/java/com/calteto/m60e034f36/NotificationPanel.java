/*
 * Builds and updates the ongoing now-playing notification from a custom remote layout with play
 * and pause buttons, a loading spinner, title, artist and artwork. Each state method changes which
 * views are visible and returns a freshly built Notification for the caller to post.
 * updateNotification also starts a background artwork download, which reposts the notification
 * under id 64 when it succeeds. Dismissing the notification sends a broadcast that the inner
 * receiver turns into clearing the panel reference and stopping playback through ConfigSingleton,
 * provided a player exists.
 */
package com.calteto.m60e034f36;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationPanel {

    private RemoteViews remoteView;
    public final static String NOTIFY_PAUSE = "com.calteto.m60e034f36.pause";
    public final static String NOTIFY_PLAY = "com.calteto.m60e034f36.play";
    private NotificationCompat.Builder nBuilder;
    private NotificationManager nManager;
    private Service service;
    private Context parent;

    /**
     * Registers the dismissal receiver on the service's base context and sets a delete intent that
     * broadcasts the same action, so swiping the notification away reaches MyReceiver.
     */
    public NotificationPanel(Service service)
    {
        this.service = service;
        parent = service.getBaseContext();

        // Marked ongoing and not auto-cancelled, so tapping the notification does not remove it.
        nBuilder = new NotificationCompat.Builder(parent)
                .setContentTitle("Now Playing")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setAutoCancel(false)
                .setOngoing(true);

        remoteView = new RemoteViews(parent.getPackageName(), R.layout.notification_view);
        setListeners(remoteView);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        parent.registerReceiver(new MyReceiver(), new IntentFilter("com.calteto.m60e034f36.cancelNotif"));
        nBuilder.setDeleteIntent(PendingIntent.getBroadcast(parent, 0, new Intent("com.calteto.m60e034f36.cancelNotif"), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public class MyReceiver extends BroadcastReceiver {
        public MyReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Acts only while a player exists; a dismissal while stopped leaves the panel
            // reference in place.
            if(ConfigSingleton.getInstance().getMediaPlayer() != null) {
                ConfigSingleton.getInstance().cancelNotificationPanel();
                ConfigSingleton.getInstance().stopMedia();
            }
        }
    }

    public Notification build()
    {
        return nBuilder.build();
    }

    /**
     * Shows the btn2 control, which is wired to INTENT_PLAY, and hides btn3; the spinner keeps
     * whatever visibility it had.
     */
    public Notification startIcon() {
        remoteView.setViewVisibility(R.id.btn2, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    /**
     * Shows the btn3 control, which is wired to INTENT_PAUSE, and hides both btn2 and the spinner.
     */
    public Notification stopIcon() {
        remoteView.setViewVisibility(R.id.btn3, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        remoteView.setViewVisibility(R.id.notification_spinner, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    public void showArtwork() {
        remoteView.setViewVisibility(R.id.notifArtwork, View.VISIBLE);
    }

    /**
     * Loading state: the spinner is visible and both buttons are hidden.
     */
    public Notification spinnerIcon() {
        remoteView.setViewVisibility(R.id.notification_spinner, View.VISIBLE);
        remoteView.setViewVisibility(R.id.btn3, View.GONE);
        remoteView.setViewVisibility(R.id.btn2, View.GONE);
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    /**
     * Sets the text and a placeholder avatar straight away and returns that notification;
     * ImageLoadTask swaps in the downloaded artwork later.
     */
    public Notification updateNotification(String title, String artist, String url) {

        remoteView.setTextViewText(R.id.notificationTitle, title);
        remoteView.setTextViewText(R.id.notificationArtist, artist);
        remoteView.setImageViewResource(R.id.notifArtwork, R.drawable.avatar);
        new ImageLoadTask(url).execute();
        nBuilder.setContent(remoteView);
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        return nBuilder.build();
    }

    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;

        public ImageLoadTask(String url) {
            this.url = url;
        }

        /**
         * Runs on a worker thread; any failure, including a malformed URL or undecodable data,
         * returns null so the placeholder stays.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();

                return myBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if(bitmap != null) {
                remoteView.setImageViewBitmap(R.id.notifArtwork, bitmap);
                nBuilder.setContent(remoteView);
                nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under id 64 replaces an existing notification with that id rather than
                // adding a second one.
                nManager.notify(64, nBuilder.build());
            }
        }
    }

    /**
     * The play control sends a broadcast, while the pause control starts the service with its
     * intent; both use request code 0 and no flags.
     */
    public void setListeners(RemoteViews view)
    {
        Intent play = new Intent(PlayerService.INTENT_PLAY);
        view.setOnClickPendingIntent(R.id.btn2, PendingIntent.getBroadcast(service, 0, play, 0));

        Intent pause = new Intent(PlayerService.INTENT_PAUSE);
        view.setOnClickPendingIntent(R.id.btn3, PendingIntent.getService(service, 0, pause, 0));
    }
}
