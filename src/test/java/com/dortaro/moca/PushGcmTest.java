/*
 * Robolectric tests of the SDK's remote and local push against a stub backend. setUp installs a
 * fake Google Play services package with the GCM receive permission, then restarts the SDK so it
 * sees them. Robolectric only records service starts, so runPushServices builds and runs each
 * recorded PushService start; this is how token registration and message handling go forward. GCM
 * messages go to MOCAPushReceiver as broadcasts. The tests judge the outcome by the notifications
 * in the shadow notification manager and by the count of push-received broadcasts the app sent.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.push.MOCAPushReceiver;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.push.PushService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PushGcmTest {
    private Application app;

    @Before
    public void setUp() {
        Backend.start(new File("stubs/backend/data"), new File(System.getProperty("backend.build.dir", "target")));
        app = RuntimeEnvironment.getApplication();
        // Google Play services present on the device: its package, new enough, and the GCM permission.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 9256000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        PermissionInfo receive = new PermissionInfo();
        receive.name = "com.google.android.c2dm.permission.RECEIVE";
        receive.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).addPermissionInfo(receive);
        // The SDK is restarted only after the fake package and permission exist, so initialization
        // sees them.
        restartSdk();
    }

    @After
    public void tearDown() {
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
    }

    /**
     * Shuts down a running SDK before initializing again; setUp and the segment test both rely on
     * this.
     */
    private void restartSdk() {
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
        MOCA.initializeSDK(app);
    }

    /**
     * Same polling wait as the proximity tests: 10 second limit, idling the main looper and
     * sleeping 50 ms per round.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the PushService starts the SDK asked for, as the system would. */
    private void runPushServices() {
        Intent started;
        // Drains the shadow's queue of started services; starts of any other service are taken off
        // the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (PushService.class.getName().equals(started.getComponent().getClassName())) {
                // Creates the service with the recorded intent and delivers one start command with
                // flags 0 and start id 1.
                Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Enabling remote push queues a PushService start; running it obtains a token, and the wait
     * ends once the token is stored on the instance profile.
     */
    private String registerToken() throws Exception {
        MOCA.setRemotePushEnabled(true);
        runPushServices();
        final Instance instance = (Instance) MOCA.getInstance();
        waitFor(() -> instance.getProfile().getPushToken() != null);
        return instance.getProfile().getPushToken();
    }

    @Test
    public void enablingRemotePushStoresTheTokenOnTheInstanceAndUploadsIt() throws Exception {
        assertTrue(MOCA.isRemotePushAvailable());
        final String token = registerToken();
        // Address of this instance's record in the cloud, read back from the storage manager's
        // JSON.
        final String url = MOCA.getConfig().getCloudUrl() + "/instances/" + MOCA.getInstance().getId();
        // The body is null until the upload lands; the wait ends when the stored pushToken equals
        // the registered token.
        waitFor(() -> {
            String body = StorageManager.getJson(url);
            return body != null && token.equals(new JSONObject(body).optString("pushToken"));
        });
    }

    /**
     * Builds a GCM data bundle; a null argument is still put under its key, and each message
     * shares the same title and alert text.
     */
    private Bundle gcm(String from, String canonicalId, String expiry, String segment) {
        Bundle b = new Bundle();
        b.putString("from", from);
        b.putString("cid", canonicalId);
        b.putString("expiry", expiry);
        b.putString("segment", segment);
        b.putString("title", "Noticias");
        b.putString("alert", "Nuevo beneficio Club");
        return b;
    }

    private void deliver(Bundle message) {
        // Setting the receiver class makes the broadcast explicit. After it, the main looper is
        // idled, the service starts it caused are run, and the looper is idled again so
        // main-thread work from the service completes.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MOCAPushReceiver.class);
        app.sendBroadcast(intent.putExtras(message));
        shadowOf(Looper.getMainLooper()).idle();
        runPushServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow keeps every broadcast sent since the test began, so this count is cumulative
     * across deliveries and SDK restarts.
     */
    private int pushesReceived() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.moca.push.ACTION_PUSH_RECEIVED".equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void gcmMessageShowsNotificationUnlessDuplicateExpiredForeignOrOtherSegment() throws Exception {
        registerToken();
        String sender = MOCA.getConfig().getGcmSender();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message from the configured sender with a new id and no expiry or segment is shown and
        // announced once.
        deliver(gcm(sender, "push-1", null, null));
        assertEquals(1, shadowOf(nm).size());
        assertEquals(1, pushesReceived());
        Intent received = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertNotNull(received.getParcelableExtra("com.moca.push.EXTRA_PUSH_MESSAGE"));

        // Four messages that must be dropped: the same id again, an expiry 60 seconds in the past,
        // an unknown sender, and a segment the instance is not in.
        deliver(gcm(sender, "push-1", null, null));
        deliver(gcm(sender, "push-2", String.valueOf(System.currentTimeMillis() - 60000), null));
        deliver(gcm("someone-else", "push-3", null, null));
        deliver(gcm(sender, "push-4", null, "segment-not-mine"));
        // Both counts staying at 1 show that none of the four produced a notification or a
        // broadcast.
        assertEquals(1, shadowOf(nm).size());
        assertEquals(1, pushesReceived());

        // Canonical ids are remembered across a restart of the SDK (registered again once its
        // shutdown has given up the old token).
        restartSdk();
        registerToken();
        // The id seen before the restart is still dropped, so the cumulative count stays 1.
        deliver(gcm(sender, "push-1", null, null));
        assertEquals(1, pushesReceived());
        // An expiry 60 seconds in the future is still valid, so this message is shown.
        deliver(gcm(sender, "push-5", String.valueOf(System.currentTimeMillis() + 60000), null));
        assertEquals(2, shadowOf(nm).size());
        assertEquals(2, pushesReceived());

        // The cloud puts the instance in a segment by its tags; a message for that segment shows.
        MOCA.getInstance().addTag("preference_wants_news_notifications", "=1");
        // Saving uploads the new tag; the cloud's segment list for the instance is then polled
        // until it includes news_readers.
        MOCA.getInstance().save(null);
        waitFor(() -> MOCA.getInstance().getSegments().contains("news_readers"));
        deliver(gcm(sender, "push-6", null, "news_readers"));
        // The message for the segment the instance has now joined is announced, raising the count
        // to 3.
        assertEquals(3, pushesReceived());
    }

    @Test
    public void stoppingPushTwiceWithoutAStartBetweenRunsAFreshStop() throws Exception {
        registerToken();
        PushManager push = MOCA.getLibContext().getPushManager();
        for (int stop = 0; stop < 2; stop++) {
            // Each round stops GCM, then waits for the stop task before the next round runs.
            push.stopGcm();
            // The stop task's result reaches the main thread before the next serial task runs.
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this latch opens only
            // after the stop task queued before it has finished; idling then delivers the task's
            // result on the main thread.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After two stops in a row, the instance profile no longer holds a push token.
        assertEquals(null, ((Instance) MOCA.getInstance()).getProfile().getPushToken());
    }

    @Test
    public void localPushAutoCancelsOnlyWhenAskedTo() {
        PushManager push = MOCA.getLibContext().getPushManager();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The third argument decides auto-cancel. Each notification is posted under its first
        // argument as tag with id 0, which is how it is read back below.
        push.sendLocalPush("kept", "Nuevo beneficio Club", false, null, null);
        push.sendLocalPush("dismissed", "Nuevo beneficio Club", true, null, null);
        // Masking with FLAG_AUTO_CANCEL isolates that bit: 0 for the kept push, the flag itself
        // for the dismissed one.
        assertEquals(0, shadowOf(nm).getNotification("kept", 0).flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.FLAG_AUTO_CANCEL, shadowOf(nm).getNotification("dismissed", 0).flags & Notification.FLAG_AUTO_CANCEL);
    }
}
