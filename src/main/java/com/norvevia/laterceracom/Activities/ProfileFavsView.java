/*
 * Lists the favorite articles stored in default shared preferences and opens one in
 * NewsArticleView when tapped. Each preference key starting with "favorite_" holds a
 * comma-separated record: id, Base64 UTF-8 title that may contain HTML, image, category, current
 * category and related. GetRecords builds one rounded card per record in content_layout; when none
 * exist, it shows a dialog whose OK leaves the screen.
 */
package com.norvevia.laterceracom.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ProfileFavsView extends LTActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Set to true by GetRecords as soon as one favorite key is found; it decides whether the
     * empty-list dialog is shown.
     */
    private Boolean atLeastOneFav = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_favorites);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        GetRecords();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3,R.anim.transition4);
    }

    public void GetRecords() {
        final LinearLayout content_layout = (LinearLayout)findViewById(R.id.content_layout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Cards follow the iteration order of the returned map; this code does not sort them.
        Map<String,?> keys = preferences.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            if(entry.getKey().startsWith("favorite_")) {
                // The title is Base64 and the Base64 alphabet has no commas, so the title cannot
                // break the split. The click handler reads fields 0 to 5, so each record needs six
                // fields.
                final String [] _favorite = entry.getValue().toString().split(",");
                atLeastOneFav = true;

                int dimen = (int)getResources().getDimension(R.dimen.feed_item_margin);
                final LinearLayout _nlayout = new LinearLayout(this);
                LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                _params.setMargins(dimen, dimen, dimen, 0);
                _nlayout.setLayoutParams(_params);
                _nlayout.setBackground(getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
                _nlayout.setPadding(dimen, dimen, dimen, dimen);
                TextView text = new TextView(this);
                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                try {
                    // The title is decoded from Base64, read as UTF-8 and rendered as HTML, so
                    // markup in it shows as formatting.
                    text.setText(Html.fromHtml(new String(Base64.decode(_favorite[1], Base64.DEFAULT), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                text.setTextColor(Color.BLACK);
                _nlayout.addView(text);

                final ProfileFavsView activity = this;
                _nlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(activity, NewsArticleView.class);

                        // The id field must be a decimal integer string. The title extra is the
                        // decoded text, not the HTML-rendered form.
                        i.putExtra("id", Integer.parseInt(_favorite[0]));
                        try {
                            i.putExtra("title", new String(Base64.decode(_favorite[1], Base64.DEFAULT), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        i.putExtra("img", _favorite[2]);
                        i.putExtra("category", _favorite[3]);
                        i.putExtra("currentCategory", _favorite[4]);
                        i.putExtra("related", _favorite[5]);

                        // Finishes this list before starting the article, so Back from the article
                        // does not return here.
                        activity.finish();
                        activity.startActivity(i);
                        activity.overridePendingTransition(R.anim.transition1,R.anim.transition2);
                    }
                });

                // addView
                content_layout.addView(_nlayout);
            }
        }

        // Checked only after the loop, so it fires only when no favorite key exists. Its OK button
        // calls onBackPressed and leaves with the exit transition.
        if (!atLeastOneFav) {
            new AlertDialog.Builder(this)
                    .setTitle("No tienes favoritos")
                    .setMessage("Para acceder al listado de noticias favoritas, primero debes agregar al menos una.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

        }
    }

    /**
     * Leaves the screen first, then hides the given progress dialog.
     */
    public void RecordFailed(ProgressDialog dialog) {
        onBackPressed();

        dialog.hide();
    }
}
