/*
 * Shows store benefits near the user on a map and in a list, grouped by category. Once the map is
 * ready, onMapReady settles a user position, from the best last known location or a fixed
 * fallback, and GetNearStores fetches places near it with Volley. parseJsonFeed turns each place
 * into one marker and each of its benefits into a BensItem row, filling the flat lists and the
 * per-category maps and labelling one category toggle for each new category. The category toggles,
 * the "all" and "search" toggles and the search box all end in DisplayPinsFrom, which swaps the
 * list adapter and redraws markers from the chosen lists. mMap stays null until onMapReady runs,
 * so the handlers that draw pins need the map loaded first.
 */
package com.norvevia.laterceracom.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.Adapters.BensInitAdapter;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.BensItem;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsMapView extends LTActivity implements GoogleMap.OnMapClickListener,OnMapReadyCallback,LocationListener, NavigationView.OnNavigationItemSelectedListener{

    /**
     * Set in onMapReady and null before that; every method that clears or adds markers reads it.
     */
    private GoogleMap mMap;

    private RadioGroup categoryButtons;
    /**
     * View id of the toggle last picked through onToggle. It starts as the "all" toggle, and
     * picking the same toggle again recenters the map instead of switching.
     */
    private int lastChecked ;
    /**
     * Every marker from parsed responses, in arrival order; this is the set drawn for "all".
     */
    private List<MarkerOptions> markers;
    /**
     * Subset of markers whose title or snippet matched the last query; SearchPins clears and
     * refills it.
     */
    private List<MarkerOptions> searchMarkers;
    /**
     * Markers keyed by category title. A key being present also means that category has already
     * been given a toggle button.
     */
    private Map<String, List<MarkerOptions>> markerLists = new HashMap<String, List<MarkerOptions>>();
    /**
     * Rows keyed by category. A place with three benefits adds three rows here but only one marker
     * to markerLists.
     */
    private Map<String, List<BensItem>> bensItemLists = new HashMap<String, List<BensItem>>();
    /**
     * Replaced by a new list on each parseJsonFeed and shown for "all"; searches filter from it.
     */
    private List<BensItem> bensItems = new ArrayList<BensItem>();
    private List<BensItem> searchBensItems = new ArrayList<BensItem>();

    private Button searchButton;
    private TextInputEditText searchInput;
    private ToggleButton toggleButtonAll;
    private ToggleButton toggleButtonSearch;

    private ListView listView;
    /**
     * Category slots other than "all" and "search", in layout order. parseJsonFeed hands them out
     * to categories in the order each category first appears.
     */
    private ArrayList<ToggleButton> toggleButtons=new ArrayList<>();


    /**
     * The query sends latitude as x and longitude as y.
     */
    public static final String BASE_URL="https://api.benefits.example/club/storeBenefits/";
    /**
     * Counts failed requests in a row. Any non-null response resets it, and the error listener
     * stops retrying once it reaches 4.
     */
    private int initRetry = 0;

    private BensInitAdapter listAdapter;
    LocationManager mLocationManager;

    /**
     * Holds (0,0) until onMapReady replaces it.
     */
    public LatLng userPosition = new LatLng(0,0);

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // Initialize Vars & Functions
        searchButton = (Button) findViewById(R.id.search_btn);
        // Allocated here, before the map callback or a response can add to them.
        markers = new ArrayList<MarkerOptions>();
        searchMarkers = new ArrayList<MarkerOptions>();

        searchInput = (TextInputEditText) findViewById(R.id.search_input);
        // The keyboard "done" action clicks the search button, so both routes run the same search
        // handler.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Interface Functions

        categoryButtons = (RadioGroup) findViewById(R.id.catsgroup);
        // Keeps at most one toggle in the group checked; see ToggleListener.
        categoryButtons.setOnCheckedChangeListener(ToggleListener);

        // Maps initialization
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later, and network loading starts there rather than here.
        mapFragment.getMapAsync(this);

        // Inits

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty title stops the action bar from showing the activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the menu drawable in place of the up arrow.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.toolbar_menu);




        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);

        // setting pull to refresh listeners
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        listView = (ListView) findViewById(R.id.list);





        // Starts with "all" as the reference for onToggle's repeat-tap check.
        lastChecked = R.id.tabitem_all;
        toggleButtonAll = (ToggleButton) findViewById(R.id.tabitem_all);
        toggleButtonSearch = (ToggleButton) findViewById(R.id.tabitem_search);

        // Collects only the category slots. "all" and "search" are skipped because they have their
        // own click handlers.
        for(int i = 0; i< categoryButtons.getChildCount(); i++){
            if(categoryButtons.getChildAt(i) instanceof ToggleButton && categoryButtons.getChildAt(i).getId() != R.id.tabitem_all &&
                    categoryButtons.getChildAt(i).getId() != R.id.tabitem_search
                    ){
                ToggleButton tb = (ToggleButton) categoryButtons.getChildAt(i);
                toggleButtons.add(tb);
            }
        }


    }

    /**
     * Unchecks every ToggleButton in the group, including "all" and "search". Callers then check
     * the one they want.
     */
    public void DisableAllChecks(){
        for(int i = 0; i< categoryButtons.getChildCount(); i++){
            if(categoryButtons.getChildAt(i) instanceof ToggleButton){
                ToggleButton tb = (ToggleButton) categoryButtons.getChildAt(i);
                tb.setChecked(false);
            }
        }
    }

    /**
     * Only stops the pull-to-refresh spinner; nothing is fetched again.
     */
    public void refreshContent(){

        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Picks the action from the search box's current visibility, so each call flips it.
     */
    public void ToggleSearchBox(View v){
        LinearLayout _searchBox = (LinearLayout) findViewById(R.id.searchbox);

        if(_searchBox.getVisibility() == View.VISIBLE) HideSearchBox(v); else ShowSearchBox(v);
    }

    public void ShowSearchBox(View v){
        LinearLayout layout = (LinearLayout) findViewById(R.id.searchbox);

        try {
            layout.setVisibility(View.VISIBLE);
            // The box is shown before the keyboard call, so an exception from the keyboard
            // service, which the catch ignores, leaves the box visible.
            InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }catch(Exception e){}
    }
    public void HideSearchBox(View v){
        LinearLayout layout = (LinearLayout) findViewById(R.id.searchbox);

        try{
            layout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            // getCurrentFocus() returns null when no view has focus. The catch absorbs the
            // resulting exception after the box is already gone.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){}
    }
    /**
     * Works on the same searchbox layout as ToggleSearchBox, and ShowFilters and HideFilters
     * repeat ShowSearchBox and HideSearchBox step for step.
     */
    public void ToggleFilters(View v){
        LinearLayout _searchBox = (LinearLayout) findViewById(R.id.searchbox);

        if(_searchBox.getVisibility() == View.VISIBLE) HideFilters(v); else ShowFilters(v);
    }
    public void ShowFilters(View v){
        LinearLayout layout = (LinearLayout) findViewById(R.id.searchbox);

        try{
            layout.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        } catch(Exception e){}
    }
    public void HideFilters(View v){
        LinearLayout layout = (LinearLayout) findViewById(R.id.searchbox);

        try{
            layout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){}
    }


    /**
     * One listener for the group. On each change it checks the child whose id equals the new
     * checked id and unchecks all the others, treating every child as a ToggleButton and logging
     * its "on" text.
     */
    static final RadioGroup.OnCheckedChangeListener ToggleListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    for (int j = 0; j < radioGroup.getChildCount(); j++) {
                        final ToggleButton view = (ToggleButton) radioGroup.getChildAt(j);
                        view.setChecked(view.getId() == i);
                        Log.e("onCheckedChanged",view.getTextOn().toString());
                    }
                }
            };

    public void onToggle(View view) {

        // Tapping the active toggle recenters on the user. The toggle is checked again here
        // because a ToggleButton click flips its own state, which would otherwise leave it
        // unchecked.
        if (view.getId() == lastChecked){
            CenterMapOnUser();
            ((ToggleButton) findViewById(lastChecked)).setChecked(true);
        } else {

            ((RadioGroup) view.getParent()).check(view.getId());
            lastChecked = view.getId();

            // Center Scroll on Button

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Offset that puts the button in the middle of the screen. With a screen 1080 px wide
            // and a button 200 px wide, center is 440, so a button with left 900 scrolls the row
            // to 460.
            int center = (size.x - view.getWidth()) / 2;

            View scroller = findViewById(R.id.catscroll);
            scroller.scrollTo(view.getLeft() - center, view.getTop());


            // Show Pins on map (clear'em and add pins in set)
            mMap.clear();
            // Redraws every marker, not a subset for the tapped toggle.
            for (MarkerOptions _marker : markers) {
                mMap.addMarker(_marker);
            }
            if(markers.size() == 0) Toast.makeText(this, getString(R.string.map_no_pin_in_category), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows the full lists and marks only the "all" toggle.
     */
    public void onToggleAll(View v) {
        DisableAllChecks();
        toggleButtonAll.setChecked(true);
        DisplayPinsFrom("all");
    }
    public void onToggleSearch(View v) {
        DisableAllChecks();
        toggleButtonSearch.setChecked(true);
        // Made visible again because SearchPins hides the search toggle after an empty search.
        toggleButtonSearch.setVisibility(View.VISIBLE);
        DisplayPinsFrom("search");
    }

    private void CenterMapOnUser(){
        // moveCamera jumps at once, then zoom level 15 is animated.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(userPosition));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }


    /**
     * Shows a blocking progress dialog, requests the JSON array of places near the position, and
     * passes the decoded text to parseJsonFeed. On an error it dismisses the dialog and calls
     * itself with the same position. Because initRetry goes 0 to 3 before the limit, one failing
     * chain makes at most five requests.
     */
    private void GetNearStores(LatLng _position) {

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loadingmap_pleasewait), true);

        final LatLng _userPosition = _position;

        final JsonArrayRequest jsonObjRequest = new JsonArrayRequest(
                BASE_URL + "?x=" + _userPosition.latitude + "&y=" + _userPosition.longitude,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The counter is reset and the dialog dismissed only for a non-null body.
                        if (response != null) {
                            initRetry = 0;


                            String _data = response.toString();

                            try {
                                // Takes the text's ISO-8859-1 bytes and decodes them as UTF-8. A
                                // UTF-8 "é" read as two Latin-1 characters, "Ã©", becomes "é"
                                // again. If the charset is not supported, the unconverted text is
                                // kept.
                                _data = new String (response.toString().getBytes("ISO-8859-1"),"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            parseJsonFeed(_data);

                            dialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.dismiss();


                // Retries while fewer than 4 have been made.
                if(initRetry < 4) {
                    initRetry += 1;
                    GetNearStores(_userPosition);
                }
            }
        });

        queue.add(jsonObjRequest);
    }


    /**
     * Expects an array of places, each with geocoords [lat, lng], category.title, address and a
     * non-empty benefits array whose entries have id, title, image (may be null) and
     * benefit_label. A missing field throws JSONException, which stops parsing at that place;
     * markers and rows added before it stay.
     */
    private void parseJsonFeed(String data) {
        try {
            JSONArray results = new JSONArray(data);

            // A fresh list and adapter, so the list shows only this response.
            bensItems = new ArrayList<>();
            listAdapter = new BensInitAdapter(this,bensItems);
            listView.setAdapter(listAdapter);

            final Bitmap _icon = BitmapFactory.decodeResource(getResources(), R.drawable.pin_near);
            // Scales the pin to a third with integer division. A 150x121 bitmap becomes 50x40.
            final BitmapDescriptor _markericon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(_icon, (_icon.getWidth()/3), (_icon.getHeight()/3), false));

            int currentCat = 0;

            // An empty result shows an alert whose OK goes back. The loop below then runs zero
            // times and the list stays empty.
            if(results.length() == 0){


                new AlertDialog.Builder(this)
                    .setTitle("No se encontraron beneficios")
                    .setMessage("No se encontraron beneficios cercanos a usted (2km), intentelo nuevamente.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            onBackPressed();

                            return;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


            }

            for (int i = 0; i < results.length(); i++) {
                final JSONObject place = (JSONObject) results.get(i);
                JSONArray geocoords = place.getJSONArray("geocoords");

                JSONObject cat = place.getJSONObject("category");
                final String category = cat.getString("title");

                // The first time a category appears, it takes the next free slot in toggleButtons
                // and gets its label and click handler.
                if(!markerLists.containsKey(category)){
                    markerLists.put(category, new ArrayList<MarkerOptions>());

                    // Category buttons listeners
                        final ToggleButton tb = toggleButtons.get(currentCat);
                    tb.setTextOn(category);
                    tb.setTextOff(category);
                    tb.setText(category);
                    tb.setChecked(false);
                    tb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DisableAllChecks();
                            tb.setChecked(true);
                            // The handler keeps the category string from its own loop pass.
                            DisplayPinsFrom(category);
                        }
                    });
                    tb.setVisibility(View.VISIBLE);

                    currentCat ++;
                }

                if(!bensItemLists.containsKey(category)){
                    bensItemLists.put(category, new ArrayList<BensItem>());
                }


                // The coordinates pass through Float, so they keep float precision before widening
                // to the double fields of LatLng.
                LatLng _placePosition = new LatLng(Float.parseFloat(geocoords.get(0).toString()), Float.parseFloat(geocoords.get(1).toString()));

                // The title comes from the first benefit and the snippet is the address;
                // SearchPins matches markers on these two.
                MarkerOptions _marker = new MarkerOptions()
                    .position(_placePosition)
                    .icon(_markericon)
                    .title(((JSONObject)place.getJSONArray("benefits").get(0)).getString("title"))
                    .snippet(place.getString("address"));

                markers.add(_marker);
                markerLists.get(category).add(_marker);

                // Drawn at once, whichever toggle is selected.
                mMap.addMarker(_marker);

                // Loop inside benefits array

                JSONArray benefits = place.getJSONArray("benefits");
                for(int _b=0;_b<benefits.length();_b++){
                    JSONObject feedObj = (JSONObject) benefits.get(_b);

                    BensItem item = new BensItem();
                    item.setId(feedObj.getInt("id"));
                    item.setTitle(feedObj.getString("title"));
                    // The description holds the place's address, so a search matching the
                    // description matches the address.
                    item.setDescription(place.getString("address"));
                    item.setImage(feedObj.isNull("image") ? null : feedObj.getString("image"));
                    item.setPricetag(feedObj.getString("benefit_label"));
                    bensItems.add(item);

                    bensItemLists.get(category).add(item);
                }

            }

            // Refreshes the adapter bound to bensItems above after the loop filled it.
            listAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            Log.e("JSONERROR", e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * Filters data already loaded; no request is sent.
     */
    public void DoRemoteSearch(View v){
        SearchPins(searchInput.getText().toString());
    }

    /**
     * Matches with String.contains, so it is case-sensitive and an empty query matches everything.
     * Items and markers are filtered separately, but only the item count decides which view is
     * shown.
     */
    private void SearchPins(String _input){
        searchBensItems.clear();
        searchMarkers.clear();

        for(int i=0;i<bensItems.size();i++) if(bensItems.get(i).getTitle().contains(_input) || bensItems.get(i).getDescription().contains(_input) ) searchBensItems.add(bensItems.get(i));
        for(int i=0;i<markers.size();i++) if(markers.get(i).getTitle().contains(_input) || markers.get(i).getSnippet().contains(_input) ) searchMarkers.add(markers.get(i));
        if(searchBensItems.size() == 0) {
            Toast.makeText(this, "Busqueda sin resultados", Toast.LENGTH_SHORT).show();
            toggleButtonSearch.setVisibility(View.GONE);
            // With no matching items, the search toggle is hidden and the full lists are shown.
            onToggleAll(null);
        } else {
            onToggleSearch(null);
            // Repeats the display already done by onToggleSearch.
            DisplayPinsFrom("search");
        }

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch(Exception e){}
        // Closes the box after either result.
        HideSearchBox(null);

    }

    /**
     * "all" and "search" select the flat and search lists. Any other string is looked up in the
     * category maps. The list adapter is rebuilt and all map markers are replaced.
     */
    private void DisplayPinsFrom(String _category){
        List<BensItem> _benefits = new ArrayList<BensItem>();
        List<MarkerOptions> _markers = new ArrayList<MarkerOptions>();
        boolean customFrom = false;

        if(_category.equals("all")) {
            _benefits = bensItems;
            _markers = markers;
            customFrom = true;
        }
        if(_category.equals("search")) {
            _benefits = searchBensItems;
            _markers = searchMarkers;
            customFrom = true;
        }

        // A category with no key returns null from both maps.
        if(!customFrom){
            _benefits = bensItemLists.get(_category);
            _markers = markerLists.get(_category);
        }

        listAdapter = new BensInitAdapter(this,_benefits);
        listView.setAdapter(listAdapter);

        mMap.clear();
        for(MarkerOptions _marker : _markers){
            mMap.addMarker(_marker);
        }

        listAdapter.notifyDataSetChanged();

    }
    /**
     * Of the enabled providers' last fixes, keeps the one with the smallest accuracy radius in
     * meters. GPS at 8 m beats network at 40 m. Without either permission, or with no fixes, it
     * returns null.
     */
    private Location getLastKnownLocation() {
        Location bestLocation = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);

            for (String provider: providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) { continue; }
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) { bestLocation = l; }
            }
        }

        return bestLocation;
    }


    /**
     * Runs once the map is usable and starts the chain that loads data.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;



        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The alert shows if either provider is off, so both are required. The code below still
        // runs while the alert is shown.
        if(!isGPSEnabled || !isNetworkEnabled) {

            new AlertDialog.Builder(this)
                .setTitle("Señal no encontrada.")
                .setMessage("Necesitas encender el GPS y la conexión a la red para poder continuar.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        onBackPressed();
                        return;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        }



        // Default position used until the device location is known
        userPosition = new LatLng(-33.4369737,-70.6344332);
        // Shows the fallback position at once, before any device location is read.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(userPosition));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Needs one of the two location permissions. It shows the location layer and
            // subscribes to GPS with 0 ms and 0 m minimums, so every fix reaches
            // onLocationChanged.
            mMap.setMyLocationEnabled(true);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            Location location = getLastKnownLocation();
            // Uses the best last known fix when there is one; otherwise the fallback stays and a
            // toast says so.
            if(location != null) userPosition = new LatLng(location.getLatitude(),location.getLongitude());
            else Toast.makeText(this, "Geolocalización no encontrada", Toast.LENGTH_SHORT).show();
        }
        // Centers on whichever position won.
        CenterMapOnUser();



        // Loads benefits once for the position settled above. Later GPS fixes move the camera but
        // don't reload.
        GetNearStores(userPosition);

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when it is closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Custom exit animation, applied only when the activity is actually left.
            overridePendingTransition(R.anim.transition3, R.anim.transition4);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The chosen destination is handled by Utils; this activity only closes the drawer.
        Utils.onNavigationItemSelected(this, id);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void OpenProfile(View v){
        Utils.OpenProfile(this);
    }

    /**
     * Removes the GPS subscription made in onMapReady so no more fixes reach this activity.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix adds another default marker without removing earlier ones, and zooms to 16.
        // userPosition is not updated, so CenterMapOnUser still uses the position from onMapReady.
        LatLng loc = new LatLng(location.getLatitude(),location.getLongitude());

        if(mMap != null){
            mMap.addMarker(new MarkerOptions().position(loc));

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16f));
        }
    }
    /**
     * Required by LocationListener and left empty, like the two callbacks below.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    public void OpenLTView(View v){
        Utils.OpenLTView(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Shows a toast and logs the tapped coordinates.
        Toast.makeText(this, "Map Clicked",Toast.LENGTH_SHORT).show();
        Log.d("MAP","map clicked " + String.valueOf(latLng.latitude) + "," + String.valueOf(latLng.longitude));
    }
}
