/*
 * Builds the news home screen as a tabbed pager. onCreate takes the section list cached in default
 * preferences, or fetches it with Volley and caches it, and setupViewPager turns that list into
 * tabs. Each tab is a MainViewTabs fragment pointed at one or more section feed URLs built by
 * GetFeedURL. An optional "my selection" tab, first when present, gathers every section saved
 * under a "category_" preference key. ViewPagerAdapter keeps fragments, slugs and titles in
 * parallel lists, and the slug list then picks the tab the pager opens on.
 */
package com.norvevia.laterceracom.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.MainViewTabs;
import com.norvevia.laterceracom.LTCustoms.LTDrawerActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News home: one tab per "portada" section of the "headlines" list, plus a "my selection" tab over
 * the saved sections, with the drawer and the profile and preferences buttons.
 */
public class NewsView extends LTDrawerActivity {
    /**
     * JSON array of sections, requested only when the "headlines" preference is empty.
     */
    private static final String SECTIONS_URL = "http://www.newsportal.example/wp-content/json/secciones.json";

    /**
     * Both views are assigned in onCreate before setupViewPager can run, including the run from
     * the asynchronous response.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        setUpDrawer("");

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // The section list is kept in "headlines" (MainActivity drops it after an hour); when it is
        // not there it is fetched from the portal and stored.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String headlines = preferences.getString("headlines", "");
        // The default is the empty string, so a missing key and a stored empty value both lead to
        // the fetch.
        if (!headlines.equals("")) {
            setupViewPager(headlines);
        } else {
            // Asynchronous: the tabs appear only once the response arrives, and Volley delivers it
            // on the main thread.
            JsonArrayRequest jsonReq = new JsonArrayRequest(SECTIONS_URL,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            SharedPreferences.Editor editor = preferences.edit();
                            // Stored before the tabs are built, so later openings skip the
                            // network.
                            editor.putString("headlines", response.toString());
                            editor.apply();
                            setupViewPager(response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only the trace is printed, so the pager never gets an adapter and
                    // no tabs show.
                    error.printStackTrace();
                }
            });
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Example: slug "deportes" gives base + body + "portada_deportes_contenido.json".
     */
    private String GetFeedURL(String slug) {
        return Utils.mBaseURL + Utils.mBodyURL + "portada_" + slug + "_contenido.json";
    }

    private void setupViewPager(String headlines) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // "My selection" reads the feeds of every saved section ("category_<slug>") in one tab.
        String savedFeeds = "";
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("category_")) {
                // Each URL is followed by a comma, so keys category_deportes and category_mundo
                // give two URLs and a trailing comma, all passed to one fragment as a single
                // string.
                savedFeeds += GetFeedURL(entry.getKey().substring("category_".length())) + ",";
            }
        }
        // With no saved sections there is no selection tab. When there is one, it is added before
        // the sections, so it becomes tab 0.
        if (!savedFeeds.equals("")) {
            adapter.addFragment(MainViewTabs.newInstance(savedFeeds, false, "portada", "miseleccion", getString(R.string.news_myselection)), "miseleccion", getString(R.string.news_myselection));
        }

        try {
            JSONArray feedArray = new JSONArray(headlines);
            for (int i = 0; i < feedArray.length(); i++) {
                // Example: slugs "portada_home" and "prueba_2" are skipped even when head_type is
                // "portada"; "deportes" with head_type "portada" becomes a tab.
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                // The same sections as the article strip shows.
                if (!(feedObj.getString("slug").contains("prueba"))
                        && !(feedObj.getString("slug").startsWith("portada"))
                        && (feedObj.getString("head_type").equals("portada"))) {
                    String slug = feedObj.getString("slug");
                    // fromHtml turns markup and entities in the title into plain text for the tab
                    // label.
                    String title = Html.fromHtml(feedObj.getString("title")).toString();
                    // The slug also goes into the adapter's slug list, where lastNewsCategory is
                    // looked up below.
                    adapter.addFragment(MainViewTabs.newInstance(GetFeedURL(slug), false, "portada", slug, title), slug, title);
                }
            }
        } catch (JSONException e) {
            // A missing key throws JSONException and ends the loop, but tabs added before it stay.
            e.printStackTrace();
        }

        viewPager.setAdapter(adapter);
        // Called after setAdapter so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // The first tab shown is the last section read (MainActivity sets it from "initsection").
        int first = adapter.mSlugList.indexOf(preferences.getString("lastNewsCategory", ""));
        // indexOf gives -1 when the slug is absent or empty, and 0 is already the current item, so
        // only a positive index moves the pager. Example: with a selection tab, the third section
        // sits at index 3.
        if (first > 0) {
            viewPager.setCurrentItem(first);
        }
    }

    public void OpenProfile(View v){Utils.OpenProfile(this);}
    public void OpenPreferences(View v){Utils.OpenPreferences(this);}

    /**
     * addFragment is the only way in, so the three lists always have equal length and one position
     * indexes all of them.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mSlugList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are built up front, so each position returns the same instance every time.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String slug, String title) {
            mFragmentList.add(fragment);
            mSlugList.add(slug);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
