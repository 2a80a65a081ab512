/*
 * Robolectric tests that drive SnwNdkActivity's push registration through GcmRegister and the GCM
 * services. They read outcomes from the SnwNdk log tag, the stored preferences and the
 * notification channel. start() launches the activity, waits for work queued earlier on
 * AsyncTask's serial executor, then drains the main looper so callbacks posted back have run.
 */
package jp.renlarix.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.renlarix.platform.android.gcm.MyInstanceIDListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SnwNdkActivityTest {

    private static long logged(String message) {
        // Counts exact matches, so a test can require that a line was logged exactly once and not
        // just at least once.
        return ShadowLog.getLogsForTag("SnwNdk").stream().filter(l -> l.msg.equals(message)).count();
    }

    /** Starts the launcher as Android would, and waits for the registration task to end. */
    private static void start() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so onCreate has begun registration before the
        // latch task is queued.
        Robolectric.buildActivity(SnwNdkActivity.class, launch).setup();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this countDown runs only after
        // every task queued earlier has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs callbacks the task posted to the main thread, such as onSuccess.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersOnceAndKeepsTheToken() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With this package installed, registration goes through; the dialog test leaves it out
        // and sees a dialog instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        start();
        NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("push");
        assertEquals("Notifications", channel.getName().toString());
        String token = SnwNdkValue.getInstance().getRegistrationId();
        assertTrue(token.endsWith(":000000000000:GCM"));
        // The stored version is the app's versionCode, 1 in this test setup.
        assertEquals(1, SnwNdkValue.getInstance().getStoredAppVersion());
        assertEquals(1, logged("registration_id changed."));

        // The second start finds the kept token: it logs that nothing changed, the changed count
        // stays 1 and the token is the same.
        start();
        assertEquals(1, logged("registration_id not updated."));
        assertEquals(1, logged("registration_id changed."));
        assertEquals(token, SnwNdkValue.getInstance().getRegistrationId());
    }

    @Test
    public void withoutPlayServicesTheDialogShowsAndCancelDisablesPush() throws Exception {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Counted before cancelling, so only the message the cancel adds is checked.
        long disabled = logged("push notification disabled");
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(disabled + 1, logged("push notification disabled"));
        // Nothing was stored, so the getter returns its empty default.
        assertEquals("", SnwNdkValue.getInstance().getRegistrationId());
        assertFalse(logged("registration_id changed.") > 0);
    }

    @Test
    public void tokenRefreshIsLogged() {
        // Creates the service and sends one start command, which is enough for it to log the
        // refresh once.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        assertEquals(1, logged("onTokenRefresh()"));
    }
}
