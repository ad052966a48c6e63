/*
 * Drives the profile area's screens under Robolectric. It covers the profile with its login prompt
 * and two-step logout, the favourites list built from favorite_ preference entries, the
 * benefit-use history read back after a use is posted, and the preferences screen whose switches
 * mirror SDK tags. State is written to shared preferences and SDK tags before each launch. Results
 * are checked through view visibility, the next started activity, stored preferences or tag
 * values. Steps whose effects land on later messages are followed by idling the main looper or by
 * polling with waitFor.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dortaro.moca.MOCA;
import com.norvevia.laterceracom.Activities.MainActivity;
import com.norvevia.laterceracom.Activities.PreferencesView;
import com.norvevia.laterceracom.Activities.ProfileFavsView;
import com.norvevia.laterceracom.Activities.ProfileHistoryView;
import com.norvevia.laterceracom.Activities.ProfileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Profile, favourites, benefit history, preferences. */
@RunWith(RobolectricTestRunner.class)
public class NewsProfileTest extends NewsBase {

    /**
     * Gives the text of the TextView with that id inside a dialog. If the id is missing,
     * findViewById returns null and the call fails with a NullPointerException, so a wrong id
     * shows up as an error and not as an empty string.
     */
    static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void profilePromptsLoginAndLogsOutAfterConfirmation() {
        // With no user_email stored, the profile shows the register-or-login section.
        ProfileView out = launch(ProfileView.class, new Intent());
        assertEquals(View.VISIBLE, out.findViewById(R.id.section_YouNeedToRegisterOrLogin).getVisibility());

        // commit writes synchronously, so the address is in place before the second profile screen
        // is created.
        prefs().edit().putString("user_email", "ana.rojas@example.com").commit();
        ProfileView profile = launch(ProfileView.class, new Intent());
        assertEquals(View.GONE, profile.findViewById(R.id.section_YouNeedToRegisterOrLogin).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.section_LogOutDialog).getVisibility());
        profile.findViewById(R.id.openHistory).performClick();
        assertEquals(".Activities.ProfileHistoryView", started(profile));
        profile.findViewById(R.id.openFavs).performClick();
        assertEquals(".Activities.ProfileFavsView", started(profile));

        // Logging out takes two steps: the button only reveals the confirmation section, and
        // cancelling hides it again while the user stays logged in.
        profile.findViewById(R.id.logOutButton).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.section_LogOutDialog).getVisibility());
        profile.findViewById(R.id.cancelLogOut).performClick();
        assertEquals(View.GONE, profile.findViewById(R.id.section_LogOutDialog).getVisibility());
        assertTrue(Utils.isLogged(profile));

        profile.findViewById(R.id.logOutButton).performClick();
        // Confirming clears the login and returns to the start screen.
        profile.findViewById(R.id.confirmLogOut).performClick();
        assertFalse(Utils.isLogged(profile));
        assertEquals(".Activities.MainActivity", started(profile));
    }

    @Test
    public void favouritesListOpensArticleOrSaysNone() {
        ProfileFavsView empty = launch(ProfileFavsView.class, new Intent());
        // With no favorite_ entries stored, the screen shows a dialog instead of rows; its title
        // view is found through the support library's alertTitle id.
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No tienes favoritos", dialogText(none, android.support.v7.appcompat.R.id.alertTitle));
        none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());

        String title = "Senado aprueba en general la reforma";
        String img = "http://www.newsportal.example/wp-content/uploads/2024/06/politica.jpg";
        // The entry is one comma-separated value: id, Base64 title, image address, category slug,
        // category display name and category address. Base64 output contains no commas, so the
        // title can't break the split; the row shows the decoded title.
        prefs().edit().putString("favorite_101", "101," + Base64.encodeToString(title.getBytes(), Base64.DEFAULT)
                + "," + img + ",politica,Política,http://www.newsportal.example/politica/").commit();
        ProfileFavsView favs = launch(ProfileFavsView.class, new Intent());
        LinearLayout rows = (LinearLayout) favs.findViewById(R.id.content_layout);
        assertEquals(1, rows.getChildCount());
        // The title is the first child of the row's LinearLayout.
        assertEquals(title, ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent article = next(favs);
        assertEquals(101, article.getIntExtra("id", 0));
        assertEquals(img, article.getStringExtra("img"));
        assertEquals("politica", article.getStringExtra("category"));
    }

    @Test
    public void historyListsRecordedUsesOrSaysNone() throws Exception {
        // An address with no recorded uses gets the no-history dialog, which is awaited instead of
        // read right after launch.
        prefs().edit().putString("user_email", "nadie@example.com").commit();
        launch(ProfileHistoryView.class, new Intent());
        waitFor("no-history dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("No tienes Historial", dialogText(ShadowDialog.getLatestDialog(), android.support.v7.appcompat.R.id.alertTitle));

        // A use of benefit 401 at its store code, recorded by the club backend.
        HttpURLConnection use = (HttpURLConnection) new URL("http://api.backend.example/club/useBenefit/").openConnection();
        use.setDoOutput(true);
        try (OutputStream out = use.getOutputStream()) {
            // The body is form-encoded, so %40 is the @ of the address that user_email receives
            // below. The use must be recorded before the history screen is launched and asks for
            // it.
            out.write("id_beneficio=401&cod_comercio=C1052S1&email=pedro.soto%40example.com&monto=1000".getBytes("UTF-8"));
        }
        assertEquals(200, use.getResponseCode());
        prefs().edit().putString("user_email", "pedro.soto@example.com").commit();
        ProfileHistoryView history = launch(ProfileHistoryView.class, new Intent());
        final LinearLayout rows = (LinearLayout) history.findViewById(R.id.content_layout);
        waitFor("history rows", () -> rows.getChildCount() > 0);
        String all = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            all += ((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(0)).getText() + "\n";
        }
        // Each row's first text is followed by a newline, and (?s) lets the dots cross those
        // newlines. The match therefore needs text containing the benefit title's start and a line
        // ending in an hh:mm time, followed by a line reading exactly Aprobado. Passing all as the
        // message prints the rows when the match fails.
        assertTrue(all, all.matches("(?s).*2x1 en caf.*\\d\\d:\\d\\d\nAprobado\n.*"));
    }

    @Test
    public void preferencesStoreTagsAndFirstSection() throws Exception {
        // The welcome screen sets up the sign-in, and is left without registering.
        launch(MainActivity.class, new Intent()).findViewById(R.id.continueWithoutRegister).performClick();
        // The headline sections come from the portal's secciones.json and mundo is the stored
        // first section, so the spinner below has both a list and a preselection.
        prefs().edit().putString("headlines", data(PORTAL + "wp-content/json/secciones.json"))
                .putString("initsection", "mundo").commit();
        // Tags set to 1 before launch are what turn on the news-notifications switch and the
        // schedule-03 switch.
        MOCA.getInstance().addTag("preference_wants_news_notifications", "=1");
        MOCA.getInstance().addTag("preference_notification_schedules_03", "=1");
        PreferencesView view = launch(PreferencesView.class, new Intent());
        // The welcome screen was left without registering, so this screen still offers sign-in.
        assertEquals(View.VISIBLE, view.findViewById(R.id.section_YouNeedToRegisterOrLogin).getVisibility());

        // Switches come back from the SDK tags, and restoring them changes no tag.
        assertTrue(((Switch) view.findViewById(R.id.switch_wantsnewsnotifications)).isChecked());
        assertTrue(((Switch) view.findViewById(R.id.switch_schedule_03)).isChecked());
        assertEquals(1.0, MOCA.getInstance().getTagValue("preference_notification_schedules_03"), 0);
        ((Switch) view.findViewById(R.id.switch_wantsclubnotifications)).setChecked(true);
        assertEquals(1.0, MOCA.getInstance().getTagValue("preference_wants_club_notifications"), 0);

        // The schedule entry opens a sub-panel; back from it returns to the main panel instead of
        // finishing the activity.
        view.findViewById(R.id.notifications_schedule).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.schedulePreferences).getVisibility());
        ((Switch) view.findViewById(R.id.switch_schedule_03)).setChecked(false);
        assertEquals(0.0, MOCA.getInstance().getTagValue("preference_notification_schedules_03"), 0);
        view.onBackPressed();
        assertEquals(View.VISIBLE, view.findViewById(R.id.mainPreferences).getVisibility());
        assertFalse(view.isFinishing());

        // First-section spinner: the "portada" sections, last first; "mundo" preselected.
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_initsection);
        assertEquals(7, spinner.getCount());
        assertEquals("Mundo", spinner.getSelectedItem());
        // The list runs last section first, so position 0 is el-deportivo; the stored value is
        // polled for rather than read at once.
        spinner.setSelection(0);
        waitFor("initsection", () -> "el-deportivo".equals(prefs().getString("initsection", "")));

        // Signing in from here answers to this screen: it gives way to the welcome slider.
        view.openLoginAndRegister(null);
        android.app.AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(signIn).getView()).getChildAt(0)).setText("ana.rojas@example.com");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login answer", view::isFinishing);
        assertEquals(".Activities.SliderView", started(view));
    }
}
