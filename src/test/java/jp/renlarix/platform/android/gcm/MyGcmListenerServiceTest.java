/*
 * Sends three messages through one MyGcmListenerService instance. Each must post its own
 * notification on the push channel, titled SnwNdk, whose tap opens SnwNdkActivity.
 */
package jp.renlarix.platform.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Test
    public void eachMessagePostsANotificationThatOpensTheLauncher() {
        ServiceController<MyGcmListenerService> service = Robolectric.buildService(MyGcmListenerService.class).create();
        service.withIntent(new Intent().putExtra("from", "123").putExtra("message", "hello")).startCommand(0, 1);
        service.withIntent(new Intent().putExtra("from", "/topics/news").putExtra("message", "second")).startCommand(0, 2);
        // The third intent carries no message extra; it still posts, with null text.
        service.withIntent(new Intent().putExtra("from", "123")).startCommand(0, 3);

        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications();
        // Three notifications rather than one means each post kept its own entry and did not
        // replace an earlier one.
        assertEquals(3, posted.size());
        // The texts are compared as a set, so the order of posting is not checked.
        Set<Object> texts = new HashSet<>();
        for (Notification notification : posted) {
            assertEquals("SnwNdk", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertEquals("push", notification.getChannelId());
            // The content intent's saved intent names the launcher activity as its component.
            assertEquals("jp.renlarix.ndk.SnwNdkActivity",
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList("hello", "second", null)), texts);
    }
}
