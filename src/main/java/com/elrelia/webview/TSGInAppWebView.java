package com.elrelia.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A bottom-pinned browser sheet shown over the Unity activity in a themed dialog. When a page
 * navigates to one of the configured return URL prefixes, the sheet closes and reports the URL to
 * the Unity callback object. Return URLs close the sheet, http(s) and in-page schemes stay inside,
 * anything else goes to another app. Optionally, a user tap on a link to another site opens in
 * the external browser.
 */
public final class TSGInAppWebView {

    private static final String TAG = "TSGInAppWebView";

    // Callback method names on the Unity callback object
    private static final String CLOSED_METHOD = "OnInAppWebViewClosed";
    private static final String RETURN_URL_METHOD = "OnInAppWebViewReturnUrl";
    private static final String FAILED_METHOD = "OnInAppWebViewFailed";
    private static final String NOT_SHOWN_METHOD = "OnInAppWebViewNotShown";

    // Sheet colors for the light and dark system theme
    private static final int LIGHT_BACKGROUND = 0xFFFFFFFF;
    private static final int DARK_BACKGROUND = 0xFF1C1C1E;
    private static final int LIGHT_BAR = 0xFFF2F2F2;
    private static final int DARK_BAR = 0xFF2C2C2E;

    // The sheet is anchored to the bottom, takes 92% of the screen height and at most 90% of the
    // screen width, capped at SHEET_MAX_WIDTH_DP.
    private static final float SHEET_HEIGHT_RATIO = 0.92f;
    private static final float SHEET_WIDTH_RATIO = 0.9f;
    private static final int SHEET_MAX_WIDTH_DP = 640;

    // Characters that may follow a return URL prefix inside a longer URL (see matchesPrefix)
    private static final String PREFIX_BOUNDARY = "/?#:";

    // Only one instance can be open at a time
    private static volatile boolean open;

    // The single live sheet, touched on the UI thread only
    private static Sheet sheet;

    // Callback routing and URL policy of the open request
    private static String callbackObject = "";
    private static String[] returnUrlPrefixes = new String[0];
    private static boolean openOtherSitesInBrowser;

    private TSGInAppWebView() {
    }

    /**
     * Opens the sheet, or navigates the already open one. prefixSpec is a '|'-separated list of
     * return URL prefixes.
     */
    public static void open(final String url, final String prefixSpec, final String callbackObj,
                            final int requestId, final boolean openOtherSitesInExternalBrowser) {
        // Reported right away on the calling thread, since there is no UI thread to post to.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "no current activity");
            reportNotShown(callbackObj, requestId, "no current activity");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These statics are replaced on every open call, even when an existing sheet is
                // reused. Callbacks always go to the object named by the latest call, including
                // callbacks from an older sheet that closes late.
                callbackObject = callbackObj != null ? callbackObj : "";
                returnUrlPrefixes = parsePrefixes(prefixSpec);
                openOtherSitesInBrowser = openOtherSitesInExternalBrowser;

                final Sheet existing = sheet;

                // Already open: navigate the existing sheet instead of opening another
                if (existing != null && existing.dialog.isShowing()) {
                    // Only the request id changes on the open sheet, so every later callback from
                    // it carries the new id. The callback object and return prefixes were already
                    // replaced above, so the new policy also applies to the page that is showing.
                    existing.requestId = requestId;
                    existing.webView.loadUrl(url);
                    return;
                }

                // No dialog on a finishing activity: answer NotShown instead
                if (activity.isFinishing() || activity.isDestroyed()) {
                    // Checked only after the existing-sheet branch, so an open sheet is still
                    // navigated.
                    Log.e(TAG, "activity is finishing");
                    reportNotShown(callbackObject, requestId, "activity is finishing");
                    return;
                }

                // A fresh Sheet per open keeps an old sheet's late dismiss from clearing this one.
                // reportClosed only resets the statics when the dismissed sheet is still the
                // current one.
                Sheet fresh = new Sheet();
                try {
                    show(activity, fresh, url, requestId);
                } catch (Throwable t) {
                    Log.e(TAG, "could not open the sheet: " + t);
                    // A showing dialog is closed only through dismiss(). That fires the listener,
                    // which reports Closed and destroys the WebView exactly once.
                    if (fresh.dialog != null && fresh.dialog.isShowing()) {
                        // The dismiss listener reports Closed and runs destroy()
                        fresh.dialog.dismiss();
                    } else {
                        // Building the views failed before the dialog showed: unwind the half-built
                        // WebView here and report directly (no dismiss, so no listener fires)
                        destroy(fresh);
                        // The dialog never showed, so no dismiss listener can fire. Without this
                        // direct report, the caller would never hear about the request.
                        reportNotShown(callbackObject, requestId, String.valueOf(t));
                    }
                }
            }
        });
    }

    public static void close() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no sheet is current. dismiss() ends in the dismiss listener.
                if (sheet != null) {
                    sheet.dialog.dismiss();
                }
            }
        });
    }

    public static boolean isOpen() {
        return open;
    }

    private static void show(final Activity activity, final Sheet sheet, final String url, final int requestId) {
        sheet.requestId = requestId;

        // The dialog theme follows the system light/dark mode
        final boolean dark = isDarkMode(activity);
        final int theme = dark ? android.R.style.Theme_Material_Dialog_NoActionBar
                : android.R.style.Theme_Material_Light_Dialog_NoActionBar;
        sheet.dialog = new Dialog(activity, theme) {
            @Override
            public void onBackPressed() {
                // Back steps through the page history before closing
                if (sheet.webView != null && sheet.webView.canGoBack()) {
                    sheet.webView.goBack();
                } else {
                    // Back with no history cancels the dialog. Cancelling is allowed by
                    // setCancelable(true) and ends in the dismiss listener.
                    super.onBackPressed();
                }
            }
        };
        // Cancelable must stay true, or Back with no history would not close the sheet.
        sheet.dialog.setCancelable(true);
        sheet.dialog.setCanceledOnTouchOutside(false);

        final FrameLayout root = new FrameLayout(activity);
        // buildContent creates the WebView with sheet.dialog's context, so the dialog must already
        // exist when this runs.
        final View content = buildContent(activity, sheet, dark);
        sheet.dialog.setContentView(root);
        sheet.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Every way out of the sheet ends here: close(), the close button, Back with no
                // history, a return URL, or a failed show. The report comes before destroy(). On a
                // return URL, Unity first receives ReturnUrl and then Closed.
                reportClosed(sheet);
                destroy(sheet);
            }
        });

        Window window = sheet.dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Worked example: a 1080x2400 screen at density 2.75 gives a height of 2208 and a
            // width of min(972, 1760) = 972. A 2560-wide tablet at density 2 gives a width of
            // min(2304, 1280) = 1280.
            int sheetHeight = (int) (metrics.heightPixels * SHEET_HEIGHT_RATIO);
            int sheetWidth = Math.min((int) (metrics.widthPixels * SHEET_WIDTH_RATIO),
                    (int) (SHEET_MAX_WIDTH_DP * metrics.density));
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The transparent window covers the whole screen, and the dim covers it too. The sheet
            // is placed only by the margins and gravity of its layout params.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Pinned to the bottom and centered horizontally
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    sheetWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // This margin is the baseMargin used in fitAboveKeyboard. Example: 2400 - 2208 = 192
            // px.
            params.topMargin = metrics.heightPixels - sheetHeight; // the sheet takes the bottom 92% of the screen
            root.addView(content, params);

            // Slide-in animation and a 50% dim behind the sheet
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);

            // Resize for the keyboard; the sheet itself is refit in fitAboveKeyboard
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // The dialog window does not inherit the game's fullscreen state; copy it
            matchGameFullscreen(activity, window);

            // Handle keyboard and bar insets ourselves (edge-to-edge layout)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // With this set, keyboard and bar insets reach the root's insets listener. Below
                // API 30 there is no listener, so ime and bar insets stay 0 and only the height
                // check detects the keyboard.
                window.setDecorFitsSystemWindows(false);
            }
            // Installed before show() so the first insets pass and the first layout are already
            // handled.
            fitAboveKeyboard(root, content, sheet.topBar, params.topMargin, metrics.heightPixels);
        }

        sheet.dialog.show();

        // The static sheet and the open flag are set only after show() succeeded. A failure before
        // this point leaves them untouched.
        TSGInAppWebView.sheet = sheet;
        open = true;

        Log.i(TAG, "open " + withoutQuery(url));
        sheet.webView.loadUrl(url);
    }

    /**
     * Gives the dialog window the game window's system UI visibility, fullscreen flag, display
     * cutout mode, system bars behavior and hidden system bars.
     */
    private static void matchGameFullscreen(Activity activity, Window sheetWindow) {
        Window gameWindow = activity.getWindow();

        sheetWindow.getDecorView().setSystemUiVisibility(gameWindow.getDecorView().getSystemUiVisibility());

        if ((gameWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            sheetWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sheetWindow.getAttributes().layoutInDisplayCutoutMode = gameWindow.getAttributes().layoutInDisplayCutoutMode;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = gameWindow.getDecorView().getRootWindowInsets();
            WindowInsetsController insetsController = sheetWindow.getInsetsController();
            if (insets != null && insetsController != null) {
                insetsController.setSystemBarsBehavior(gameWindow.getInsetsController().getSystemBarsBehavior());

                // Hide the bars that are hidden in the game
                if (!insets.isVisible(WindowInsets.Type.statusBars())) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
                if (!insets.isVisible(WindowInsets.Type.navigationBars())) {
                    insetsController.hide(WindowInsets.Type.navigationBars());
                }
            }
        }
    }

    /**
     * Keeps the sheet between the system bars and above the keyboard. The keyboard counts as open
     * when there is an IME inset or the root shrank below 80% of the screen height; then the sheet
     * grows up to the top bar inset and hides its header.
     */
    private static void fitAboveKeyboard(final View root, final View content, final View topBar,
                                         final int baseMargin, final int screenHeight) {
        // One-element arrays give the anonymous listener and the runnable shared mutable state.
        // The listener writes them and update reads them, both on the UI thread.
        final int[] ime = new int[1];
        final int[] barsTop = new int[1];
        final int[] barsBottom = new int[1];
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                int h = root.getHeight();
                // The height check covers the case where no IME inset is reported and the window
                // is resized instead. The h > 0 check skips the state before the first layout.
                // Example: on a 2400 px screen the threshold is 1920, so a root height of 1500
                // counts as keyboard open.
                boolean keyboardOpen = ime[0] > 0 || (h > 0 && h < screenHeight * 0.8f);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
                // With the keyboard open, the sheet grows up to the status bar. Otherwise it never
                // rises above its normal 8% gap. Example: bar top 80 and base 192 give 192 when
                // closed and 80 when open.
                int top = keyboardOpen ? barsTop[0] : Math.max(baseMargin, barsTop[0]);
                // Example: an IME inset of 900 and a nav bar of 48 give 900. The nav bar is not
                // added on top of the keyboard.
                int bottom = Math.max(ime[0], barsBottom[0]); // keyboard overlays the nav bar
                // setLayoutParams requests a new layout, so params are written only when a margin
                // actually changes.
                if (lp.topMargin != top || lp.bottomMargin != bottom) {
                    lp.topMargin = top;
                    lp.bottomMargin = bottom;
                    content.setLayoutParams(lp);
                }
                int bar = keyboardOpen ? View.GONE : View.VISIBLE;
                if (topBar.getVisibility() != bar) {
                    topBar.setVisibility(bar);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                    ime[0] = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    barsTop[0] = bars.top;
                    barsBottom[0] = bars.bottom;
                    update.run();
                    // Consuming the insets stops them being applied again to the sheet's children.
                    // The margins above already account for them.
                    return WindowInsets.CONSUMED;
                }
            });
        }

        // Refit only when the height changes
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // update is posted rather than run, so the margin change happens after the current
                // layout pass. Width-only changes do not affect the fit.
                if (bottom - top != oldBottom - oldTop) {
                    v.post(update);
                }
            }
        });
    }

    private static boolean isDarkMode(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static View buildContent(Activity activity, final Sheet sheet, boolean dark) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        int bar = (int) (48 * density);
        float radius = 16 * density;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final GradientDrawable sheetShape = new GradientDrawable();
        sheetShape.setColor(dark ? DARK_BACKGROUND : LIGHT_BACKGROUND);
        // Only the top corners are rounded
        sheetShape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, in that
        // order.
        content.setBackground(sheetShape);
        // Clipping follows the outline that the GradientDrawable background provides.
        content.setClipToOutline(true); // the WebView corners follow the sheet's rounded edge

        // Header
        final FrameLayout topBar = new FrameLayout(activity);
        sheet.topBar = topBar;
        topBar.setBackgroundColor(dark ? DARK_BAR : LIGHT_BAR);

        // Back button: hidden until the page can go back
        sheet.backButton = new ImageButton(activity);
        sheet.backButton.setImageDrawable(new BackArrowDrawable(dark ? Color.WHITE : Color.BLACK, density));
        sheet.backButton.setBackgroundResource(selectableBackground(activity));
        sheet.backButton.setContentDescription("Back");
        sheet.backButton.setVisibility(View.GONE);
        sheet.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheet.webView != null && sheet.webView.canGoBack()) {
                    sheet.webView.goBack();
                }
            }
        });
        topBar.addView(sheet.backButton, new FrameLayout.LayoutParams(bar, bar, Gravity.START | Gravity.CENTER_VERTICAL));

        // Close button
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        if (dark) {
            // Recolor the system close icon to white on the dark bar
            close.setColorFilter(Color.WHITE);
        }
        close.setBackgroundResource(selectableBackground(activity));
        close.setContentDescription("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dialog.dismiss();
            }
        });
        topBar.addView(close, new FrameLayout.LayoutParams(bar, bar, Gravity.END | Gravity.CENTER_VERTICAL));

        content.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bar));

        // Web view + loading indicator
        FrameLayout webArea = new FrameLayout(activity);
        sheet.webView = createWebView(sheet.dialog.getContext(), sheet);
        webArea.addView(sheet.webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        sheet.progress = new ProgressBar(activity);
        sheet.progress.setIndeterminate(true);
        webArea.addView(sheet.progress, new FrameLayout.LayoutParams(bar, bar, Gravity.CENTER));

        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // A height of 0 with weight 1 lets the web area take whatever height remains below the 48
        // dp header.
        webParams.weight = 1;
        content.addView(webArea, webParams);

        return content;
    }

    private static int selectableBackground(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        // resourceId stays 0 when the attribute does not resolve. setBackgroundResource(0) then
        // leaves the button without a background.
        return value.resourceId;
    }

    private static WebView createWebView(Context context, final Sheet sheet) {
        WebView webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With multiple windows supported, window.open and target=_blank links go through
        // onCreateWindow. Without it, they load in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Accept cookies, third-party ones included
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so each new WebView needs this call.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Payment Request API (Google Pay) inside the page, when the WebView build supports it
        try {
            // Failures here only lose the payment feature. The sheet still opens.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
                WebSettingsCompat.setPaymentRequestEnabled(settings, true);
                Log.i(TAG, "Payment Request API enabled (Google Pay in WebView)");
            } else {
                Log.i(TAG, "Payment Request API not supported by this WebView");
            }
        } catch (Throwable t) {
            Log.w(TAG, "could not enable Payment Request API: " + t);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only a user tap on a top-level link, not a redirect, may leave for the browser.
                // Script navigations and redirect chains always go through handleUrl.
                String url = request.getUrl().toString();

                // A user tap on a link to another site may open in the external browser;
                // everything else is routed by handleUrl.
                if (request.hasGesture() && request.isForMainFrame() && !request.isRedirect()
                        && openInBrowserIfOtherSite(view, url)) {
                    return true;
                }

                return handleUrl(sheet, view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setLoading(sheet, true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoading(sheet, false);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateBackButton(sheet);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) {
                    return; // subresource failures must not kill the sheet
                }
                setLoading(sheet, false);
                String description = String.valueOf(error.getDescription());
                Log.e(TAG, "load failed: " + description + " url=" + withoutQuery(request.getUrl().toString()));
                // A main-frame failure is reported, but the sheet stays open. Closing is left to
                // the user or to close().
                sendToUnity(sheet, FAILED_METHOD, description);
            }
        });

        // Popups load in the sheet's own WebView; a user-initiated popup to another site may open
        // in the external browser instead
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup WebView only catches the first URL the new window would load. That URL
                // is routed and loaded into the sheet's own view, and returning true keeps the
                // popup itself empty.
                WebView popup = new WebView(view.getContext());
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                        // The popup has caught its URL; it is destroyed once this callback returns.
                        view.post(v::destroy);
                        String url = request.getUrl().toString();
                        if (isUserGesture && openInBrowserIfOtherSite(view, url)) {
                            return true;
                        }
                        if (!handleUrl(sheet, view, url)) {
                            // A URL that handleUrl keeps inside is loaded into the sheet's main
                            // WebView, not into the popup.
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });

        return webView;
    }

    /**
     * Routes a URL to one of three outcomes. Return URLs close the sheet and report themselves,
     * http(s) and in-page schemes stay inside, anything else goes to the app that handles it.
     *
     * @return true when the navigation is consumed and the WebView must not handle it
     */
    private static boolean handleUrl(Sheet sheet, WebView view, String url) {
        if (isReturnUrl(url)) {
            Log.i(TAG, "return url reached: " + withoutQuery(url));
            sendToUnity(sheet, RETURN_URL_METHOD, url);
            // The URL is sent before dismiss(), so ReturnUrl always reaches Unity before the
            // Closed callback from the dismiss listener.
            sheet.dialog.dismiss();
            return true;
        }

        Uri uri = Uri.parse(url);
        // A URL without a scheme becomes "" and falls through to the external ACTION_VIEW branch
        // below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("blob") || scheme.equals("data") || scheme.equals("javascript")) {
            return false; // stays inside the sheet
        }

        Activity activity = UnityPlayer.currentActivity;

        if (scheme.equals("intent")) {
            Intent intent;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException | RuntimeException e) {
                Log.w(TAG, "bad intent url: " + withoutQuery(url) + " " + e);
                // Consumed even when unparsable, so the WebView never tries to load an intent: URL
                // itself.
                return true;
            }

            if (startBrowsable(activity, intent, url)) {
                return true;
            }

            // No app for the intent: follow its http(s) fallback url
            String fallback = intent.getStringExtra("browser_fallback_url");
            // The fallback goes through handleUrl first, so a fallback that is a return URL still
            // closes the sheet. Only http(s) fallbacks are followed.
            if (fallback != null && isHttp(fallback) && !handleUrl(sheet, view, fallback)) {
                view.loadUrl(fallback);
            }
            return true;
        }

        // The result is ignored. The navigation is consumed either way, since the WebView cannot
        // load this scheme.
        startBrowsable(activity, new Intent(Intent.ACTION_VIEW, uri), url);
        return true;
    }

    /**
     * When enabled, a tapped link to another site opens in the external browser instead of the
     * sheet. Return URLs and same-site links are left to handleUrl.
     *
     * @return true when the link was opened externally
     */
    private static boolean openInBrowserIfOtherSite(WebView view, String url) {
        // Only http(s) anchor taps that are not return URLs qualify
        if (!openOtherSitesInBrowser || !isHttp(url) || isReturnUrl(url) || !isAnchorTap(view, url)) {
            // The tap must be on an http(s) anchor that is not a return URL. Return URLs must
            // still reach handleUrl so the sheet can close.
            return false;
        }

        String current = view.getUrl();
        if (current == null || !isHttp(current)) {
            return false; // about:blank and the like are no reference to compare against
        }

        String currentHost = Uri.parse(current).getHost();
        String targetHost = Uri.parse(url).getHost();
        if (isSameSite(currentHost, targetHost)) {
            return false; // same site: keep it in the sheet
        }

        Log.i(TAG, "link to another site, opening in browser: " + withoutQuery(url));
        return startBrowsable(UnityPlayer.currentActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), url);
    }

    /**
     * True only when the tap was on an anchor whose href is the target URL.
     */
    private static boolean isAnchorTap(WebView view, String url) {
        WebView.HitTestResult hit = view.getHitTestResult();
        // The hit test describes the last tap. Requiring its href to equal the target ties this
        // navigation to that tapped link.
        return hit != null && hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                && url.equals(hit.getExtra());
    }

    /**
     * Compares two hosts by their registrable domain (see siteOf). Returns true when a host is
     * unknown, keeping the link in the sheet.
     */
    static boolean isSameSite(String currentHost, String targetHost) {
        if (currentHost == null || targetHost == null) {
            // With an unknown host, the link stays in the sheet.
            return true;
        }
        return siteOf(currentHost).equals(siteOf(targetHost));
    }

    /**
     * Reduces a host to its last two labels, or the last three when it ends in a known
     * second-level label under a two-letter country code (shop.example.co.uk -> example.co.uk).
     * Hosts with at most two labels and IP hosts are returned as they are.
     */
    static String siteOf(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1); // drop the trailing dot of an absolute host name
        }
        String[] parts = h.split("\\.");
        int n = parts.length;
        // A host containing ':' is an IPv6 literal. A numeric last label means an IPv4 address.
        if (n <= 2 || h.indexOf(':') >= 0 || parts[n - 1].matches("[0-9]+")) {
            return h; // nothing to reduce, or an IP host where dots aren't labels
        }
        // Three labels when a known second-level label sits under a two-letter country code
        int tail = parts[n - 1].length() == 2 && SECOND_LEVEL.contains(parts[n - 2]) ? 3 : 2;
        // tail is 2 or 3, and n is at least 3 here, so the start index is never negative.
        StringBuilder site = new StringBuilder(parts[n - tail]);
        for (int i = n - tail + 1; i < n; i++) {
            site.append('.').append(parts[i]);
        }
        return site.toString();
    }

    // Second-level labels used under two-letter country codes
    private static final Set<String> SECOND_LEVEL = new HashSet<>(Arrays.asList(
            "co", "com", "net", "org", "gov", "edu", "ac", "gob", "or", "ne"));

    /**
     * Hands the intent to another app as a browsable intent. Component, selector and flags taken
     * from the URL are cleared.
     *
     * @return false when there is no activity or no app could be started
     */
    private static boolean startBrowsable(Activity activity, Intent intent, String url) {
        if (activity == null) {
            return false;
        }

        // Only activities that accept links from a browser
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The URL cannot name a component or selector or carry launch flags. The system picks
        // among browsable activities only.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(0); // flags from an untrusted url are dropped

        try {
            Log.i(TAG, "opening externally: " + withoutQuery(url));
            safedk_Activity_startActivity(activity, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + withoutQuery(url));
        } catch (RuntimeException e) {
            // e.g. SecurityException: one bad url must not bring the game down
            Log.w(TAG, "could not open " + withoutQuery(url) + " " + e);
        }
        return false;
    }

    private static boolean isHttp(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    // The URL without its query string, for logging
    private static String withoutQuery(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    // --- return url ---

    private static boolean isReturnUrl(String url) {
        // Matching ignores case: both the URL and every prefix are lowercased.
        String target = url.toLowerCase(Locale.ROOT);
        for (String prefix : returnUrlPrefixes) {
            if (matchesPrefix(target, prefix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesPrefix(String url, String prefix) {
        // Without the empty check, an empty prefix would match every URL.
        if (prefix.isEmpty() || !url.startsWith(prefix)) {
            return false;
        }
        // After the prefix the URL must end or go on with one of PREFIX_BOUNDARY (path, query,
        // fragment or port), unless the prefix itself ends with one of them
        return url.length() == prefix.length()
                || PREFIX_BOUNDARY.indexOf(prefix.charAt(prefix.length() - 1)) >= 0
                || PREFIX_BOUNDARY.indexOf(url.charAt(prefix.length())) >= 0;
    }

    private static String[] parsePrefixes(String spec) {
        if (spec == null || spec.trim().isEmpty()) {
            return new String[0];
        }
        // The '|' is escaped because split takes a regex, where a bare '|' is alternation.
        // Example: " a | | b " -> ["a", "b"], since blank entries are dropped.
        String[] parts = spec.split("\\|");
        ArrayList<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result.toArray(new String[0]);
    }

    // --- sheet state and unity callbacks ---

    private static void setLoading(final Sheet sheet, final boolean loading) {
        if (sheet.progress != null) {
            sheet.progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private static void updateBackButton(final Sheet sheet) {
        if (sheet.backButton != null && sheet.webView != null) {
            sheet.backButton.setVisibility(sheet.webView.canGoBack() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Exactly once, however the sheet went away (return URL, close button, back out).
     */
    private static void reportClosed(Sheet sheet) {
        // Guards against a second report for the same sheet.
        if (sheet.closed) {
            return;
        }
        sheet.closed = true;
        // A newer sheet may already be current. Only the current sheet resets the statics.
        if (TSGInAppWebView.sheet == sheet) {
            TSGInAppWebView.sheet = null;
            open = false;
        }
        Log.i(TAG, "closed");
        sendToUnity(sheet, CLOSED_METHOD, "");
    }

    // Stops, detaches and destroys the WebView and drops the sheet's view references
    private static void destroy(Sheet sheet) {
        if (sheet.webView != null) {
            sheet.webView.stopLoading();
            // The WebView is detached from its parent before destroy().
            ViewGroup parent = (ViewGroup) sheet.webView.getParent();
            if (parent != null) {
                parent.removeView(sheet.webView);
            }
            sheet.webView.destroy();
            sheet.webView = null;
        }
        sheet.progress = null;
        sheet.backButton = null;
    }

    /**
     * Reports to the given callback object, which need not be stored yet.
     */
    private static void reportNotShown(String callbackObject, int requestId, String reason) {
        sendToUnity(callbackObject, requestId, NOT_SHOWN_METHOD, reason);
    }

    private static void sendToUnity(Sheet sheet, String method, String payload) {
        // The callback object read here is the one from the latest open call, not one stored with
        // the sheet.
        sendToUnity(callbackObject, sheet.requestId, method, payload);
    }

    private static void sendToUnity(String callbackObject, int requestId, String method, String payload) {
        // With no callback object, nothing is sent.
        if (callbackObject == null || callbackObject.length() == 0) {
            return;
        }
        UnityPlayer.UnitySendMessage(callbackObject, method, requestId + "|" + (payload != null ? payload : ""));
    }

    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns without starting anything. Callers still treat that as started.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * One sheet's views and state. Each open builds a fresh one, so a late dismiss of an older
     * sheet does not clear a newer one.
     */
    private static final class Sheet {
        Dialog dialog;
        WebView webView;
        ProgressBar progress;
        ImageButton backButton;
        View topBar;
        int requestId;
        boolean closed;
    }

    /**
     * Back arrow drawn as a stroked bar and chevron with rounded ends.
     */
    private static final class BackArrowDrawable extends Drawable {
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        BackArrowDrawable(int color, float density) {
            // The intrinsic size is 24 dp with a 2 dp stroke, matching the 24-unit grid in draw().
            size = (int) (24 * density);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The arrow is drawn on a 24-unit grid, centered in the bounds. Example: 48x40 bounds
            // give unit = 40/24, about 1.67, with a horizontal offset of (48 - 40) / 2 = 4.
            float unit = Math.min(b.width(), b.height()) / 24f;
            float left = b.left + (b.width() - 24f * unit) / 2f;
            float top = b.top + (b.height() - 24f * unit) / 2f;
            path.reset();
            path.moveTo(left + 20 * unit, top + 12 * unit); // the bar
            path.lineTo(left + 4 * unit, top + 12 * unit);
            path.moveTo(left + 11 * unit, top + 5 * unit);  // the chevron
            path.lineTo(left + 4 * unit, top + 12 * unit);
            path.lineTo(left + 11 * unit, top + 19 * unit);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the strokes leave most of the bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
