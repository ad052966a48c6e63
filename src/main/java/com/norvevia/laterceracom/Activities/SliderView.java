/*
 * Runs a welcome tutorial. A ViewPager fed by ScreenSlidePagerAdapter shows NUM_PAGES fragments,
 * each built by SliderFragment.newInstance from one layout, and a CirclePageIndicator bound to the
 * pager draws the page dots. ShowSliderTutorial hides the welcome panel and reveals the pager,
 * while SkipTutorial and Exit both start NewsView with the forward animation pair. Back steps
 * through the pages before leaving the screen. The analytics Tracker is taken from AppController
 * and stored in mTracker.
 */
package com.norvevia.laterceracom.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.SliderFragment;
import com.norvevia.laterceracom.R;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

public class SliderView extends FragmentActivity {

    /**
     * getCount returns this value, so it must stay in step with the cases in getItem; a larger
     * value would repeat the default layout.
     */
    private static final int NUM_PAGES = 9;
    Tracker mTracker;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(mPager);

        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();
    }

    /**
     * A state pager adapter may destroy pages that scroll out of range and call getItem again, so
     * each call builds a fresh fragment from the layout id alone.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return  SliderFragment.newInstance(R.layout.slider_fragment_01);
                case 1: return  SliderFragment.newInstance(R.layout.slider_fragment_02);
                case 2: return  SliderFragment.newInstance(R.layout.slider_fragment_03);
                case 3: return  SliderFragment.newInstance(R.layout.slider_fragment_04);
                case 4: return  SliderFragment.newInstance(R.layout.slider_fragment_05);
                case 5: return  SliderFragment.newInstance(R.layout.slider_fragment_06);
                case 6: return  SliderFragment.newInstance(R.layout.slider_fragment_07);
                case 7: return  SliderFragment.newInstance(R.layout.slider_fragment_09);
                case 8: return  SliderFragment.newInstance(R.layout.slider_fragment_10);
                // Unreachable while getCount is 9, since positions run from 0 to 8.
                default:  return  SliderFragment.newInstance(R.layout.slider_fragment_10);
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    public void ShowSliderTutorial(View v) {
        RelativeLayout welcomeTutorial = (RelativeLayout) findViewById(R.id.welcomeTutorial);
        welcomeTutorial.setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);
    }

    public void SkipTutorial(View v) {
        Intent i;
        // NewsView is started on top without finishing this activity, so going back from it
        // returns here.
        i= new Intent(this, NewsView.class);
        startActivity(i);
        overridePendingTransition(R.anim.transition1, R.anim.transition2);
    }

    @Override
    public void onBackPressed() {
        // On the first page back leaves the screen. On any other page it moves one page back, so
        // page 3 goes to page 2 and the activity stays open.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.transition3, R.anim.transition4);
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    public void Exit(View v) {
        Intent i;
        i= new Intent(this, NewsView.class);
        startActivity(i);
        overridePendingTransition(R.anim.transition1, R.anim.transition2);
    }
}
