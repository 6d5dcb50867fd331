/*
 * Puts the now-playing and song-history pages in a ViewPager under a TabHost and keeps the two in
 * step: swiping selects the matching tab, and choosing a tab moves the pager. fragmentList holds
 * the two child fragments in tab order, so index 0 is the NowPlayingContentFragment that reloadUI,
 * showFragmentCover and hideFragmentCover forward to. Tab colors come from ConfigSingleton, and
 * when the accent color is not yet known a 100 ms main-thread poll applies them later. The
 * OnTabSwipe listener must be set before onCreateView, which may call it.
 */
package com.calteto.m60e034f36;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    private ViewPager viewPager;
    private TabHost host;
    Timer timer;
    List<Fragment> fragmentList;
    /**
     * Called from onCreateView and onPageSelected without a null check, so a listener has to be
     * set first.
     */
    private OnTabSwipe onTabSwipe;
    View rootView;
    ConfigSingleton config;

    public interface OnTabSwipe {
        /**
         * inUpperPage is true for page 0, the now-playing page.
         */
        void onSwipe(boolean inUpperPage, long delay, boolean swipe);
    }

    public void setOnTabSwipeListener(OnTabSwipe onTabSwipe) {
        this.onTabSwipe = onTabSwipe;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.content_main, container, false);

        config = ConfigSingleton.getInstance();

        // The pager is built first so that fragmentList and viewPager already exist when tab
        // changes reach onTabChanged or getCurrentFragment.
        initViewPager();
        initTabHost();

        if (config.getIsMusicPlaying()){
            // While music plays the listener gets the upper page with a 500 ms delay and swipe set
            // to false.
            onTabSwipe.onSwipe(true, 500, false);
        }

        String loadTab = null;
        if (getArguments()!=null)
            loadTab = getArguments().getString("loadTab");

        // Only "SONG HISTORY" has an effect, selecting tab 1. onTabChanged then moves the pager,
        // and any other value leaves the first tab.
        if (loadTab != null){
            if (loadTab.equals("SONG HISTORY")){
                host.setCurrentTab(1);
            }
        }

        return rootView;
    }


    // Polls until the accent color is known, then styles the tabs
    public void callUpdateUITask() {
        // The Handler is created on the calling thread, so the Timer's background ticks post their
        // tab styling back to the UI thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // update UI if required
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (config.getAccentColor() == null) {

                            } else {
                                // Only the accent color is checked, yet the text and shade colors
                                // are parsed as well. A parse failure lands in the ignored catch,
                                // and the poll then runs again.
                                int childCount = host.getTabWidget().getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    TextView titleTV = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                                    titleTV.setTextColor(Color.parseColor(config.getTextColor()));
                                }

                                ((TextView)host.getCurrentTabView().findViewById(android.R.id.title)).setTextColor(Color.parseColor(config.getTextColor()));
                                host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
                                host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
                                timer.cancel();

                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run is immediate, then every 100 ms until the colors apply or onDestroyView
        // cancels the timer.
        timer.schedule(task, 0, 100);
    }

    private void initTabHost() {
        host = (TabHost)rootView.findViewById(R.id.tabHost);
        // setup() must be called before addTab on a TabHost that is found in a layout.
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec("NOW PLAYING");
        // The tab content is an empty zero-size view, since the real page content lives in the
        // ViewPager.
        spec.setContent(new TabContent(getActivity()));
        spec.setIndicator("NOW PLAYING");
        host.addTab(spec);

        spec = host.newTabSpec("SONG HISTORY");
        spec.setContent(new TabContent(getActivity()));
        spec.setIndicator("SONG HISTORY");
        host.addTab(spec);

        if (config.getAccentColor() == null){
            callUpdateUITask();
        }
        else {
            // All tab titles get the text color, the strip gets the shade color, and only the
            // selected tab's background is tinted with the accent.
            int childCount = host.getTabWidget().getChildCount();
            for (int i = 0; i < childCount; i++) {
                TextView titleTV = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                titleTV.setTextColor(Color.parseColor(config.getTextColor()));
            }

            ((TextView)host.getCurrentTabView().findViewById(android.R.id.title)).setTextColor(Color.parseColor(config.getTextColor()));
            host.getTabWidget().setBackgroundColor(Color.parseColor(config.getShadeColor()));
            host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

        }

        // The listener is registered last, so adding the tabs above does not trigger onTabChanged.
        host.setOnTabChangedListener(this);
    }

    public Fragment getCurrentFragment(){
        if (host != null){
            // Tab index and list index match, 0 for now playing and 1 for song history.
            return fragmentList.get(host.getCurrentTab());
        }else{
            return null;
        }
    }

    private void initViewPager() {
        viewPager = (ViewPager)rootView.findViewById(R.id.view_pager);
        fragmentList = new ArrayList<Fragment>();

        NowPlayingContentFragment fragment = new NowPlayingContentFragment();
        fragmentList.add(fragment);

        SongHistoryContentFragment sFragment = new SongHistoryContentFragment();
        fragmentList.add(sFragment);

        // The child fragment manager makes both pages children of this fragment.
        MyFragmentPagerAdapter fpAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(fpAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    public void reloadUI(String URL){
        ((NowPlayingContentFragment)fragmentList.get(0)).reloadCover(URL);

    }

    public void showFragmentCover(boolean isMusic){
        ((NowPlayingContentFragment)fragmentList.get(0)).showCover(true);
    }

    public void hideFragmentCover(){
        ((NowPlayingContentFragment)fragmentList.get(0)).hideCoverNoAnimation();
    }

    @Override
    public void onDestroyView() {
        if (timer != null)
            timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        host.setCurrentTab(position);
        // A delay of 0 and swipe set to true mark a change the user made, as opposed to the
        // delayed call in onCreateView.
        onTabSwipe.onSwipe(position == 0, 0, true);

        // Each time the history page is selected, onResume is called on it directly, but only once
        // it has been added.
        if (position == 1) {
            MyFragmentPagerAdapter fpAdapter = (MyFragmentPagerAdapter) viewPager.getAdapter();
            Fragment frag = fpAdapter.getItem(position);
            if (frag != null && frag.isAdded())
            {
                frag.onResume();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        int pos = host.getCurrentTab();
        // A tab choice moves the pager to the same index, the reverse of onPageSelected.
        viewPager.setCurrentItem(pos);

        int childCount = host.getTabWidget().getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView titleTV = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            titleTV.setTextColor(Color.parseColor(config.getTextColor()));
        }

        ((TextView)host.getCurrentTabView().findViewById(android.R.id.title)).setTextColor(Color.parseColor(config.getTextColor()));
        host.getTabWidget().getChildAt(host.getCurrentTab()).getBackground().setColorFilter(Color.parseColor(config.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Supplies empty placeholder views for the tabs, which only act as page indicators.
     */
    public class TabContent implements TabHost.TabContentFactory {
        Context context;
        public TabContent(Context mContext) {
            context = mContext;
        }
        @Override
        public View createTabContent(String tag) {
            View view = new View(context);
            view.setMinimumHeight(0);
            view.setMinimumWidth(0);
            return view;
        }
    }
}
