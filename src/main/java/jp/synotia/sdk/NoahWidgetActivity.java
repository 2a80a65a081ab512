/*
 * Displays a web page as a centered card over a translucent backdrop, rotated to match a requested
 * orientation, and reports how it was left. onCreate reads its settings from intent extras, hides
 * the title or goes fullscreen when asked, and pins the activity to its current rotation. On the
 * first focus change an image loader is submitted to a thread pool with two handlers built on this
 * activity; setupWidgetView then sizes and rotates the layout, scales the back and close images,
 * starts the open animation and loads widgetUrl in a new WebView. The static helpers take the
 * activity explicitly and change its package-private flags: closeAnimating guards the close
 * animation and link handling, webViewReady gates showing the WebView, and resultReturned tells
 * onPause whether a cancel result still has to be sent.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.synotia.sdk.internal.util.BitmapUtil;
import jp.synotia.sdk.internal.util.Logger;
import jp.synotia.sdk.internal.util.ThreadPool;

public class NoahWidgetActivity extends Activity {

    static String errMessageKey = "err_message";
    WebView webView = null;

    /**
     * Always the same object as this; it is passed where an activity reference is needed, to
     * DeviceUtil.isTablet and to the image loader.
     */
    NoahWidgetActivity selfActivity = this;
    private String uid = null;
    /**
     * ウィジェットのURL。<BR/>
     */
    String widgetUrl = null;

    Bitmap backImageBitmap = null;
    Bitmap closeImageBitmap = null;

    private String backImageUrl = null;
    private String closeImageUrl = null;

    /**
     * While false, onPause treats leaving the screen as a cancellation, sends result 900 and
     * finishes; setResultReturned sets it.
     */
    boolean resultReturned = false;

    /**
     * Stays -1 when the intent has no value; in setupWidgetView 0 to 3 pick a target rotation, 6
     * means the current rotation, and any other value falls back to the screen configuration.
     */
    int orientation = -1;

    /**
     * WebViewの準備ができているかどうか
     */
    boolean webViewReady = false;

    private boolean noTitle = false;
    private boolean started = false;
    /**
     * Set once the close animation starts; from then on a second close is ignored and the WebView
     * client blocks every navigation.
     */
    boolean closeAnimating = false;

    private int windowFlags = 0;

    /**
     * Result to deliver, built either by sendResult or by the WebView client when a link leaves
     * the widget.
     */
    Message message = null;
    WidgetManager.ResultHandler messageSender = null;

    RelativeLayout viewLayout = null;

    /**
     * Pixel size of the widget card, computed in setupWidgetView and reused for the back image and
     * WebView margins.
     */
    float webWidth = 0;
    float webHeight = 0;

    /**
     * Only the RGB part is used: setupWidgetView replaces the alpha of any color with 204.
     */
    String backgroundColor = "#CC000000";

    /**
     * Both handlers hold this activity and are handed to the image loader started from
     * onWindowFocusChanged.
     */
    private Handler imageLoadedHandler = new WidgetImageLoadedHandler(this);

    private Handler errorHandler = new WidgetErrorHandler(this);

    public static final class ErrorDialogFragment extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            // Strings are looked up by name in the host app's resources; the OK button is wired to
            // ErrorDialogClickListener with this dialog fragment.
            int titleRes = getResources().getIdentifier("jp_synotia_sdk_widget_err_title", "string", getActivity().getPackageName());
            int msgRes = getResources().getIdentifier("jp_synotia_sdk_widget_err_message", "string", getActivity().getPackageName());
            int okButtonRes = getResources().getIdentifier("jp_synotia_sdk_widget_err_ok_button", "string", getActivity().getPackageName());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(titleRes).setMessage(msgRes)
                    .setPositiveButton(okButtonRes, new ErrorDialogClickListener(this));
            return builder.create();
        }
    }

    /**
     * Always returns true, so the return value carries no information.
     */
    static boolean setResultReturned(NoahWidgetActivity activity) {
        activity.resultReturned = true;
        return true;
    }

    static boolean setWebViewReady(NoahWidgetActivity activity) {
        activity.webViewReady = true;
        return true;
    }

    /**
     * WebViewの準備ができていれば表示する
     */
    static void showWebViewIfReady(NoahWidgetActivity activity) {
        if (activity.webViewReady) {
            activity.webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ウィジェットを閉じるアニメーションを開始
     */
    static void startCloseAnimation(NoahWidgetActivity activity) {
        // Repeated calls are ignored once the flag is set; the flag is not cleared in this class.
        if (!activity.closeAnimating) {
            activity.closeAnimating = true;

            // viewLayout is only filled by setupWidgetView, so it is looked up here when closing
            // starts before setup has run.
            if(activity.viewLayout == null) {
                activity.viewLayout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", activity.getPackageName()));
            }

            // Shrinks the card from full size to nothing about its center in 200 ms; setFillAfter
            // keeps it collapsed after the end so it does not flash back at full size while the
            // listener acts.
            ScaleAnimation widgetCloseAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            widgetCloseAnimation.setAnimationListener(new WidgetCloseAnimationListener(activity));
            widgetCloseAnimation.setStartOffset(0);
            widgetCloseAnimation.setDuration(200);
            widgetCloseAnimation.setFillAfter(true);
            activity.viewLayout.startAnimation(widgetCloseAnimation);
        }
    }

    /**
     * 画面の向きに合わせてウィジェットのレイアウトとWebViewを設定
     */
    static void setupWidgetView(NoahWidgetActivity activity) {
        RelativeLayout layout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_layout", "id", activity.getPackageName()));
        try {
            // An unparseable color string falls back to black; either way the backdrop uses alpha
            // 204.
            int color = Color.parseColor(activity.backgroundColor);
            layout.setBackgroundColor(Color.argb(204, Color.red(color), Color.green(color), Color.blue(color)));
        } catch (IllegalArgumentException e) {
            layout.setBackgroundColor(Color.argb(204, 0, 0, 0));
        }

        // Value 6 is replaced by the current rotation code, so the card follows the way the device
        // is held.
        int requestedOrientation = activity.orientation;
        if (requestedOrientation == 6) {
            // 現在の画面の向きに合わせる
            requestedOrientation = activity.getRotationCode();
        }

        int rotationDegree;
        // This angle cancels the current display rotation: rotation code 1 gives -90 and code 3
        // gives -270.
        switch (activity.getRotationCode()) {
        case 1:
            rotationDegree = -90;
            break;
        case 2:
            rotationDegree = -180;
            break;
        case 3:
            rotationDegree = -270;
            break;
        default:
            rotationDegree = 0;
            break;
        }

        // Relies on the layout having been measured; before layout getWidth and getHeight return 0
        // and the card gets size 0.
        final int screenOrientation = activity.getResources().getConfiguration().orientation;
        int width;
        int height;
        // Each target adds its own angle and decides whether width and height are swapped relative
        // to the layout's real size. Example: device in landscape (code 1, angle -90) with target
        // 0 on a 1920x1080 layout gives angle -90 and width 1080, height 1920; target 1 gives
        // angle 0 and keeps 1920x1080.
        switch (requestedOrientation) {
        case 0:
            layout.setRotation(rotationDegree);
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = layout.getWidth();
                height = layout.getHeight();
            } else {
                width = layout.getHeight();
                height = layout.getWidth();
            }
            break;
        case 1:
            rotationDegree += 90;
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = layout.getHeight();
                height = layout.getWidth();
            } else {
                width = layout.getWidth();
                height = layout.getHeight();
            }
            break;
        case 2:
            rotationDegree += 180;
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = layout.getWidth();
                height = layout.getHeight();
            } else {
                width = layout.getHeight();
                height = layout.getWidth();
            }
            break;
        case 3:
            rotationDegree += 270;
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = layout.getHeight();
                height = layout.getWidth();
            } else {
                width = layout.getWidth();
                height = layout.getHeight();
            }
            break;
        default:
            // For targets outside 0 to 3, portrait keeps the compensating angle, landscape adds 90
            // and swaps sides, and any other configuration yields a zero size.
            switch (screenOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layout.setRotation(rotationDegree);
                width = layout.getWidth();
                height = layout.getHeight();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                width = layout.getHeight();
                height = layout.getWidth();
                rotationDegree += 90;
                break;
            default:
                width = 0;
                height = 0;
                break;
            }
            break;
        }

        // ウィジェットのサイズ (縦横比 4:3)
        float ratio = DeviceUtil.isTablet(activity.selfActivity) ? 0.6F : 0.8F;
        int widgetWidth;
        int widgetHeight;
        if (width < height) {
            widgetWidth = (int)(ratio * width);
            widgetHeight = (int)(widgetWidth * 1.333F);
        } else {
            widgetHeight = (int)(ratio * height);
            widgetWidth = (int)(widgetHeight * 1.333F);
        }
        activity.webWidth = widgetWidth;
        activity.webHeight = widgetHeight;

        // True only when both sides were exchanged, so a square layout or an unswapped one gets no
        // margin shift.
        boolean swapped = height != layout.getHeight() && width != layout.getWidth();
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);
        if (swapped) {
            ((ViewGroup.MarginLayoutParams)layout.getLayoutParams()).setMargins(height / 2 - width / 2, width / 2 - height / 2, 0, 0);
        }
        layout.setRotation(rotationDegree);

        // 背景画像
        ImageView backImage = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_back_image", "id", activity.getPackageName()));
        // The back image is stretched to the card size and centered by margins of half the
        // leftover space on each axis.
        backImage.setImageBitmap(BitmapUtil.scale(activity.backImageBitmap, activity.webWidth, activity.webHeight));
        ViewGroup.MarginLayoutParams backImageParams = (ViewGroup.MarginLayoutParams)backImage.getLayoutParams();
        backImageParams.setMargins((int)((width - activity.webWidth) / 2.0F), (int)((height - activity.webHeight) / 2.0F), 0, 0);
        backImage.setLayoutParams(backImageParams);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // 開くアニメーション
        activity.viewLayout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", activity.getPackageName()));
        // Grows the card from half size to full size about its center over 200 ms, slowing toward
        // the end.
        ScaleAnimation widgetOpenAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        widgetOpenAnimation.setAnimationListener(new WidgetOpenAnimationListener(activity));
        widgetOpenAnimation.setStartOffset(0);
        widgetOpenAnimation.setDuration(200);
        widgetOpenAnimation.setInterpolator(new DecelerateInterpolator());
        activity.viewLayout.startAnimation(widgetOpenAnimation);

        // 閉じるボタン
        ImageButton closeButton = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_close_button", "id", activity.getPackageName()));
        // The close button image is 22 density-independent pixels square, converted to pixels with
        // the display density.
        closeButton.setImageBitmap(BitmapUtil.scale(activity.closeImageBitmap, (int)(metrics.density * 22.0F), (int)(metrics.density * 22.0F)));
        closeButton.setOnClickListener(new CloseButtonClickListener(activity));

        // WebView
        activity.webView = new WebView(activity);
        activity.webView.setWebViewClient(activity.new WidgetWebViewClient());
        activity.webView.getSettings().setLoadWithOverviewMode(true);
        activity.webView.getSettings().setUseWideViewPort(true);
        activity.webView.setBackgroundColor(Color.TRANSPARENT);
        activity.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        activity.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.loadUrl(activity.widgetUrl);

        RelativeLayout webViewLayout = activity.findViewById(activity.getResources().getIdentifier("jp_synotia_sdk_widget_webview_layout", "id", activity.getPackageName()));
        ViewGroup.MarginLayoutParams webViewParams = (ViewGroup.MarginLayoutParams)webViewLayout.getLayoutParams();
        // The page is inset by 5% of the card width on each side, 10% of the height at the top and
        // 7% at the bottom; a 864x1151 card gives 43, 115 and 80 pixels.
        int sideMargin = (int)(activity.webWidth * 0.05);
        webViewParams.setMargins(sideMargin, (int)(activity.webHeight * 0.1), sideMargin, (int)(activity.webHeight * 0.07));
        webViewLayout.setLayoutParams(webViewParams);
        webViewLayout.addView(activity.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * キャンセル結果のメッセージを作成
     */
    final void sendResult() {
        // The message is only prepared here, with what 15, result 900 and an empty link; it is
        // sent by the caller, as onPause does.
        message = new Message();
        message.what = 15;
        Bundle bundle = new Bundle();
        bundle.putInt("result", 900);
        bundle.putString("link", "");
        message.setData(bundle);
        WidgetManager.onWidgetClosing();
    }

    /**
     * スクリーンの向きを取得
     * @return スクリーンの向きの値 (0,1,2,3)
     */
    final int getRotationCode() {
        // Combines the display rotation with the configured orientation, so the same rotation can
        // give two codes. Example: ROTATION_90 gives 1 when the configuration is landscape and 2
        // when it is portrait; unknown rotation values are handled like ROTATION_0.
        int rotationCode = 0;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        final Configuration conf = getResources().getConfiguration();
        final int orientation = conf.orientation;

        // rotationCodeの説明
        // ノーマルの縦向き : 0
        // ノーマルの横向き : 1
        // リバースの縦向き : 2
        // リバースの横向き : 3
        switch(rotation) {
        case Surface.ROTATION_0:
        default:
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotationCode = 1;
            } else {
                rotationCode = 0;
            }
            break;
        case Surface.ROTATION_90:
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotationCode = 1;
            } else {
                rotationCode = 2;
            }
            break;
        case Surface.ROTATION_180:
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotationCode = 3;
            } else {
                rotationCode = 2;
            }
            break;
        case Surface.ROTATION_270:
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotationCode = 3;
            } else {
                rotationCode = 0;
            }
            break;
        }
        return rotationCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // Defaults to -1 when the extra is missing, which selects the fallback branch in
        // setupWidgetView.
        orientation = intent.getIntExtra("orientation", -1);
        // The default background color is kept unless the intent supplies one.
        if (intent.getStringExtra("background_color") != null) {
            backgroundColor = intent.getStringExtra("background_color");
        }
        widgetUrl = intent.getStringExtra("widget_url");
        noTitle = intent.getBooleanExtra("is_no_title", false);
        windowFlags = intent.getIntExtra("window_flags", 0);

        setTitle(intent.getStringExtra("title_text"));

        // タイトルなし
        if(noTitle) {
            // requestWindowFeature has to be called before setContentView, which is why this runs
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // フルスクリーンを指定
        if ((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(getResources().getIdentifier("jp_synotia_sdk_widget", "layout", getPackageName()));

        backImageUrl = intent.getStringExtra("back_image_url");
        closeImageUrl = intent.getStringExtra("close_image_url");
        // Pins the activity to the rotation it opened in, so later device rotation does not change
        // its orientation while the widget is shown.
        switch(getRotationCode()) {
        case 0:
        default:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 1:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 2:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case 3:
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView stays null until setupWidgetView has run, so resuming before that does nothing
        // here.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen without a result counts as a cancel: result 900 with an empty link is
        // built and the activity finishes. The null check on messageSender means the message is
        // sent at most once for this activity.
        if(!resultReturned) {
            sendResult();
            if (messageSender == null) {
                messageSender = new WidgetManager.ResultHandler();
                messageSender.sendMessage(message);
            }
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The image loader is submitted only on the first focus change, whether focus was gained
        // or lost.
        if (!started) {
            started = true;
            ThreadPool.getExecutor().submit(new WidgetImageLoader(this, selfActivity, backImageUrl, imageLoadedHandler, closeImageUrl, errorHandler));
        }
    }

    private final class WidgetWebViewClient extends WebViewClient {
        /**
         * WebViewがURLを開こうとしたタイミングで呼ばれるコールバックメソッドです。<BR/>
         * ブラウザやマーケットを開くURLの場合は、結果のメッセージを設定してウィジェットを閉じます。<BR/>
         * <BR/>
         * それ以外のURLの場合は、
         * 特に処理は何もせずに読み込みを継続します。<BR/>
         *
         * @param view WebViewのインスタンス
         * @param url WebViewが開こうとしているURL
         * @return WebViewで読み込みを行わない場合はtrue
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log(false, "WebView.shouldOverrideUrlLoading:" + url);

            // Once closing has begun, every URL is blocked so the page cannot navigate during the
            // animation.
            if(closeAnimating) return true;

            // URLs with these prefixes leave the widget: the URL is stored as the link with result
            // 900 and the close animation starts; the message is not sent in this method.
            boolean isSysScheme = url.startsWith("open-browser:")
                    || url.startsWith("open-offer:")
                    || url.startsWith("open-offer-detail:")
                    || url.startsWith("market:")
                    || url.startsWith("http://market.android.com")
                    || url.startsWith("https://play.google.com");
            if(isSysScheme) {
                // ブラウザやマーケットを開く場合
                message = new Message();
                message.what = 15;
                Bundle bundle = new Bundle();
                bundle.putInt("result", 900);
                bundle.putString("link", url);
                message.setData(bundle);

                startCloseAnimation(NoahWidgetActivity.this);
                return true;
            } else {
                // WebView内部を遷移する場合
                return false;
            }
        }

    }

}
