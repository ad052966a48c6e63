/*
 * Shows the user's profile screen. onCreate sets the layout, tints the navigation bar on Lollipop
 * and later, calls Utils.InitGigya, and installs the toolbar with an up arrow that runs
 * onBackPressed. It also hides the log-out dialog and gives the direct TextView and Button
 * children of rootView the Roboto Regular face. Each onStart shows or hides the register-or-login
 * section according to Utils.isLogged and wires the log-out button to open the dialog. The public
 * methods that take a View are click handlers: LogOut calls Utils.LogOut and then opens
 * MainActivity, and the others open the login flow, open the history or favourites screen, or
 * toggle the dialog.
 */
package com.norvevia.laterceracom.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.vstechlab.easyfonts.EasyFonts;

public class ProfileView extends LTActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Utils.InitGigya(this);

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

        // The dialog section starts hidden; CloseLogOutDialog never reads its View argument, so
        // null is passed.
        CloseLogOutDialog(null);

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
        // Only direct children of rootView are restyled; views nested inside child layouts keep
        // their own typeface.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof TextView) {((TextView) rootView.getChildAt(i)).setTypeface(EasyFonts.robotoRegular(ProfileView.this));}
            if (rootView.getChildAt(i) instanceof Button) {((Button) rootView.getChildAt(i)).setTypeface(EasyFonts.robotoRegular(ProfileView.this));}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This check runs on every start rather than once, so the section follows the login state
        // whenever the screen becomes visible again.
        if (!Utils.isLogged(this)) {
            // Any exception from the lookup, such as a null result when the layout lacks this
            // section, is swallowed and the screen carries on.
            try {findViewById(R.id.section_YouNeedToRegisterOrLogin).setVisibility(View.VISIBLE);} catch (Exception e) {}
        }
        else {
            try {
                findViewById(R.id.section_YouNeedToRegisterOrLogin).setVisibility(View.GONE);
            } catch (Exception e) {}
        }

        RelativeLayout logOutButton = (RelativeLayout) findViewById(R.id.logOutButton);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenLogOutDialog(null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after the activity finishes, so the screen leaves with transition3 and
        // transition4 instead of the default animation.
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }

    public void openLoginAndRegister(View v) {
        Utils.OpenGigyaLogin(this);
    }

    public void LogOut(View v) {
        Utils.LogOut(this);
        Utils.OpenNewActivity(this, new Intent(this, MainActivity.class));
    }

    public void OpenLogOutDialog(View v) {
        Log.e("Clicked", "relative LogoutButton");
        findViewById(R.id.section_LogOutDialog).setVisibility(View.VISIBLE);
    }

    public void CloseLogOutDialog(View v) {
        findViewById(R.id.section_LogOutDialog).setVisibility(View.GONE);
    }

    public void OpenHistory(View v) {
        Utils.OpenNewActivity(this, new Intent(this, ProfileHistoryView.class));
    }
    public void OpenFavs(View v) {
        Utils.OpenNewActivity(this, new Intent(this, ProfileFavsView.class));
    }
}
