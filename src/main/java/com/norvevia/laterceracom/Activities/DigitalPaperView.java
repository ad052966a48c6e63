/*
 * Shows the digital paper editions as tabs, one per edition. onCreate wires the toolbar and
 * drawer, then requests a settings script and scans it line by line for each edition's marker,
 * storing the value GetDateFromLine extracts in catDates. After the scan, setupViewPager builds
 * one DigitalPaperSections fragment per edition from a base URL, that edition's catDates entry and
 * a suffix, and the tab strip is bound to the pager. catDates indices 0 to 9 must match between
 * the scanning loop and setupViewPager.
 */
package com.norvevia.laterceracom.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.DigitalPaperSections;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

public class DigitalPaperView extends LTActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Ten slots, one per edition in tab order. A slot stays null if the response has no line with
     * that edition's marker.
     */
    private String[] catDates = new String[10];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_papel_digital);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.toolbar_menu);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The shared AppController queue; the request is tagged with this screen and cancelled
        // when it is destroyed.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // A random float as nocache gives every load a new URL, so no earlier response is reused
        // by URL.
        StringRequest jsonObjRequest = new StringRequest(Request.Method.GET, "http://editions.example/settings_last.js?nocache=" + (new Random()).nextFloat(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each line is tested against every marker on its own, and a later
                        // matching line overwrites an earlier one for the same slot.
                        Scanner scanner = new Scanner(response);
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            if(line.contains("['lt',")){
                                catDates[0] = GetDateFromLine(line);
                            }
                            if(line.contains("['eespecialesal',")){
                                catDates[1] = GetDateFromLine(line);
                            }
                            if(line.contains("['eldeportivo',")){
                                catDates[2] = GetDateFromLine(line);
                            }
                            if(line.contains("['negocios',")){
                                catDates[3] = GetDateFromLine(line);
                            }
                            if(line.contains("['ltrep',")){
                                catDates[4] = GetDateFromLine(line);
                            }
                            if(line.contains("['tendencias',")){
                                catDates[5] = GetDateFromLine(line);
                            }
                            if(line.contains("['masdecoracion',")){
                                catDates[6] = GetDateFromLine(line);
                            }
                            if(line.contains("['mujer',")){
                                catDates[7] = GetDateFromLine(line);
                            }
                            if(line.contains("['finde',")){
                                catDates[8] = GetDateFromLine(line);
                            }
                            if(line.contains("['motoreslt',")){
                                catDates[9] = GetDateFromLine(line);
                            }
                        }
                        // Tabs are built only after a successful response. On error a dialog says so
                        // and goes back.
                        setupViewPager(viewPager);
                        tabLayout = (TabLayout) findViewById(R.id.tabs);
                        tabLayout.setupWithViewPager(viewPager);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("VolleyError:?", "onErrorResponse" + error.getMessage());
                error.printStackTrace();
                new AlertDialog.Builder(DigitalPaperView.this)
                        .setTitle("Papel Digital no disponible")
                        .setMessage("No se pudieron cargar las ediciones, intentelo nuevamente.")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
        jsonObjRequest.setTag(this);
        queue.add(jsonObjRequest);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps a late response from building tabs or showing
        // the dialog on a screen that is already gone.
        AppController.getInstance().getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    /*BACK*/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }

    /**
     * Takes the text after the first '=', splits it on commas and strips quotes, ']' and ';' from
     * the last field. For "v = ['lt', 'x', '123'];" the last field is " '123'];" and the result is
     * "123". A line with no '=' throws ArrayIndexOutOfBoundsException inside the response
     * listener.
     */
    private String GetDateFromLine(String _line){
        String[] _parts = _line.split("=");
        String[] _datepart = _parts[1].split(",");
        return _datepart[(_datepart.length-1)].replace("'", "").replace("]", "").replace(";","").trim();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer handling matches the benefits screen: Utils routes by item id, the drawer closes,
        // and true marks the item selected.
        Utils.onNavigationItemSelected(this, item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void OpenProfile(View v){Utils.OpenProfile(this);}
    public void OpenPreferences(View v){Utils.OpenPreferences(this);}

    /**
     * The order of tabs here fixes what each catDates index means. Only the second edition gets
     * the "-pag" suffix; the rest get an empty one. Titles are padded with spaces, which widens
     * the tab labels.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/lt/", catDates[0],""), "Diario  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/eespecialesal/", catDates[1],"-pag"), "  Ed. Especiales Alargado  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/eldeportivo/", catDates[2],""), "  El Deportivo  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/negocios/", catDates[3],""), "  Negocios  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/ltrep/", catDates[4],""), "  Reportajes  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/tendencias/", catDates[5],""), "  Tendencias  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/masdecoracion/", catDates[6],""), "  MasDeco  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/mujer/", catDates[7],""), "  Mujer  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/finde/", catDates[8],""), "  Finde  ");
        adapter.addFragment(DigitalPaperSections.newInstance("http://editions.example/motoreslt/", catDates[9],""), "  Motores  ");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment always grows together, so
     * a position refers to the same edition in getItem and in getPageTitle.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only for pages it has not created yet. All fragments are
         * already built in setupViewPager, so this just returns the stored one.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
