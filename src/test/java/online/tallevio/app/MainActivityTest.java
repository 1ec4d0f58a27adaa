package online.tallevio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
