/*
 * Fetches the signed-in user's benefit history from a web API and lists it. GetRecords shows a
 * progress dialog and POSTs the stored email through the shared Volley queue. On a reply it builds
 * one card per entry with title, request date and status. A network error, a false "exito", an
 * empty list or bad JSON all end in RecordFailed, which dismisses the progress dialog and shows a
 * dialog whose OK leaves the screen.
 */
package com.norvevia.laterceracom.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHistoryView extends LTActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    private String API_URL = "https://api.example/club/solicitaHistorial/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_historial);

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
        // The last argument makes the progress dialog indeterminate; it stays until it is
        // dismissed on a reply or in RecordFailed.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Cargando Historial...", true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When no email is stored, an empty string is sent and the server reply decides the
        // outcome.
        final String user_email = preferences.getString("user_email", "");

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        final ProfileHistoryView activity = this;
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first, so the progress dialog closes whatever the parse
                        // result.
                        dialog.dismiss();

                        String _data = response;

                        // Re-read the response text as UTF-8
                        try {
                            // Volley decodes a reply as ISO-8859-1 when no charset is given.
                            // Turning the text back into those bytes and decoding them as UTF-8
                            // recovers accented text that the server sent as UTF-8.
                            _data = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        final LinearLayout content_layout = (LinearLayout)findViewById(R.id.content_layout);

                        try {
                            JSONObject dataObj = new JSONObject(_data);
                            // The reply must be an object with a boolean "exito" and a "historial"
                            // object holding a "beneficio" array. A missing key throws
                            // JSONException, which is handled below as a failure.
                            if (!dataObj.getBoolean("exito")) {
                                RecordFailed(dialog);
                            } else {
                                // An empty history takes the same path as a failed request and
                                // shows the "no history" dialog.
                                if (dataObj.getJSONObject("historial").getJSONArray("beneficio").length() == 0) {
                                    RecordFailed(dialog);
                                } else {
                                    for (int i = 0; i < dataObj.getJSONObject("historial").getJSONArray("beneficio").length(); i++) {
                                        JSONObject _registro = dataObj.getJSONObject("historial").getJSONArray("beneficio").getJSONObject(i);

                                        // The item margin is used for the left, top and right
                                        // margins and all padding; the bottom margin is 0, so
                                        // stacked cards are separated by one gap.
                                        int dimen = (int) activity.getResources().getDimension(R.dimen.feed_item_margin);
                                        LinearLayout _nlayout = new LinearLayout(activity);
                                        LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        _params.setMargins(dimen, dimen, dimen, 0);
                                        _nlayout.setLayoutParams(_params);
                                        _nlayout.setBackground(activity.getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
                                        _nlayout.setPadding(dimen, dimen, dimen, dimen);
                                        TextView text = new TextView(activity);
                                        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        // Each card has three lines: titulo, fechaSol and estado.
                                        // A missing field throws, which stops the loop; cards
                                        // already added stay on screen and the failure dialog
                                        // appears over them.
                                        text.setText(_registro.getString("titulo") + "\n" + _registro.getString("fechaSol") + "\n" + _registro.getString("estado"));
                                        text.setTextColor(Color.BLACK);
                                        _nlayout.addView(text);

                                        // addView
                                        content_layout.addView(_nlayout);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            RecordFailed(dialog);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error takes the same path as an empty history.
                RecordFailed(dialog);
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", user_email);

                return params;
            }
        };

        queue.add(jsonObjRequest);
    }

    /**
     * The single failure path for every case in GetRecords; its OK button calls onBackPressed, so
     * the user leaves the screen after reading the message.
     */
    public void RecordFailed(ProgressDialog dialog) {
        dialog.dismiss();

        new AlertDialog.Builder(this)
                .setTitle("No tienes Historial")
                .setMessage("Lo sentimos, por el momento no tienes registros en tu historial.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();
    }
}
