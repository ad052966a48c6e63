/*
 * Shows one paper page image full screen. Glide loads it asynchronously into the ImageView and
 * ties the load to this activity's lifecycle, so it stops when the screen is destroyed. Back plays
 * the same return animation as the other screens.
 */
package com.norvevia.laterceracom.Activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;

public class FullscreenPaperPageView extends LTActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_paper_page);

        // The page image at the "url" extra that DigitalPaperSections sends.
        ImageView page = (ImageView) findViewById(R.id.paper_page);
        Glide.with(this).load(getIntent().getExtras().getString("url")).into(page);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }
}
