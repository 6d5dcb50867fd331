/*
 * Hosts the radio player's main screen: it loads the station configuration, styles the UI from it,
 * and reflects playback state sent by PlayerService. The first load runs in one of two ways. If no
 * stream URL is known yet, a blocking progress dialog is shown until the configuration is saved;
 * that step starts the service. Otherwise the UI is refreshed after a one-second delay. Local
 * broadcasts from the service drive the play button and the now-playing refresh. Track metadata is
 * fetched on a background thread and applied on the UI thread. The ConfigSingleton instance is the
 * shared state that every method reads.
 */
package com.calteto.m60e034f36;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Process-wide configuration and playback state; every styling, playback and metadata decision
     * below reads from it.
     */
    ConfigSingleton config;
    /**
     * Set true on create and resume, false on pause.
     */
    boolean isOnFocus;
    /**
     * Created only when the configuration still has to be loaded; otherwise it stays null, which
     * is why onImageLoaded checks it before dismissing.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts with empty strings instead of null so the equals checks in getNowPlaying and the text
     * in share work before any track has been fetched.
     */
    Song currentSong = new Song("","","","","");
    BroadcastReceiver receiver;
    FloatingActionButton fab;
    ProgressBar spinner;
    View nowPlayingLayout;
    /**
     * Only cancelled in stopBtn; the delayed refresh in onCreate uses its own local Timer.
     */
    Timer timer;
    Toolbar toolbar;
    ImageLoader imageLoader;
    /**
     * Index 0 always holds the NowPlayingFragment that the playBtn, updateUI and setCurrentSong
     * casts rely on; onNavigationItemSelected swaps in a new instance at the same index.
     */
    ArrayList<Fragment> menuFragments;
    NowPlayingFragment nowPlayingFragment;
    /**
     * Starts false, so the alarm and sleep titles in onNavigationItemSelected are only set if
     * something else turns it on.
     */
    boolean isBtnOnTop = false;
    NavigationView navigationView;


    @Override
    protected void onResume() {
        super.onResume();
        isOnFocus = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        isOnFocus = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUG", "MainActivity Created");

        // Whether to lock orientation comes from a resource bool, so different resource
        // configurations can choose differently.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        isOnFocus = true;
        setContentView(R.layout.activity_main);
        nowPlayingLayout = findViewById(R.id.now_playing_layout);
        // Kept hidden until updateUI has applied the station's colors and made it visible.
        nowPlayingLayout.setVisibility(View.INVISIBLE);
        config = ConfigSingleton.getInstance();
        // Registered before any setConfig call, so a failed load during startup or a retry shows
        // the retry dialog.
        config.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                showErrorMsg();
            }
        });
        imageLoader = new ImageLoader();
        // Starts from an empty image cache, so logos and artwork are reloaded for this activity
        // instance.
        imageLoader.clearCache();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.bringToFront();
        spinner = (ProgressBar) findViewById(R.id.play_button_spinner);
        // Picks the initial icon from whether a media player exists; broadcasts later switch it
        // through playBtn and stopBtn.
        setFabIcon();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While playing, a tap only asks the config to stop; the icon changes when the
                // STOP broadcast arrives. Otherwise the button first switches to the spinner
                // state, and the PLAY broadcast later restores it.
                if (config.getIsMusicPlaying()) {
                    config.stopMedia();
                } else {
                    togglePlayPause();
                    config.startMedia();
                }
            }
        });


        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        menuFragments = new ArrayList<>();


        NowPlayingFragment fragment = new NowPlayingFragment();
        Bundle arg = new Bundle();
        // A launch with the history action opens the NowPlayingFragment on its song history tab;
        // any other action opens the now-playing tab.
        if (getIntent().getAction().equals(PlayerService.INTENT_HISTORY)) {
            arg.putString("loadTab", "SONG HISTORY");
        } else {
            arg.putString("loadTab", "NOW PLAYING");
        }

        fragment.setArguments(arg);
        fragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
            @Override
            public void onSwipe(boolean inUpperPage, long delay, boolean swipe) {
            }
        });
        menuFragments.add(fragment);
        final FragmentManager manager = getSupportFragmentManager();
        // Every fragment swap uses the tag "Current_fragment", which is how playBtn finds out
        // which fragment is showing.
        manager.beginTransaction()
                .replace(R.id.main_root, menuFragments.get(0), "Current_fragment")
                .commit();


        // These four actions are the service's state messages: play, stop and buffering set the
        // button state, and update triggers a metadata fetch.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(PlayerService.BROADCAST_AUDIO_PLAY)) {
                    playBtn();
                } else if(intent.getAction().equals(PlayerService.BROADCAST_AUDIO_STOP)) {
                    stopBtn();
                } else if (intent.getAction().equals(PlayerService.BROADCAST_AUDIO_BUFFERING)) {
                    togglePlayPause();
                } else if(intent.getAction().equals(PlayerService.BROADCAST_UPDATE)) {
                    getNowPlaying();
                }
            }
        };


        // Registered through the application context's LocalBroadcastManager; onDestroy must
        // unregister through the same instance, or the receiver would keep the destroyed activity
        // alive.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);

        // A null stream URL means the configuration has not been loaded yet.
        if (config.getBaseStreamURL() == null) {
            progressDialog = ProgressDialog.show(this, "Loading", "Wait while loading...");
            progressDialog.setCancelable(false);
            // A dim amount of 1.0 fully darkens the screen behind the dialog until loading ends.
            progressDialog.getWindow().setDimAmount(1.0f);

            // The listener is installed before setConfig starts the load, so it is in place when
            // saving finishes. Android O and later need startForegroundService to start a service
            // from here; older versions use plain startService.
            config.setOnConfigSavedListener(new ConfigSingleton.OnConfigSavedListener() {
                @Override
                public void onConfigSaved() {
                    Intent intent = new Intent(MainActivity.this, PlayerService.class);
                    intent.setAction(PlayerService.INTENT_START);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(getBaseContext(), intent);
                    } else {
                        startService(intent);
                    }
                    updateUI();
                }
            });
            config.setConfig(this.getBaseContext());
        } else {
            // With the configuration already present, the refresh waits one second on a Timer
            // thread. updateUI posts its work back to the UI thread. An alarm launch then replaces
            // the main content with AlarmFragment.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateUI();
                    if (getIntent().getAction().equals(PlayerService.INTENT_ALARM)) {
                        manager.beginTransaction().replace(R.id.main_root, new AlarmFragment(), "Current_fragment").commit();
                    }
                }
            }, 1000);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches views that are being torn
        // down.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Can be called from any thread; runOnUiThread runs the block at once on the UI thread or
     * posts it there otherwise. Retry simply calls setConfig again, so a later failure opens
     * another dialog.
     */
    private void showErrorMsg() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Connection Error");
                builder.setMessage("Please try again");

                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setConfig(getBaseContext());
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setFabIcon() {
        // Uses whether a media player exists, not the playing flag, so a paused player that still
        // exists shows the pause icon.
        if (config.getMediaPlayer() == null) {
            fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            fab.setImageResource(R.drawable.ic_pause_white_24dp);
        }
    }

    /**
     * Posted to the UI thread because it is called from the Timer thread and from the config-saved
     * callback. Every color comes from a config string through Color.parseColor, which throws
     * IllegalArgumentException for text it cannot parse. Besides colors, it sets the title, logo,
     * background image, artwork cover and social buttons.
     */
    private void updateUI() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden in both branches; only the button icon differs between
                // playing and stopped.
                if (config.getIsMusicPlaying()) {
                    spinner.setVisibility(View.INVISIBLE);
                    playBtn();
                } else {
                    spinner.setVisibility(View.INVISIBLE);
                    stopBtn();
                }
                nowPlayingLayout.setVisibility(View.VISIBLE);
                MainActivity.this.setTitle(config.getStationTitle());
                toolbar.setTitleTextColor(Color.parseColor(config.getTextColor()));

                TabHost tabHost = (TabHost) nowPlayingLayout.findViewById(R.id.tabHost);

                toolbar.getNavigationIcon().setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                ActionMenuItemView shareView = (ActionMenuItemView) findViewById(R.id.action_share);
                // The share action's icon is its first compound drawable; it is tinted like the
                // navigation icon so both match the toolbar text color.
                shareView.getCompoundDrawables()[0].setColorFilter(Color.parseColor(config.getTextColor()), PorterDuff.Mode.SRC_ATOP);

                tabHost.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));

                colorLeftMenu();

                TextView nowPlayingTitle = (TextView) findViewById(R.id.nowPlayingTitle);
                nowPlayingTitle.setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));

                TextView nowPlayingArtist = (TextView) findViewById(R.id.nowPlayingArtist);
                nowPlayingArtist.setTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));

                Toolbar header = (Toolbar) findViewById(R.id.toolbar);
                header.setTitleTextColor(Color.parseColor(config.getTextColor()));
                toolbar.setBackgroundColor(Color.parseColor(config.getShadeColor()));

                // A fresh loader with a cleared cache is used here so its loaded listener belongs
                // to this refresh. The listener ends the startup progress dialog and then either
                // fetches now-playing data or shows the inactive-station dialog.
                final ImageLoader imageLoader = new ImageLoader();
                imageLoader.clearCache();
                imageLoader.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The load callback is not assumed to be on the UI thread, so the
                        // follow-up is posted there; getNowPlaying does its own network work on
                        // another thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (config.getIsActive()) {
                                    getNowPlaying();
                                } else {
                                    showMsg();
                                }
                            }
                        });
                    }
                });

                findViewById(R.id.main_backgroundImage).setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
                imageLoader.DisplayImage(config.getBackgroundImage(), (ImageView) findViewById(R.id.main_backgroundImage), 0);
                imageLoader.DisplayImage(config.getLogoImage(), (ImageView) findViewById(R.id.logoImage), 0);

                NowPlayingFragment fragment = (NowPlayingFragment) menuFragments.get(0);
                // The artwork value "none" hides the large cover in the now-playing fragment; any
                // other value shows it.
                if (config.getArtwork().equals("none")) {
                    fragment.hideFragmentCover();
                } else {
                    fragment.showFragmentCover(false);
                }

                configSocialButtons();
            }
        });
    }

    /**
     * Shown when the config reports the station as not active, in place of fetching now-playing
     * data.
     */
    public void showMsg() {
        AppNotActive appNotActive = new AppNotActive();
        appNotActive.show(getSupportFragmentManager(), "NotActive");
    }

    /**
     * Styles the navigation drawer header with the station title, website link and logo. Unlike
     * the background images, the logo here passes R.drawable.avatar to DisplayImage where updateUI
     * passes 0.
     */
    private void colorLeftMenu() {
        TextView tv = (TextView) findViewById(R.id.radioTitle);
        tv.setText(config.getStationTitle());
        tv.setTextColor(ColorStateList.valueOf(Color.parseColor(config.getTextColor())));
        TextView rw = (TextView) findViewById(R.id.radioWeb);
        rw.setText(config.getWebsiteURL());
        rw.setLinkTextColor(ColorStateList.valueOf(Color.parseColor(config.getAccentColor())));
        findViewById(R.id.navigationHeader).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        imageLoader.DisplayImage(config.getLogoImage(), (ImageView) findViewById(R.id.avatarImageView), R.drawable.avatar);
        navigationView.setItemTextColor(ColorStateList.valueOf(ContextCompat.getColor(getBaseContext(), R.color.iconColor)));
    }

    /**
     * Each call below sets up one button, hiding it or giving it a click handler depending on
     * whether its URL is configured.
     */
    private void configSocialButtons() {
        addSocialButtonAction("facebook");
        addSocialButtonAction("twitter");
        addSocialButtonAction("youtube");
        addSocialButtonAction("instagram");
        addSocialButtonAction("soundcloud");
    }

    // Hides the button when no URL is configured; otherwise opens the native app if installed, else the web URL.
    private void addSocialButtonAction(String platform) {
        switch (platform) {
            case "facebook":
                ImageButton fb = (ImageButton) findViewById(R.id.facebookIcon);
                if (config.getFacebookURL() == null) {
                    fb.setVisibility(View.GONE);
                } else {
                    fb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            try {
                                // getPackageInfo throws NameNotFoundException when the app is not
                                // installed. Because the catch takes any Exception, that case, as
                                // well as a failing startActivity for the deep link, falls back to
                                // opening the web URL.
                                getBaseContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                // The app link is built from the configured username, while the
                                // fallback below uses the full URL.
                                Intent fcb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + config.getFacebookUsername()));
                                startActivity(fcb);
                            } catch (Exception e) {
                                Intent fcb2 = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getFacebookURL()));
                                startActivity(fcb2);
                            }
                        }
                    });
                }
                break;
            case "twitter":
                ImageButton tw = (ImageButton) findViewById(R.id.twitterIcon);
                if (config.getTwitterURL() == null) {
                    tw.setVisibility(View.GONE);
                } else {
                    tw.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
                                Intent twtr = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + config.getTwitterUsername()));
                                startActivity(twtr);

                            } catch (Exception e) {
                                Intent twtr2 = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getTwitterURL()));
                                startActivity(twtr2);
                            }
                        }
                    });
                }
                break;
            case "youtube":
                ImageButton yt = (ImageButton) findViewById(R.id.youtubeIcon);
                if (config.getYoutubeURL() == null) {
                    yt.setVisibility(View.GONE);
                } else {
                    yt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.google.android.youtube", 0);
                                Intent ytb = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL()));
                                // Here the configured URL itself is sent straight to an explicit
                                // component of the installed app; the fallback sends the same URL
                                // without a component.
                                ytb.setComponent(new ComponentName("com.google.android.youtube", "com.google.android.youtube.PlayerActivity"));
                                startActivity(ytb);
                            } catch (Exception e) {
                                Intent ytb2 = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getYoutubeURL()));
                                startActivity(ytb2);
                            }
                        }
                    });
                }
                break;
            case "instagram":
                ImageButton ins = (ImageButton) findViewById(R.id.instagramIcon);
                if (config.getInstagramURL() == null) {
                    ins.setVisibility(View.GONE);
                } else {
                    ins.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
                                // The installed-app case still opens an http link built from the
                                // username; only the fallback uses the configured URL.
                                Intent inst = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + config.getInstagramUsername()));
                                startActivity(inst);
                            } catch (Exception e) {
                                Intent inst2 = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getInstagramURL()));
                                startActivity(inst2);
                            }
                        }
                    });
                }
                break;
            case "soundcloud":
                ImageButton so = (ImageButton) findViewById(R.id.soundcloudIcon);
                if (config.getSoundcloudURL() == null) {
                    so.setVisibility(View.GONE);
                } else {
                    so.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View button) {
                            try {
                                getBaseContext().getPackageManager().getPackageInfo("com.soundcloud.android", 0);
                                Intent socld = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL()));
                                // As with the video button, an explicit component is set on the
                                // configured URL, and any failure drops to the plain view intent
                                // below.
                                socld.setComponent(new ComponentName("com.soundcloud.android", "com.soundcloud.android"));
                                startActivity(socld);
                            } catch (Exception e) {
                                Intent socld2 = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getSoundcloudURL()));
                                startActivity(socld2);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key-down moves the whole task to the background instead of finishing the
        // activity, and returning true consumes the event. Repeated key-downs from holding the key
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when the PLAY broadcast arrives or when updateUI finds music playing. The artwork is
     * shown only when artwork is not "none" and a notification panel exists. The cover is
     * refreshed only if the fragment tagged "Current_fragment" is a NowPlayingFragment. After that
     * the button always leaves the loading state and shows pause.
     */
    public void playBtn() {
        if (!config.getArtwork().equals("none") && config.getnPanel() != null) {
            findViewById(R.id.nowPlayingImage).setVisibility(View.VISIBLE);
            NowPlayingFragment fragment = (NowPlayingFragment) menuFragments.get(0);
            Fragment f = getSupportFragmentManager().findFragmentByTag("Current_fragment");
            if (f != null) {
                boolean isNowPlaying = f instanceof NowPlayingFragment;
                if (isNowPlaying) {
                    if (!config.getArtwork().equals("none")) {
                        fragment.showFragmentCover(false);
                    } else {
                        fragment.hideFragmentCover();
                    }
                }
            }
        }

        spinner.setVisibility(View.INVISIBLE);
        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_pause_white_24dp);
    }

    /**
     * Cancels the field timer if one was set, then puts the button back to the enabled play state
     * and hides the spinner.
     */
    private void stopBtn() {
        if (timer != null) {
            timer.cancel();
        }
        fab.setEnabled(true);
        fab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Despite its name, it does not switch playback. It shows the buffering state: spinner
     * visible, button disabled and its image cleared. playBtn or stopBtn later restores the
     * button.
     */
    public void togglePlayPause() {
        spinner.setVisibility(View.VISIBLE);
        spinner.bringToFront();
        fab.bringToFront();
        fab.setEnabled(false);
        fab.setImageResource(android.R.color.transparent);
    }

    /**
     * Must run on the UI thread; getNowPlaying always calls it through runOnUiThread. It pushes
     * currentSong into the track views, the fragment's large image and, when a notification panel
     * exists, the notification.
     */
    private void setCurrentSong() {
        TextView nowPlayingTitle = (TextView) findViewById(R.id.nowPlayingTitle);
        nowPlayingTitle.setText(currentSong.title);
        TextView nowPlayingArtist = (TextView) findViewById(R.id.nowPlayingArtist);
        nowPlayingArtist.setText(currentSong.artist);
        findViewById(R.id.trackView).setBackgroundColor(Color.parseColor(config.getShadeColor()));
        imageLoader.DisplayImage(currentSong.imageUrl, (ImageView) findViewById(R.id.nowPlayingImage), R.drawable.avatar);
        NowPlayingFragment fragment = (NowPlayingFragment) menuFragments.get(0);
        if (config.getArtwork().equals("none")) {
            fragment.hideFragmentCover();
        }
        fragment.reloadUI(currentSong.bigImageUrl);
        if (config.getnPanel() != null) {
            config.getnPanel().updateNotification(currentSong.title, currentSong.artist, currentSong.imageUrl);
        }
    }

    /**
     * The server call runs on a new thread so it stays off the UI thread. Each UPDATE broadcast or
     * finished image load starts another thread.
     */
    private void getNowPlaying() {
        Thread t = new Thread() {
            public void run() {
                Song song;
                // Reads the config's isPlaying field directly; when it is false, the station title
                // is shown as the track with no artist.
                if (config.isPlaying) {
                    Log.d("MAIN ACTIVITY", "GETTING NOW PLAYING");
                    JSONObject nowPlaying = APIManager.getDataFromServer("NowPlaying");
                    String title;
                    String artist;
                    String[] parts;
                    // A null response or a JSONException leaves currentSong and the UI unchanged.
                    if (nowPlaying != null) {
                        try {
                            JSONObject json = nowPlaying.getJSONObject("current_track");
                            // The track title comes as "Artist - Title"
                            if (!json.getString("title").contains(" - ")) {
                                title = json.getString("title");
                                artist = "";
                            } else {
                                // "Artist - Title" gives artist "Artist" and title "Title". "A - B
                                // - C" gives artist "A" and title "B", and "C" is dropped. A title
                                // without " - " becomes the title with an empty artist.
                                parts = json.getString("title").split(" - ");
                                if (parts.length != 0) {
                                    if (parts.length == 1) {
                                        title = parts[0];
                                        artist = "";
                                    } else {
                                        title = parts[1];
                                        artist = parts[0];
                                    }
                                } else {
                                    title = "";
                                    artist = "";
                                }
                            }

                            // Artwork URLs are read from the response only for live streams;
                            // otherwise the song has empty image URLs.
                            if (config.getLive()) {
                                song = new Song(title, artist, json.getString("artwork_url"), json.getString("artwork_url_large"), "");
                            } else {
                                song = new Song(title, artist, "", "", "");
                            }

                            // The UI and notification are updated only when the title or artist
                            // changes, so repeated fetches of the same track do nothing visible.
                            if (!song.title.equals(currentSong.title) || !song.artist.equals(currentSong.artist)) {
                                currentSong = song;
                                config.setCurrentSong(song);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCurrentSong();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.d("MAIN ACTIVITY", "EXCEPTION");
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Unlike the playing branch, this one always replaces currentSong and
                    // refreshes the UI, even if nothing changed.
                    song = new Song(config.getStationTitle(), "", "", "", "");
                    currentSong = song;
                    config.setCurrentSong(song);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentSong();
                        }
                    });
                }
            }
        };
        t.start();
    }

    @Override
    public void onBackPressed() {
        // Closes the drawer first if it is open; otherwise the default back handling applies.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the share action is handled here; other items go to the default handling.
        if (id == R.id.action_share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // The braces are removed before the tokens are replaced, so the token names themselves are
        // matched. For example, "{song_title} on {station_name}" becomes "Artist - Title on
        // Station". With an empty artist, the song part becomes " - Title".
        String parsedText = config.getShareTemplate();
        parsedText = parsedText.replace("{", "");
        parsedText = parsedText.replace("}", "");
        parsedText = parsedText.replace("song_title", currentSong.artist + " - " + currentSong.title);
        parsedText = parsedText.replace("station_name", config.getStationTitle());
        parsedText = parsedText.replace("station_URL", config.getWebsiteURL());

        sendIntent.putExtra(Intent.EXTRA_TEXT, parsedText);
        startActivity(Intent.createChooser(sendIntent, "Share via"));

    }

    /**
     * Each item either swaps the main content fragment or launches an external intent. The drawer
     * is closed after every item, and true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager manager = getSupportFragmentManager();

        int id = item.getItemId();
        if (id == R.id.nav_playing) {
            MainActivity.this.setTitle(config.getStationTitle());
            // The new fragment gets no arguments, so no "loadTab" value is passed, unlike the one
            // made in onCreate. It replaces index 0 so that later casts of menuFragments.get(0)
            // reach the fragment actually shown.
            NowPlayingFragment fragment = new NowPlayingFragment();
            fragment.setOnTabSwipeListener(new NowPlayingFragment.OnTabSwipe() {
                @Override
                public void onSwipe(boolean inUpperPage, long delay, boolean swipe) {
                }
            });
            menuFragments.set(0, fragment);
            manager.beginTransaction().replace(R.id.main_root, menuFragments.get(0), "Current_fragment").commit();

        } else if (id == R.id.nav_alarm) {
            if (isBtnOnTop) {
                MainActivity.this.setTitle("Alarm Clock");
            }
            manager.beginTransaction().replace(R.id.main_root, new AlarmFragment(), "Current_fragment").commit();
        } else if (id == R.id.nav_timer) {
            if (isBtnOnTop) {
                MainActivity.this.setTitle("Sleep Timer");
            }
            manager.beginTransaction().replace(R.id.main_root, new SleepFragment(), "Current_fragment").commit();
        } else if (id == R.id.nav_contact) {
            // Opens a mailto link to the configured contact address with the subject "Hello" and
            // an empty body.
            Intent sendEmail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + config.getContactEmail() + "?subject=Hello&body="));
            startActivity(sendEmail);
        } else if (id == R.id.nav_website) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getWebsiteURL()));
            startActivity(browserIntent);
        } else if (id == R.id.nav_rate) {
            // Uses a market: URI built from the configured store ID to open the app's store
            // listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + config.getStoreID())));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
