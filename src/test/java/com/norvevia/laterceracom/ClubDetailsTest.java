/*
 * Tests of the benefit detail screen against the stub backend. open() builds the intent a list row
 * would send for benefit 403, then waits until the store and commerce lookups have filled the
 * commerce codes. Login and subscriber state live in default shared preferences, written through
 * pref. The tests set them before opening a screen, or before calling useBenefit again on it.
 * shown() reads the visibility of the panels the screen switches between.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gigya.socialize.android.GSAPI;
import com.norvevia.laterceracom.Activities.BenefitsDetailsView;
import com.norvevia.laterceracom.Activities.SliderView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Benefit details - data, store, commerce codes, map, use benefit, login, virtual card. */
@RunWith(RobolectricTestRunner.class)
public class ClubDetailsTest extends ClubBaseTest {

    /** Benefit 403 as a list row sends it: store 303, whose commerce 203 (original id 2210) has stores 4 and 7. */
    private BenefitsDetailsView open() throws Exception {
        JSONObject b = json("api.backend.example/club/benefits/403/index.json");
        Intent i = new Intent().putExtra("id", "403").putExtra("title", b.getString("title"))
                .putExtra("image", b.getString("image")).putExtra("pricetag", b.getString("benefit_label"))
                .putExtra("description", b.getString("description")).putExtra("content", b.getString("content"))
                .putExtra("summary", b.getString("summary")).putExtra("relatedStore", "303");
        final BenefitsDetailsView d = launch(BenefitsDetailsView.class, i);
        // codComercio stays empty until the related store and its commerce have been fetched, so
        // the code checks below need this wait.
        waitFor("store and commerce codes", () -> !d.codComercio.isEmpty());
        return d;
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read as not shown.
     */
    private static boolean shown(BenefitsDetailsView d, int id) {
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void subscriberUsesBenefitWithTheLocalCode() throws Exception {
        pref("user_email", "ana.rojas@example.com");
        pref("user_subscriber", "true");
        final List<String> sent = new ArrayList<String>();
        // Records the URL of every finished request on the app's queue, so the test can later look
        // for the use-benefit call.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> sent.add(r.getUrl()));
        final BenefitsDetailsView d = open();
        // The codes join C, the commerce's original id, S and each store id: 2210 with stores 4
        // and 7 gives C2210S4 and C2210S7, comma-separated.
        assertEquals("C2210S4,C2210S7", d.codComercio);
        assertEquals(View.VISIBLE, d.nearStoreContent.getVisibility());
        assertEquals("Descuento en marcos y cristales con receta.", d.summaryText.getText().toString());
        assertTrue(d.articleConditions.getText().toString().contains("2024-01-01 hasta 2025-12-31"));
        assertEquals("http://www.members.example/beneficios/30-en-lentes-opticos/", d.benefitUrl);

        d.findViewById(R.id.gotoMapBtn).performClick();
        assertTrue(next(d).getDataString().startsWith("geo:0,0?q=-33.429,-70.619 ("));

        shadowOf(d).clickMenuItem(R.id.action_share);
        Intent share = next(d).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(d.benefitUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(d).clickMenuItem(R.id.action_usar_beneficio);
        assertTrue(shown(d, R.id.needConfirm));
        // A lower-case code still validates, so the code comparison ignores case.
        d.inputCodigoLocal.setText("c2210s7");
        d.inputValor.setText("15000");
        d.ConfirmBenefit(null);
        waitFor("benefit validated", () -> shown(d, R.id.validBenefitMsg));
        // The e-mail, code and amount go over TLS.
        assertTrue(sent.contains("https://ltrest.api.example/club/useBenefit/"));
        // Back first closes the confirmation section and leaves the activity running.
        d.onBackPressed();
        assertTrue(!shown(d, R.id.section_YouNeedToConfirmOrShowCard) && !d.isFinishing());
    }

    @Test
    public void benefitWithoutStoreStillShowsItsTexts() throws Exception {
        JSONObject b = json("api.backend.example/club/benefits/412/index.json");
        // No relatedStore extra is sent, so no store lookup happens and codComercio keeps its
        // empty value.
        Intent i = new Intent().putExtra("id", "412").putExtra("title", b.getString("title"))
                .putExtra("image", b.getString("image")).putExtra("pricetag", b.getString("benefit_label"));
        final BenefitsDetailsView d = launch(BenefitsDetailsView.class, i);
        // The summary text comes from a fetch after launch, so the test waits for it to be
        // non-empty.
        waitFor("benefit texts", () -> d.summaryText.getText().length() > 0);
        assertTrue(d.articleConditions.getText().toString().contains("2024-01-01 hasta 2025-12-31"));
        assertEquals("http://www.members.example/beneficios/envio-gratis-tienda-online/", d.benefitUrl);
        assertEquals("", d.codComercio);
    }

    @Test
    public void useBenefitRefusesWhatItMust() throws Exception {
        BenefitsDetailsView anonymous = open();
        // With no user e-mail stored, useBenefit shows the login panel.
        anonymous.useBenefit(null);
        assertTrue(shown(anonymous, R.id.needLogin));

        pref("user_email", "nobody@example.com");
        pref("user_subscriber", "false");
        // A fresh screen is opened after the preferences change, so it reads the non-subscriber
        // state.
        final BenefitsDetailsView d = open();
        d.useBenefit(null);
        assertTrue(shown(d, R.id.needSubscription) && !shown(d, R.id.needLogin));

        // The app thinks it is a subscriber, the club does not: the code is right, the use refused.
        pref("user_subscriber", "true");
        // The subscriber flag changed, and useBenefit is called again on the same screen; the flag
        // is read on each call.
        d.useBenefit(null);
        // A code that is not among this benefit's codes is refused locally with a dialog, before
        // any request.
        d.inputCodigoLocal.setText("C1052S1");
        d.ConfirmBenefit(null);
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        assertEquals("El c\u00f3digo ingresado no corresponde al de este beneficio.",
                ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        wrong.dismiss();

        d.inputCodigoLocal.setText("C2210S4");
        // The right code passes the local check, but the backend refuses the use, and the screen
        // shows the panel asking for the card.
        d.ConfirmBenefit(null);
        waitFor("refusal", () -> shown(d, R.id.needShowCard));

        d.ShowVirtualCard(null);
        // The card download fails with a toast, and the card panel stays hidden.
        assertEquals("Ocurri\u00f3 un error al descargar su tarjeta virtual, intentelo en otro momento.", ShadowToast.getTextOfLatestToast());
        assertTrue(!shown(d, R.id.displayCard));
    }

    @Test
    public void loginFromDetailsStoresProfileAndVirtualCard() throws Exception {
        BenefitsDetailsView d = open();
        // The social login SDK is initialized on this activity before the login form opens.
        GSAPI.getInstance().initialize(d, "test-key");
        d.OpenLogin(null);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<EditText>();
        collect(form.getWindow().getDecorView(), fields);
        // collect walks the form in view order, so the fields hold the e-mail, first name and last
        // name, in that order.
        fields.get(0).setText("pedro.soto@example.com");
        fields.get(1).setText("Pedro");
        fields.get(2).setText("Soto");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logging in stores the profile and then the virtual card code; the wait ends when that
        // code is non-empty.
        waitFor("virtual card", () -> !Utils.GetTarjetaVirtualCode(d).isEmpty());
        assertTrue(Utils.isLogged(d) && Utils.isSubscriptor(d));
        assertEquals(SliderView.class.getName(), next(d).getComponent().getClassName());

        // A new detail screen reads the stored card, so ShowVirtualCard shows the card panel with
        // its image set as background.
        BenefitsDetailsView again = open();
        again.ShowVirtualCard(null);
        assertTrue(shown(again, R.id.displayCard));
        assertTrue(again.imgTarjetaVirtual.getBackground() != null);
    }

    /**
     * Depth-first walk that lists a view before its children, so EditTexts come out in layout
     * order.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
