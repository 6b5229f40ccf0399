/*
 * Drives TSGInAppWebView's sheet under Robolectric and reads back what it reports to the game.
 * Each test launches the game activity, then opens the sheet with a page, a '|'-separated list of
 * return prefixes, a callback object, request id 7 and a flag that sends other sites outside.
 * Navigations and errors are fed straight into the sheet's WebViewClient, so no page really loads.
 * Reports are read from the log lines that UnityPlayer.UnitySendMessage writes under the "Unity"
 * tag.
 */
package com.elrelia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.zensalor.letsfish2.FcUnityPlayerActivityTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TSGInAppWebViewTest {
    private static final String PAGE = "https://shop.example.co.uk/pay?order=1";
    /**
     * The return-URL test only passes if the spaces around each entry are trimmed and the capital
     * in the host is ignored when URLs are matched.
     */
    private static final String PREFIXES = " https://Shop.example.co.uk/return | myapp://done ";

    private Activity activity;

    @Before
    public void launchGame() throws Exception {
        activity = FcUnityPlayerActivityTest.launch("");
    }

    /**
     * isOpen() is static, so closing here and draining the looper keeps a sheet left open by one
     * test from leaking into the next.
     */
    @After
    public void closeSheet() {
        TSGInAppWebView.close();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling the main looper runs the posted work that builds and shows the dialog; only after
     * that does the newest dialog hold the WebView.
     */
    private static WebView openSheet(String callbackObj, boolean otherSitesInBrowser) {
        TSGInAppWebView.open(PAGE, PREFIXES, callbackObj, 7, otherSitesInBrowser);
        ShadowLooper.idleMainLooper();
        return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views, so the
        // casts never see a plain View.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Offers a main-frame navigation to the sheet's WebViewClient; true when it was consumed. */
    private static boolean navigate(WebView webView, String url, boolean tapped) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, tapped));
    }

    /**
     * Builds a main-frame GET with no headers and no redirect; only the URL and hasGesture, which
     * reports tapped, differ between calls.
     */
    private static WebResourceRequest request(String url, boolean tapped) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return tapped; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** What the plug-in sent to the game's scripts. */
    private static List<String> sentToUnity() {
        // Each entry is one UnitySendMessage call, "object.method(message)", kept in the order it
        // was sent.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void openShowsTheSheetAndLoadsTheUrl() {
        WebView webView = openSheet("Bridge", false);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(TSGInAppWebView.isOpen());
    }

    @Test
    public void openWithoutActivityReportsNotShown() {
        // With no current activity the sheet cannot open. The log is read without idling the
        // looper, so the NotShown report is expected during open itself.
        UnityPlayer.currentActivity = null;
        TSGInAppWebView.open(PAGE, PREFIXES, "Bridge", 7, false);

        assertEquals(List.of("Bridge.OnInAppWebViewNotShown(7|no current activity)"), sentToUnity());
        assertFalse(TSGInAppWebView.isOpen());
    }

    @Test
    public void returnUrlIsReportedAndClosesTheSheet() {
        WebView webView = openSheet("Bridge", false);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // This URL begins with the same text as the first prefix but is not consumed, while the
        // one with "#paid" is. Plain text matching would accept both.
        assertFalse(navigate(webView, "https://shop.example.co.uk/returns", false));
        assertTrue(navigate(webView, "https://shop.example.co.uk/return#paid", false));
        // Idling lets the close that follows the match run, so the Closed report lands after the
        // ReturnUrl one.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Bridge.OnInAppWebViewReturnUrl(7|https://shop.example.co.uk/return#paid)",
                "Bridge.OnInAppWebViewClosed(7|)"), sentToUnity());
        assertFalse(dialog.isShowing());
        assertFalse(TSGInAppWebView.isOpen());
    }

    @Test
    public void closeReportsClosedOnlyToACallbackObject() {
        openSheet("Bridge", false);
        TSGInAppWebView.close();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Bridge.OnInAppWebViewClosed(7|)"), sentToUnity());
        assertFalse(TSGInAppWebView.isOpen());

        // The log is cleared so the second half sees only what the sheet with an empty callback
        // object sends, which is expected to be nothing.
        ShadowLog.clear();
        openSheet("", false);
        TSGInAppWebView.close();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), sentToUnity());
        assertFalse(TSGInAppWebView.isOpen());
    }

    @Test
    public void linksAreRoutedInsideOrToOtherApps() {
        WebView webView = openSheet("Bridge", true);

        // Even with otherSitesInBrowser set, an untapped navigation to another site loads inside
        // the sheet and starts no activity.
        assertFalse(navigate(webView, "https://other.example.com/", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A non-web scheme is consumed and handed to another app as a browsable VIEW intent
        // carrying the URL unchanged.
        assertTrue(navigate(webView, "mailto:help@example.co.uk", false));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("mailto:help@example.co.uk", mail.getDataString());

        String sameSite = "https://www.example.co.uk/help";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, sameSite));
        assertFalse(navigate(webView, sameSite, true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        String otherSite = "https://other.example.com/";
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, otherSite));
        // A tapped link to an unrelated site is consumed and opened outside, and the sheet stays
        // open.
        assertTrue(navigate(webView, otherSite, true));
        assertEquals(otherSite, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(TSGInAppWebView.isOpen());
    }

    @Test
    public void mainFrameLoadErrorIsReportedAndTheSheetStays() {
        WebView webView = openSheet("Bridge", false);
        // The Failed report is expected to carry the description; the code itself does not appear
        // in it.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A main-frame load error is reported but neither closes nor hides the sheet.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(PAGE, false), error);

        assertEquals(List.of("Bridge.OnInAppWebViewFailed(7|net::ERR_NAME_NOT_RESOLVED)"), sentToUnity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TSGInAppWebView.isOpen());
    }
}
