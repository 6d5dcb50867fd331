/*
 * Shows the now-playing page: an album cover framed by two rings, a logo image and an optional
 * sleep-timer countdown. onCreateView inflates the layout, resumes the countdown display from the
 * time ConfigSingleton reports as remaining, sizes and tints the rings, loads the cover and logo,
 * then lifts the logo by logo_margin. The ring tint comes from the config accent color, and while
 * that is still null a 100 ms timer polls for it on the main thread. onPause clears isOnFocus, so
 * the next onResume detaches and reattaches the fragment, which rebuilds its view through
 * onCreateView.
 */
package com.calteto.m60e034f36;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NowPlayingContentFragment extends Fragment {
    /**
     * Set true when the cover is shown and false when it is hidden or the configuration changes.
     */
    boolean logoOnTop = false;
    /**
     * False only between onPause and the following onResume; it decides whether onResume or
     * onConfigurationChanged rebuilds the view.
     */
    boolean isOnFocus;
    ImageView logoImage;
    RoundedImageView albumCover;
    View outerRound, innerRound;
    Timer timer;
    /**
     * Pixel value of R.dimen.logo_margin, filled in by setCover and subtracted from the logo's top
     * margin in onCreateView.
     */
    int logoMargin;
    TextView sleepTimer;
    CountDownTimer countDownTimer;
    View rootView;
    ConfigSingleton config;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(R.layout.now_playing, container, false);

        isOnFocus = true;
        albumCover = (RoundedImageView) rootView.findViewById(R.id.albumCover);
        logoImage = (ImageView) rootView.findViewById(R.id.logoImage);
        innerRound = rootView.findViewById(R.id.albumCoverRoundInner);
        outerRound = rootView.findViewById(R.id.albumCoverRoundOuter);
        sleepTimer = (TextView) rootView.findViewById(R.id.nowPlayingSleepTimer);

        config = ConfigSingleton.getInstance();

        // A non-null timer in the config means a sleep timer is already running, so a local
        // countdown starts from its remaining milliseconds and drives only this label.
        if (config.getCountDownTimer() != null){
            sleepTimer.setVisibility(View.VISIBLE);
            startTimer(config.getCountDownRemains());
        }else{
            sleepTimer.setVisibility(View.INVISIBLE);
        }

        // setCover must run before the logo margin adjustment below, because it is what fills
        // logoMargin.
        setCover();
        // An empty URL makes reloadCover fall back to the current song's big image URL.
        reloadCover("");
        reloadLogo();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logoImage.getLayoutParams();
        // The layout params belong to the freshly inflated view, so the shift does not build up
        // over repeated detach/attach rebuilds.
        lp.topMargin = lp.topMargin - logoMargin;
        logoImage.setLayoutParams(lp);

        return rootView;
    }

    /**
     * Ticks once per second until time runs out, then onFinish hides the label.
     */
    private void startTimer(long time){
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // The hours are whole hours, and the minutes and seconds are the remainders once
                // the larger units are taken away: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes
                // and 3725 - 3720 = 5 seconds, shown as "01:02:05".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the field keeps onDestroyView from cancelling a timer that has already
                // finished.
                countDownTimer = null;
                sleepTimer.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    // Polls until the accent color is known, then applies it to the cover rings
    public void callUpdateUITask() {
        // The Handler is tied to the calling thread, the main thread when this is reached from
        // onCreateView, so the work posted from the Timer's background thread touches the views on
        // the UI thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // update UI if required
                handler.post(new Runnable() {
                    public void run() {
                        // Any exception, such as getContext() returning null once the fragment is
                        // detached, is ignored, and the next tick simply tries again.
                        try {
                            // While the color is still null this tick does nothing and polling
                            // continues.
                            if (config.getAccentColor() == null) {

                            } else {
                                DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                                ((GradientDrawable) outerRound.getBackground()).setStroke((int)(1 * displayMetrics.density), Color.parseColor(config.getAccentColor()));
                                ((GradientDrawable) innerRound.getBackground()).setStroke((int)(2 * displayMetrics.density), Color.parseColor(config.getAccentColor()));
                                // Polling stops after the first successful tint.
                                timer.cancel();

                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run is immediate, then every 100 ms until cancelled here or in onDestroyView.
        timer.schedule(task, 0, 100);
    }

    private void setCover(){
        logoMargin = (int) getResources().getDimension(R.dimen.logo_margin);

        if (config.getAccentColor() == null) {
            callUpdateUITask();
        }else {
            ((GradientDrawable) outerRound.getBackground()).setStroke((int)(1 * getResources().getDisplayMetrics().density), Color.parseColor(config.getAccentColor()));
            ((GradientDrawable) innerRound.getBackground()).setStroke((int)(2 * getResources().getDisplayMetrics().density), Color.parseColor(config.getAccentColor()));
        }

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        // Screen size is converted to dp, so the ring sizes below depend on the smaller side in dp
        // and not on pixel density.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth  = displayMetrics.widthPixels / displayMetrics.density;

        // Only portrait phones are resized here, while landscape and tablet screens keep the sizes
        // from the layout.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !getResources().getBoolean(R.bool.isTablet)){
            float outer = 1.8f;
            float inner = 1.94f;
            float cover = 2.18f;
            // The sizes are the smaller side divided by each factor. A 360 dp side keeps the
            // defaults and gives an outer ring of 200 dp, an inner ring of about 185.6 dp and a
            // cover of about 165.1 dp. A 300 dp side uses the smaller factors and gives about
            // 201.3, 188.7 and 166.7 dp.
            if (Math.min(dpHeight, dpWidth) > 150 && Math.min(dpHeight, dpWidth) < 320){
                outer = 1.49f;
                inner = 1.59f;
                cover = 1.8f;
            }

            float outerSize = Math.min(dpHeight, dpWidth) / outer;
            float innerSize = Math.min(dpHeight, dpWidth) / inner;
            float coverSize = Math.min(dpHeight, dpWidth) / cover;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) outerRound.getLayoutParams();
            // Adding 0.5 before truncating rounds to the nearest pixel, for example 200 dp at
            // density 2.0 gives 400.5, which becomes 400 px.
            lp.width =  (int) (outerSize * displayMetrics.density + 0.5f);
            lp.height =  (int) (outerSize * displayMetrics.density + 0.5f);

            lp = (ViewGroup.MarginLayoutParams) innerRound.getLayoutParams();
            lp.width =  (int) (innerSize * displayMetrics.density + 0.5f);
            lp.height =  (int) (innerSize * displayMetrics.density + 0.5f);

            lp = (ViewGroup.MarginLayoutParams) albumCover.getLayoutParams();
            lp.width =  (int) (coverSize * displayMetrics.density + 0.5f);
            lp.height =  (int) (coverSize * displayMetrics.density + 0.5f);

            // lp now belongs to the cover, whose top margin is one 11.1th of the outer ring's
            // pixel size, for example 400.5 / 11.1 giving 36 px.
            lp.topMargin = (int) ((outerSize * displayMetrics.density + 0.5f) / 11.1f);

        }
    }

    /**
     * URL must not be null, because its length() call would throw.
     */
    public void reloadCover(String URL){
        ImageLoader imgLoader = new ImageLoader();

        if (URL.length() == 0) {
            imgLoader.DisplayImage(config.getCurrentSong().bigImageUrl, albumCover, R.drawable.avatar);
        }else{
            imgLoader.DisplayImage(URL, albumCover, R.drawable.avatar);
        }

        // An artwork setting of "none" hides the cover and rings, and any other value, null
        // included, shows them.
        if (config.getArtwork()!=null && config.getArtwork().equals("none"))
            hideCoverNoAnimation();
        else
            showCoverNoAnimation();
    }

    /**
     * The animated flag is not read, so the cover always appears at once.
     */
    public void showCover(boolean animated){
        showCoverNoAnimation();
    }

    private void showCoverNoAnimation(){
        outerRound.setVisibility(View.VISIBLE);
        innerRound.setVisibility(View.VISIBLE);
        albumCover.setVisibility(View.VISIBLE);
        logoOnTop = true;
    }

    public void hideCoverNoAnimation(){
        outerRound.setVisibility(View.INVISIBLE);
        innerRound.setVisibility(View.INVISIBLE);
        albumCover.setVisibility(View.INVISIBLE);
        logoOnTop = false;
    }

    public void reloadLogo(){
        ImageLoader imgLoader = new ImageLoader();
        // A transparent placeholder is shown until the logo image loads.
        imgLoader.DisplayImage(config.getLogoImage(), logoImage, android.R.color.transparent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logoOnTop = false;
        // A focused fragment is rebuilt by detaching and reattaching it, so onCreateView
        // recomputes the ring sizes for the new orientation.
        if (isOnFocus){
            if (!isDetached())
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            isOnFocus = true;
        }
    }

    @Override
    public void onDestroyView() {
        // Both timers are cancelled so that neither the color poll nor the countdown keeps
        // updating views that are being destroyed.
        if (timer != null)
            timer.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isOnFocus = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A return from onPause rebuilds the view, which picks up the current sleep timer, colors,
        // cover and logo.
        if (!isOnFocus){
            if (!isDetached())
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            isOnFocus = true;
        }
    }
}
