package com.dortaro.moca.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.ManifestUtils;
import com.dortaro.moca.utils.PlayServicesUtils;

import java.io.IOException;

/**
 * Manages GCM push registration and incoming push messages.
 */
public class PushManager implements PushConstants {
    /**
     * Permission required to receive C2DM(GCM) messages
     */
    public static final String GCM_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";

    private final MOCA.LibContext context;
    private final PushStore pushStore;
    /**
     * An AsyncTask can be executed only once, so stopGcm runs a fresh task each time.
     */
    private StopGcmTask stopGcmTask;
    private final PushNotificationManager notificationManager;

    private boolean gcmRunning = false;

    // Set while the GCM token is being unregistered
    private boolean fUnregistering = false;

    public PushManager(MOCA.LibContext context) {
        this.context = context;

        pushStore = new PushStore();
        pushStore.loadSilent();

        notificationManager = new PushNotificationManager(context);
    }

    /**
     * Returns true only when all of these hold: the GCM dependency is present, Play services
     * reports success, the GCM permission is known, MOCA is initialized with a sender ID, and the
     * installed Play services is new enough. Every other outcome logs a reason and returns false.
     */
    public static boolean isGcmAvailable(Context context) {
        try {
            if (!PlayServicesUtils.isGoogleCloudMessagingDependencyAvailable()) {
                MLog.e("Google Play services for GCM is unavailable.");
            } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                MLog.e("Google Play services is currently unavailable.");
            } else {
                if (!ManifestUtils.isPermissionKnown((Application) context.getApplicationContext(), GCM_PERMISSION)) {
                    MLog.e("%s is unknown to PackageManager. Note that an AVD emulator may not support GCM.", GCM_PERMISSION);
                    MLog.e("If you're running in an emulator, you need to install the appropriate image through the Android SDK and AVM manager. See http://developer.android.com/guide/google/gcm/ for further details.");
                } else {
                    // The sender ID is checked before the version. A missing sender gets a
                    // different message depending on whether automatic push setup is enabled.
                    if (MOCA.initialized() && MOCA.getConfig().getGcmSender() != null) {

                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);

                        // This threshold corresponds to the 8.3+ requirement reported in the log
                        // message below.
                        if (packageInfo.versionCode >= 8300000) {
                            return true; // only returns true if all is ok!
                        } else {
                            MLog.e("Google Play services GCM version is too old. GCM 8.3+ is required (found %s)", packageInfo.versionName);
                        }
                    } else if (MOCA.getLibContext().getConfig().isAutomaticPushSetupEnabled()) {
                        MLog.e("Remote Push Service is active in the configuration, but the GCM Sender ID has not been set.");
                    } else {
                        MLog.e("Remote Push Notifications service is disabled.");
                    }
                }
            }
        } catch (IllegalStateException e) {
            MLog.e("Unable to register with GCM: %s", e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("GCM not available. Package com.google.android.gms not found", e);
        }

        return false;
    }

    public void startGcm() {
        // Refused while a StopGcmTask is still deleting the token; gcmRunning is left unchanged.
        if (fUnregistering) {
            MLog.w("Can't start Push Service, service shutdown is in progress. Try again later.");
        } else {
            MLog.d("Request GCM push registration...");
            PushService.requestPushRegistrationAsync(context.getApplication());
            gcmRunning = true;
        }
    }

    public void stopGcm() {
        // The guard keeps a second task from starting while one still runs. gcmRunning is cleared
        // in either case.
        if (!fUnregistering) {
            fUnregistering = true;
            stopGcmTask = new StopGcmTask();
            stopGcmTask.execute();
            // Stop Push Service
            Context application = context.getApplication();
            application.stopService(new Intent(application, PushService.class));
        }
        gcmRunning = false;
    }

    public boolean isGcmRunning() {
        return gcmRunning;
    }

    /**
     * Note: this method uses a blocking network call, and should not be used in the UI thread
     * <p/>
     * Request a token from GCM and store it locally.
     *
     * @return true if a token was obtained
     */
    public boolean refreshToken() {
        // Makes no network call unless startGcm has run since the last stopGcm.
        if (gcmRunning) {
            MLog.d("PushManager: refresh GCM token");
            if (isGcmAvailable(context.getApplication())) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context.getApplication());
                    // Blocking call. Any failure is logged and refreshToken returns false.
                    String token = instanceID.getToken(context.getGcmSender(), "GCM", null);

                    MLog.i("GCM Push Token: %s", token);
                    updateLocalToken(token);
                    return true;
                } catch (Exception e) {
                    MLog.e("Failed to obtain GCM push token, will try again later", e.getMessage());

                }
            }
        }
        return false;
    }

    /**
     * Update local ("known") token and upload it to the cloud if it changed.
     *
     * @param token New token, null to just delete the local token
     */
    private void updateLocalToken(String token) {
        Instance instance = context.getInstance();
        // The cloud upload happens only when setPushToken reports a change. A null token clears
        // the stored one.
        if (instance.setPushToken(token)) {
            if (token == null) {
                MLog.d("Deleting token from MOCA Cloud");
            } else {
                MLog.d("Uploading changed push registration to cloud.");
            }
            // Send the changes to the cloud
            instance.uploadAsync();
        }
    }

    public void handleGcmMessage(Bundle data) {
        // Messages are dropped while the profile holds no push token.
        if (context.getInstance().getProfile().getPushToken() == null) {
            MLog.e("Received intent from GCM without registering.");
        } else {
            if (data == null) {
                MLog.e("Received intent from GCM without data.");
            } else {
                String from = data.getString("from");
                // A bundle without "from" never matches the configured sender, so it is ignored.
                if (!context.getConfig().getGcmSender().equals(from)) {
                    // Wrong sender
                    MLog.i("Ignoring GCM message from sender: %s", from);
                } else {
                    String messageType = data.getString("message_type");
                    // This notice only reports how many messages GCM dropped; nothing is shown to
                    // the user.
                    if ("deleted_messages".equals(messageType)) {
                        MLog.i("GCM deleted %s pending messages.", data.getString("total_deleted"));
                    } else {
                        processMessage(new PushMessage(data));
                    }
                }
            }
        }
    }

    /**
     * Filters run in this order: duplicate, expired, segment. A message that passes goes to
     * exactly one of: command, custom action or notification.
     */
    private void processMessage(PushMessage message) {
        // If it's a duplicate canonical ID, ignore
        if (!isUniqueCanonicalId(message.getCanonicalPushId())) {
            MLog.i("Received a duplicate push with canonical ID: %s. Ignoring.", message.getCanonicalPushId());
            return;
        }

        // If the push is expired, ignore
        if (message.isExpired()) {
            MLog.d("Received expired push message, ignoring.");
            return;
        }

        // If the push is for a segment we're not a part of, ignore
        if (!acceptSegment(message.getSegmentId())) {
            MLog.v("Skipping message for segment %s", message.getSegmentId());
            return;
        }

        // If it's a command, execute it, and that's all
        if (message.isCommand()) {
            context.getAdmin().executeCommand(message.getCommand());
            return;
        }

        // If it's a custom action, hand it to the proximity manager, and that's all
        if (message.isCustomAction()) {
            context.getProximityManager().handleActionFromPush(message.getAction());
            return;
        }

        // If none of these things, show a notification in the status bar
        notificationManager.showAndBroadcast(message);
    }

    private boolean isUniqueCanonicalId(String canonicalPushId) {

        // A null or empty canonical ID never counts as a duplicate.
        return (canonicalPushId == null || canonicalPushId.isEmpty() || pushStore.isUniqueCanonicalId(canonicalPushId));

    }

    private boolean acceptSegment(String segmentId) {
        // A message with no segment, or an empty one, is accepted by every device.
        return (segmentId == null || segmentId.isEmpty() || context.getProximityManager().acceptSegmentId(segmentId));
    }

    public void handleMessageClicked(Bundle data) {
        boolean handled = false;

        MLog.d("Handle push notification clicked");

        if (data == null) {
            MLog.w("Clicked message is null");
        } else {
            // The open is tracked before the action is resolved, even if nothing handles it.
            context.getTracker().trackPush(true, null, true, context.getApplicationState());
            context.getProfileTracker().trackPushOpened(null);

            // The action ID extra set by sendLocalPush takes precedence over a parcelled
            // PushMessage.
            String actionId = data.getString("com.dortaro.moca.ui.ACTION_ID");
            if (actionId != null) {
                handled = context.getProximityManager().handleActionFromPush(actionId);

            } else {
                PushMessage msg = data.getParcelable("com.moca.push.EXTRA_PUSH_MESSAGE");
                if (msg != null) {
                    handled = context.getProximityManager().handleActionFromPush(msg.getAction());
                }
            }

            // If we haven't been able to handle the push (no action, an unknown action id or content
            // nobody handled), revert to the launcher activity
            if (!handled) {
                Application application = context.getApplication();
                Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
                // The launch intent is null when the app has no launcher activity; then nothing is
                // opened.
                if (launch != null) {
                    application.startActivity(launch);
                }
            }
        }
    }

    public void handleMessageDismissed(Bundle data) {
        /* do nothing */
    }

    public void sendLocalPush(String actionId, String alert, boolean autoDismiss, String category, NotificationCompat.Style style) {
        notificationManager.sendLocalPush(actionId, alert, autoDismiss, category, style);
    }

    /**
     * Deletes the GCM token and clears the local and cloud token in the background.
     */
    protected class StopGcmTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Context application = context.getApplication();

                String senderId = context.getGcmSender();
                InstanceID.getInstance(application).deleteToken(senderId, "GCM");

                // Update server
                updateLocalToken(null);
                MLog.d("GCM token unregistered successfully");
            } catch (IOException e) {
                MLog.e("There was an error unregistering device from GCM " + e);
                MLog.w("Error unregistering token from GCM. Reason: %s", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after success or an IOException, so startGcm is allowed
            // again either way.
            fUnregistering = false;
        }
    }

}
