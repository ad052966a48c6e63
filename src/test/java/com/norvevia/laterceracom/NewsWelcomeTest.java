/*
 * Covers the app's first screen and welcome flow under Robolectric. It checks the start-up work
 * done when MainActivity launches: the app singleton, request queue, analytics hit, SDK start,
 * permission request and expiry of cached headlines. It also covers the virtual card fetched for a
 * logged user, the has-account and register panels, the sign-in dialog with accepted and refused
 * addresses, and the nine-page slider. Preferences are written before each launch, and outcomes
 * are read back from preferences, the next started activity, dialogs and toasts.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dortaro.moca.MOCA;
import com.norvevia.laterceracom.Activities.MainActivity;
import com.norvevia.laterceracom.Activities.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, welcome choices, login, welcome slider. */
@RunWith(RobolectricTestRunner.class)
public class NewsWelcomeTest extends NewsBase {

    @Test
    public void startInitializesAppAndDropsExpiredHeadlines() {
        // Headlines stored before the expiry stamp (unset = 0) are dropped; the device clock is now.
        long now = System.currentTimeMillis();
        // Setting the shadow clock to the JVM's current time keeps the app's clock in step with
        // now, so the expiry stamp checked below is measured from now.
        SystemClock.setCurrentTimeMillis(now);
        prefs().edit().putString("headlines", "[]").putString("initsection", "mundo").commit();
        MainActivity main = launch(MainActivity.class, new Intent());

        AppController app = AppController.getInstance();
        assertTrue(app == RuntimeEnvironment.getApplication());
        assertNotNull(app.getRequestQueue());
        assertNotNull(app.getImageLoader());
        // The first analytics hit carries the launched screen's name in its &cd field.
        assertEquals("Activities.MainActivity", app.getDefaultTracker().getHits().get(0).get("&cd"));
        assertTrue(MOCA.initialized());
        assertTrue(MOCA.getApplication() == app);

        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(prefs().contains("headlines"));
        // 3,590,000 ms is ten seconds short of an hour, so the check holds for a stamp set about
        // an hour after the start.
        assertTrue(prefs().getLong("lastSavedHeadline", 0) > now + 3590000);
        // The stored initsection is copied into lastNewsCategory.
        assertEquals("mundo", prefs().getString("lastNewsCategory", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_hasAccountBtns).getVisibility());

        // Within the hour the cached list stays.
        prefs().edit().putString("headlines", "[]").commit();
        // A second launch finds the fresh stamp and leaves the list in place.
        launch(MainActivity.class, new Intent());
        assertEquals("[]", prefs().getString("headlines", null));
    }

    @Test
    public void loggedInUserGetsVirtualCard() throws Exception {
        prefs().edit().putString("user_email", "ana.rojas@example.com").commit();
        launch(MainActivity.class, new Intent());
        // The card code arrives after launch, so it is polled for; an empty code means it has not
        // been received yet.
        waitFor("virtual card", () -> !Utils.GetTarjetaVirtualCode(RuntimeEnvironment.getApplication()).isEmpty());
        assertNotNull(Utils.GetTarjetaVirtual(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void welcomeChoices() {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.hasAccountBtn_no).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_registerBtns).getVisibility());
        // The has-account row turns INVISIBLE and keeps its space, while its text becomes GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_hasAccountBtns).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hasAccountText).getVisibility());

        main.findViewById(R.id.whyRegisterBtn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_whyRegister).getVisibility());

        // Continuing without registering opens the news screen and finishes this one.
        main.findViewById(R.id.continueWithoutRegister).performClick();
        assertEquals(".Activities.NewsView", started(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void registerThroughSignInDialogStoresUserAndOpensSlider() throws Exception {
        final MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.hasAccountBtn_no).performClick();
        main.findViewById(R.id.registerBtn).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // Values are set by child index, so the form's fields must be in this order: e-mail, first
        // name, last name, gender, birth date.
        String[] typed = {"pedro.soto@example.com", "Pedro", "Soto", "m", "03-04-1985"};
        for (int i = 0; i < typed.length; i++) ((EditText) form.getChildAt(i)).setText(typed[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda hand out the intent it found, so the assertion below
        // checks that same started activity.
        Intent[] opened = new Intent[1];
        waitFor("login answer", () -> (opened[0] = next(main)) != null);
        assertEquals(".Activities.SliderView", opened[0].getComponent().getShortClassName());
        assertTrue(main.isFinishing());
        assertEquals("pedro.soto@example.com", prefs().getString("user_email", null));
        // The subscriber flag is stored as the string true, not as a boolean.
        assertEquals("true", prefs().getString("user_subscriber", null));
        assertTrue(Utils.isLogged(main) && Utils.isSubscriptor(main));
        // Registering also leads to the virtual card being fetched.
        waitFor("virtual card", () -> !Utils.GetTarjetaVirtualCode(main).isEmpty());
    }

    @Test
    public void refusedLoginsEachCloseTheWaitAndSaySo() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.hasAccountBtn_no).performClick();
        for (int attempt = 0; attempt < 5; attempt++) {
            main.findViewById(R.id.registerBtn).performClick();
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((LinearLayout) shadowOf(form).getView()).getChildAt(0)).setText("pedro.soto");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling first runs what the click posted, so getLatestDialog returns the waiting
            // dialog and not the sign-in form.
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog wait = ShadowDialog.getLatestDialog();
            waitFor("refusal " + attempt, () -> !wait.isShowing());
        }
        // One toast per refusal: five attempts give five toasts, the last with the invalid-user
        // text.
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("Usuario Invalido, intentelo nuevamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sliderShowsNinePagesStepsBackAndExits() {
        SliderView slider = launch(SliderView.class, new Intent());
        ViewPager pager = (ViewPager) slider.findViewById(R.id.pager);
        // Nine pages, so positions run from 0 to 8.
        assertEquals(9, pager.getAdapter().getCount());

        slider.findViewById(R.id.showSliderTutorial).performClick();
        assertEquals(View.GONE, slider.findViewById(R.id.welcomeTutorial).getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());

        pager.setCurrentItem(3);
        // Back from page 3 steps to page 2 and keeps the activity open.
        slider.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(slider.isFinishing());

        pager.setCurrentItem(8);
        // Idling runs the work the page change posted before the exit button on the last page is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        slider.findViewById(R.id.exitSlider).performClick();
        assertEquals(".Activities.NewsView", started(slider));

        // Skipping also opens the news screen, and back on page 0 finishes the slider.
        slider.findViewById(R.id.skipTutorial).performClick();
        assertEquals(".Activities.NewsView", started(slider));
        pager.setCurrentItem(0);
        slider.onBackPressed();
        assertTrue(slider.isFinishing());
    }
}
