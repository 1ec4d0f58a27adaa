package online.tallevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The update server is down in these tests, so each one also shows that the website still starts. */
    @Before
    public void pointUpdaterAtClosedPort() throws Exception {
        updateServerDown();
    }

    static void updateServerDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(AppUpdater.UPDATE_URL_PROPERTY, "http://localhost:" + socket.getLocalPort() + "/tv_update.json");
        }
    }

    static String loadedUrl(ActivityController<MainActivity> controller) throws Exception {
        WebView webView = Start.awaitWebView(controller.get(), text -> {});
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void plainLaunchOpensHomeBehindTheLoadingPanel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals("https://tallevio.online/", loadedUrl(controller));
        assertEquals("กำลังเปิด TALLEVIO…", Start.loadingText(controller.get().getWindow().getDecorView()));
    }

    @Test
    public void searchIntentOpensHomeWithQuery() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " moon river ");
        assertEquals("https://tallevio.online/?q=moon%20river",
                loadedUrl(Robolectric.buildActivity(MainActivity.class, search).setup()));
    }

    @Test
    public void deepLinkToRunningAppOpensMoviePage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        WebView webView = Start.awaitWebView(controller.get(), text -> {});
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tallevio://movie/abc?platform=netflix")));
        assertEquals("https://tallevio.online/movie.php?slug=abc&platform=netflix&tv_play=1",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkWithoutSlugFallsBackToHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tallevio://movie/"));
        assertEquals("https://tallevio.online/",
                loadedUrl(Robolectric.buildActivity(MainActivity.class, link).setup()));
    }

    @Test
    public void backAsksThePageThenGoesBackOrExitsFromHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView webView = Start.awaitWebView(activity, text -> {});
        ShadowWebView page = shadowOf(webView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(3)); // a TV has been up for longer than the exit window
        page.setCanGoBack(true);

        activity.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("window.__tallevioTvHandleBack"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        looper.idleFor(Duration.ofMillis(200));
        assertNull(ShadowToast.getLatestToast());

        webView.loadUrl("https://tallevio.online/movie.php?slug=abc");
        activity.onBackPressed();
        looper.idleFor(Duration.ofMillis(200));
        assertEquals(1, page.getGoBackInvocations());

        webView.loadUrl("https://tallevio.online/");
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("กด Back อีกครั้งเพื่อออกจาก TALLEVIO", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        looper.idleFor(Duration.ofMillis(1500));
        activity.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardBridgeOpensTheKeyboardForAFocusedSearchFieldAndHidesIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        ShadowWebView page = shadowOf(Start.awaitWebView(controller.get(), text -> {}));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        InputMethodManager imm = controller.get().getSystemService(InputMethodManager.class);
        Object ime = page.getJavascriptInterface("TallevioTvIme");
        Method show = ime.getClass().getMethod("show");
        Method hide = ime.getClass().getMethod("hide");
        show.setAccessible(true);
        hide.setAccessible(true);

        controller.windowFocusChanged(false);
        show.invoke(ime);
        looper.idleFor(Duration.ofMillis(160));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        controller.windowFocusChanged(true);
        looper.idleFor(Duration.ofMillis(220));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(imm).isSoftInputVisible());

        hide.invoke(ime);
        looper.idleFor(Duration.ofMillis(1000));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void mainFrameErrorShowsTheErrorPanelWhoseRetryReloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView webView = Start.awaitWebView(activity, text -> {});
        View decor = activity.getWindow().getDecorView();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        assertEquals("กำลังเปิด TALLEVIO…", Start.loadingText(decor));
        Button retry = Start.find(decor, Button.class);
        assertEquals(View.GONE, retry.getVisibility());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);
        assertEquals("เชื่อมต่อ TALLEVIO ไม่สำเร็จ\nnet::ERR_NAME_NOT_RESOLVED", Start.loadingText(decor));
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The error page still commits and finishes; the panel stays up for the retry.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://offline.example/category.php");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://offline.example/category.php");
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());

        retry.performClick();
        assertEquals("กำลังเชื่อมต่อ TALLEVIO…", Start.loadingText(decor));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
