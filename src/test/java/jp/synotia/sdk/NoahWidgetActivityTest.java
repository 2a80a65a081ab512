/*
 * Robolectric tests for NoahWidgetActivity: the panel layout and page load, the open and close
 * animations, link handling, leaving the screen, and a failed image. Images are small PNG files in
 * a temporary folder, passed as file URIs, so WidgetImageLoader reads them on a real worker
 * thread. start() polls the main looper until a WebView exists or a dialog appears. Results are
 * seen through the debug lines WidgetManager.ResultHandler logs under SynotiaSdk.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NoahWidgetActivityTest {
    /**
     * The exact line ResultHandler logs for the cancel result, with an empty link.
     */
    private static final String CANCEL = "widget result what=15 result=900 link=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<NoahWidgetActivity> controller;

    private String png(String name) throws Exception {
        File file = folder.newFile(name);
        // A blank 40 by 30 ARGB image, which BitmapFactory decodes to a non-null bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", file);
        // A file: URI, which new URL(...).openStream() in the loader can read.
        return file.toURI().toString();
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("SynotiaSdk").stream().filter(l -> l.msg.equals(message)).count();
    }

    /** Starts the widget without the given extras and waits until its images have loaded, or failed to. */
    private NoahWidgetActivity start(String backImageUrl, String... leftOut) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahWidgetActivity.class)
                .putExtra("uid", "u1").putExtra("orientation", -1).putExtra("background_color", "#FF336699")
                .putExtra("widget_url", "file:///android_asset/widget.html").putExtra("is_no_title", true)
                .putExtra("window_flags", 0).putExtra("title_text", "Widget")
                .putExtra("back_image_url", backImageUrl).putExtra("close_image_url", png("close.png"));
        // Lets a test drop extras such as background_color to check what happens without them.
        for (String name : leftOut) {
            intent.removeExtra(name);
        }
        controller = Robolectric.buildActivity(NoahWidgetActivity.class, intent).setup().windowFocusChanged(true);
        NoahWidgetActivity activity = controller.get();
        // Polls up to 250 times at 20 ms, about 5 seconds, because the images load off the main
        // thread; each round runs any handler messages posted meanwhile.
        for (int i = 0; i < 250 && activity.webView == null && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void animate() {
        // Advances the main looper clock by 500 ms, which the tests rely on to run a pending
        // animation to its end and fire its listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void panelOpensWithThePageAndTheCloseButtonCancels() throws Exception {
        NoahWidgetActivity activity = start(png("back.png"));
        View layout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_layout", "id", activity.getPackageName()));
        // The WebView is 0.8 of the layout width, truncated; for example, a 480-wide layout gives
        // 384.
        assertEquals((int) (0.8F * layout.getWidth()), (int) activity.webWidth);
        // Height is width times 1.333: 384 gives 511.872, compared as 511.
        assertEquals((int) (activity.webWidth * 1.333F), (int) activity.webHeight);
        assertEquals("file:///android_asset/widget.html", shadowOf(activity.webView).getLastLoadedUrl());

        animate();
        // The open animation's end listener has set webViewReady and made the WebView visible.
        assertTrue(activity.webViewReady);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_close_button", "id", activity.getPackageName())).performClick();
        animate();
        assertTrue(activity.isFinishing());
        assertEquals(1, logged(CANCEL));
        // Pausing after the close must not log the cancel result a second time.
        controller.pause();
        assertEquals(1, logged(CANCEL));
    }

    @Test
    public void withoutABackgroundColourThePanelIsDimmedBlack() throws Exception {
        NoahWidgetActivity activity = start(png("back.png"), "background_color");
        View layout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_layout", "id", activity.getPackageName()));
        // 0xCC000000 is black at alpha 0xCC, the background used when no background_color is
        // given.
        assertEquals(0xCC000000, ((ColorDrawable) layout.getBackground()).getColor());
    }

    @Test
    public void linksCloseTheWidgetAndOpenBrowserLinksOpen() throws Exception {
        NoahWidgetActivity activity = start(png("back.png"));
        animate();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A plain web URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/next.html"));
        // open-browser: and market: links are both taken over, but only the first closes the
        // widget and reaches the message.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "open-browser:https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=x"));
        animate();
        assertTrue(activity.isFinishing());
        assertEquals(1, logged("widget result what=15 result=900 link=open-browser:https://example.com/"));
        // ResultHandler stripped the open-browser: prefix before opening the link.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/"), opened.getData());
        // Only one activity was started, so the market link opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offerLinksOnlyGoOutInTheMessage() throws Exception {
        NoahWidgetActivity activity = start(png("back.png"));
        // open-offer: is taken over and closes the widget, but ResultHandler has no case for it,
        // so nothing is started.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "open-offer:42"));
        animate();
        assertEquals(1, logged("widget result what=15 result=900 link=open-offer:42"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavingSendsTheCancelResultOnce() throws Exception {
        NoahWidgetActivity activity = start(png("back.png"));
        // Pausing alone finishes the widget with the cancel result.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A further resume and pause must not send the result again.
        controller.resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged(CANCEL));
    }

    @Test
    public void anImageThatFailsShowsTheErrorDialogWhoseOkCloses() throws Exception {
        // Points at a file that was never written, so openStream fails and the error handler runs.
        NoahWidgetActivity activity = start(new File(folder.getRoot(), "missing.png").toURI().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // No WebView was built, because the loaded handler never ran.
        assertNull(activity.webView);
        assertEquals("The widget could not be loaded.", shadowOf(dialog).getMessage().toString());
        // OK goes through ErrorDialogClickListener to the close animation, after which the cancel
        // result is logged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        animate();
        assertTrue(activity.isFinishing());
        assertEquals(1, logged(CANCEL));
    }
}
