// Stand-in for the Gigya SDK's GSAPI: no sign-in service is reached. initialize() starts following the
// app's resumed activity; showPluginDialog() shows a plain form on it where the user types e-mail,
// first and last name, gender and birth date; its login button hands that profile, with a UID made
// from the e-mail, to the accounts event listener's onLogin.
package com.gigya.socialize.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.UUID;

public class GSAPI {

    private static final GSAPI instance = new GSAPI();

    private Application application;
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);
    private GSAccountsEventListener accountsEventListener;

    private final Application.ActivityLifecycleCallbacks follower = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity activity) { resumed = new WeakReference<Activity>(activity); }
        @Override public void onActivityPaused(Activity activity) { if (resumed.get() == activity) resumed.clear(); }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    public static GSAPI getInstance() {
        return instance;
    }

    /**
     * The apiKey argument is ignored here, while the real SDK keeps it to identify the site in its
     * calls to the Gigya service; this stub only tracks the application and the current activity.
     */
    public void initialize(Context context, String apiKey) {
        Application app = (Application) context.getApplicationContext();
        if (app != application) {
            if (application != null) application.unregisterActivityLifecycleCallbacks(follower);
            application = app;
            app.registerActivityLifecycleCallbacks(follower);
        }
        if (context instanceof Activity) resumed = new WeakReference<Activity>((Activity) context);
    }

    public void setAccountsEventListener(GSAccountsEventListener listener) {
        accountsEventListener = listener;
    }

    /**
     * Unlike the real SDK, which loads the named plugin's web screens from the Gigya service, this
     * stub ignores the plugin name and shows a local form. It reads only startScreen from params,
     * and returns without a callback when no live resumed activity is known.
     */
    public void showPluginDialog(String plugin, GSObject params, final GSPluginListener pluginListener,
                                 final GSDialogListener dialogListener) {
        final Activity activity = resumed.get();
        if (activity == null || activity.isFinishing()) return;

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText email = field(form, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText firstName = field(form, "Nombre", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText lastName = field(form, "Apellido", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText gender = field(form, "Género (m/f)", InputType.TYPE_TEXT_VARIATION_NORMAL);
        final EditText birthDate = field(form, "Fecha de nacimiento (dd-mm-aaaa)", InputType.TYPE_TEXT_VARIATION_NORMAL);
        final GSPluginFragment screen = new GSPluginFragment();
        final boolean[] loggedIn = {false};

        String start = "";
        try {
            start = params.getString("startScreen");
        } catch (Exception ignored) {
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(start.contains("register") ? "Registro" : "Ingresar")
                .setView(form)
                .setPositiveButton("Ingresar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        loggedIn[0] = true;
                        GSObject user = user(email.getText().toString().trim(), firstName.getText().toString().trim(),
                                lastName.getText().toString().trim(), gender.getText().toString().trim(),
                                birthDate.getText().toString().trim());
                        if (accountsEventListener != null) accountsEventListener.onLogin(user, activity);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialogListener != null) dialogListener.onDismiss(!loggedIn[0], null);
            }
        });
        dialog.show();
        if (pluginListener != null) pluginListener.onLoad(screen, new GSObject());
    }

    private static EditText field(LinearLayout form, String hint, int variation) {
        EditText field = new EditText(form.getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        form.addView(field);
        return field;
    }

    /** The account as the sign-in service would give it: UID plus profile; a birth date typed as
     *  day, month and year (split by '-', '/' or '.') gives birthDay, birthMonth and birthYear. */
    private static GSObject user(String email, String firstName, String lastName, String gender, String birthDate) {
        GSObject profile = new GSObject();
        profile.put("email", email);
        profile.put("firstName", firstName);
        profile.put("lastName", lastName);
        if (!gender.isEmpty()) profile.put("gender", gender);
        String[] date = birthDate.split("[-/.]");
        if (date.length == 3) {
            profile.put("birthDay", date[0].trim());
            profile.put("birthMonth", date[1].trim());
            profile.put("birthYear", date[2].trim());
        }
        GSObject user = new GSObject();
        // The real service assigns the UID itself. Here it is a name-based UUID of the lowercased
        // e-mail with its dashes removed, so the same address always gives the same UID.
        user.put("UID", UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(Charset.forName("UTF-8")))
                .toString().replace("-", ""));
        user.put("profile", profile);
        return user;
    }
}
