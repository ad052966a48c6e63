package com.dortaro.moca.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.SystemInfo;

import java.util.Locale;
import java.util.UUID;

/**
 * Manage displaying notifications produced with received push messages.
 */
public class PushNotificationManager {
    private final Application application;
    private final MOCAInstance instance;
    private final MOCAConfig config;
    private int pushIcon;
    private final ProfileTracker profileTracker;

    protected PushNotificationManager(MOCAContext context) {
        this.application = context.getApplication();
        this.instance = context.getInstance();
        this.config = context.getConfig();
        this.profileTracker = context.getProfileTracker();
        // The app icon is used unless moca.CUSTOM_PUSH_ICON overrides it.
        pushIcon = this.application.getApplicationInfo().icon;

        // Replace App icon for a custom drawable
        String customIconIdentifier = config.getCustomProperty("moca.CUSTOM_PUSH_ICON");
        // The property may hold a numeric resource ID or a drawable name. getIdentifier returns 0
        // when no drawable matches, and that 0 is kept.
        if (customIconIdentifier != null) {
            try {
                // Check if it is an actual drawable ID
                pushIcon = Integer.parseInt(customIconIdentifier);
            } catch (Exception e) {
                // Check if it is a drawable name
                try {
                    pushIcon = this.application.getResources().getIdentifier(customIconIdentifier, "drawable", this.application.getPackageName());
                } catch (Exception e1) {
                    MLog.w("Invalid custom icon identifier in %s property", "moca.CUSTOM_PUSH_ICON");
                }
            }
        }
    }

    /**
     * Post a local notification. Note: this method should be used **only for local notifications**.
     */
    public void sendLocalPush(String actionId, String message, boolean autoDismiss, String category, NotificationCompat.Style style) {

        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Intent contentIntent = new Intent(application, MOCAPushReceiver.class);
            // Putting the action ID in the data URI makes intents for different IDs differ under
            // Intent.filterEquals. Each one therefore gets its own PendingIntent despite the
            // shared request code 0.
            contentIntent.setData(Uri.parse("intent://moca/action/" + actionId));
            contentIntent.setAction("com.moca.push.ACTION_PUSH_RECEIVE");
            if ( actionId != null ) {
                contentIntent.putExtra("com.dortaro.moca.ui.ACTION_ID", actionId);
            }
            // With flags 0, an existing matching PendingIntent is reused as it is, together with
            // its original extras.
            PendingIntent contentPendingIntent = PendingIntent.getBroadcast(application, 0, contentIntent, 0);

            // The category falls back to "promo" when none is given.
            Notification notification = createNotification(contentPendingIntent, SystemInfo.getAppName(), message, null, autoDismiss, style, (category == null ? "promo" : category));

            // Tagged by action ID with id 0, so a second local push for the same action replaces
            // the first.
            notificationManager.notify(actionId, 0, notification);
            profileTracker.trackPushDisplayed(actionId);
        }
    }

    /**
     * Display a notification that something has happened. Only user messages (ie 'alert' or 'title_loc') trigger a notification to the user.
     * <p/>
     * If it's a non-user push message (e.g. silent push), a broadcast is sent, but not the displayed notification message.
     */
    public void showAndBroadcast(PushMessage message) {
        // Stays null when there is no user message or showing failed. In that case the broadcast
        // carries no notification ID.
        Integer notificationId = null;
        if (message.hasUserMessage()) {
            // Attempts to show a notification, and updates notificationId
            notificationId = showNotification(message);
        }

        String packageName = MOCA.getPackageName();

        // Send broadcast so the app can process it
        Intent intent = new Intent("com.moca.push.ACTION_PUSH_RECEIVED").putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message).addCategory(packageName).setPackage(packageName);
        if (notificationId != null) {
            // Notification was displayed - add ID so we can dismiss it
            intent.putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
        }
        // Delivered only inside this package and only to receivers holding the MOCA permission.
        application.sendBroadcast(intent, MOCA.getMOCAPermission());
    }

    private boolean isInQuietTime() {
        return false;
    }

    /**
     * Display notification to the user for this push message.
     */
    private Integer showNotification(PushMessage message) {
        try {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String title = Strings.isEmpty(message.getTitle()) ? SystemInfo.getAppName() : message.getTitle();

                // The cast assumes the instance is an Instance. addPushDisplayed supplies the
                // notification ID.
                Integer notificationId = ((Instance) instance).addPushDisplayed();
                Notification notification = createNotification(null, title, message.getAlert(), message.getSubject(), true, null, message.getCategory());

                // If we have quiet times, vibration and sound are disabled in there, otherwise we honor notification configuration
                if (!config.isPushVibrateEnabled() || isInQuietTime()) {
                    notification.vibrate = null;
                    notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
                if (config.isPushSoundEnabled() && !isInQuietTime()) {
                    // Add sound to the sound mask (without removing other options such as e.g. vibrate)
                    notification.defaults |= Notification.DEFAULT_SOUND;
                } else {
                    notification.sound = null;
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                }

                // Both intents share request code 0; they stay separate only through the random
                // category added by createPushIntent.
                notification.contentIntent = PendingIntent.getBroadcast(application, 0, createPushIntent("com.moca.push.ACTION_PUSH_RECEIVE", message, notificationId), 0);
                notification.deleteIntent = PendingIntent.getBroadcast(application, 0, createPushIntent("com.moca.push.ACTION_PUSH_DISMISSED", message, notificationId), 0);

                MLog.d("Posting notification %s with ID %s", notification, notificationId);
                // Tag is the instance ID and the ID is the display counter, so each push gets its
                // own notification.
                notificationManager.notify(instance.getId(), notificationId, notification);
                profileTracker.trackPushDisplayed(null);

                return notificationId;
            }
        } catch (Exception e) {
            MLog.e("Unable to create and display notification.", e);
        }
        return null;
    }

    private Intent createPushIntent(String action, PushMessage message, Integer notificationId) {
        // A unique category keeps each pending intent distinct
        return new Intent(application, MOCAPushReceiver.class).setAction(action)
                .addCategory(UUID.randomUUID().toString()).
                        putExtra("com.moca.push.EXTRA_PUSH_MESSAGE", message).
                        putExtra("com.moca.push.EXTRA_NOTIFICATION_ID", notificationId);
    }

    private Notification createNotification(PendingIntent contentPendingIntent, String title, String message, String subject, boolean autoDismiss, NotificationCompat.Style style, String category) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
                .setContentTitle(title).setContentText(message).setSubText(subject) //Note: subject only shown on expanded view (ICS+)
                .setContentIntent(contentPendingIntent).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(defaultSoundUri).setGroup(SystemInfo.getAppName()).setWhen(System.currentTimeMillis()).setShowWhen(true)
                .setTicker(getTicker(SystemInfo.getAppName())) //Note: Ticker no longer shown in Lollipop.
                .setUsesChronometer(false).setSortKey(String.valueOf(System.currentTimeMillis())).setCategory(category).setStyle(style);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        Notification notification = builder.setAutoCancel(autoDismiss).setLocalOnly(true).setSmallIcon(pushIcon).build();
        notification.flags |= autoDismiss ? Notification.FLAG_AUTO_CANCEL : 0;

        return notification;
    }

    /**
     * Chooses the ticker by default-locale language: es, ca and fr are localized, every other
     * language gets the English form.
     */
    private String getTicker(String messageSource) {
        String displayLanguage = Locale.getDefault().getLanguage();
        if (displayLanguage == null) {
            displayLanguage = "en";
        }
        switch (displayLanguage) {
        case "es":
            return "Mensaje de " + messageSource;

        case "ca":
            return "Missatge de " + messageSource;

        case "fr":
            return "Message du " + messageSource;

        default:
            return messageSource + " message";
        }
    }
}
