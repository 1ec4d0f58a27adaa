package online.tallevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Calls the TallevioNativePlayer bridge the way the page does (protocol 8), against the media stub. */
@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
    private final List<String> events = new ArrayList<>();
    private Stub media;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.TvNativePlayerBridge bridge;

    @Before
    public void launchWithMediaStub() throws Exception {
        MainActivityTest.updateServerDown();
        System.setProperty(NativePlaybackController.MEDIA_HOST_PROPERTY, "localhost");
        media = new Stub("media");
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        webView = Start.awaitWebView(activity, text -> {});
        bridge = (MainActivity.TvNativePlayerBridge) shadowOf(webView).getJavascriptInterface("TallevioNativePlayer");
    }

    @After
    public void stopMediaStub() {
        media.close();
    }

    @Test
    public void pagePlaysMp4AndProtectedHlsInTheSurfaceWithItsControls() throws Exception {
        bridge.play(media.url("/sample.mp4"), "", "tallevio", "mp4", "proxy", "Moon", 0, 7, 0, 0, 640, 360);
        assertEquals("7 state preparing provider=tallevio transport=proxy @0", awaitEvent("7 state preparing"));
        awaitEvent("7 time playing");
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Moon", "หยุด", "เต็มจอ")));
        assertTrue(media.requests.contains("GET /sample.mp4 "));

        bridge.play(media.url("/secure_stream.php?file=stream.m3u8"), "key-1", "tallevio", "hls", "proxy", "Sun", 0, 8, 0, 0, 640, 360);
        awaitEvent("8 time playing");
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Sun"));
        String playlist = media.requests.stream().filter(r -> r.contains("secure_stream")).findFirst().orElse("");
        assertTrue(playlist, playlist.matches(".*\"X-Playback-Key\": \"key-1\", \"X-HLS-Client\": \"narto-hls-v2\", \"X-Playback-Request\": \"[0-9a-f]{32}\".*"));
        // The first segment comes through the secure endpoint; the next one is sent without the key.
        assertTrue(media.requests.toString(), media.requests.contains("GET /seg1.ts "));
    }

    @Test
    public void pauseResumeSeekFullscreenAndAbortActOnThePlayer() throws Exception {
        bridge.play(media.url("/sample.mp4"), "", "tallevio", "mp4", "proxy", "Moon", 0, 7, 0, 0, 640, 360);
        awaitEvent("7 time playing");
        bridge.pause();
        awaitEvent("7 time tick");
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(List.of("เล่น", "เต็มจอ")));
        bridge.seekTo(0.5);
        bridge.setFullscreen(true);
        assertTrue(awaitEvent("7 time seek").endsWith("@500"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("ย่อจอ"));
        bridge.resume();
        awaitEvent("7 time playing");
        assertTrue(texts(activity.getWindow().getDecorView()).contains("หยุด"));
        bridge.abort();
        step(500);
        assertFalse(texts(activity.getWindow().getDecorView()).contains("Moon"));
    }

    @Test
    public void badRequestsGiveErrorEvents() throws Exception {
        bridge.play(" ", "", "tallevio", "mp4", "proxy", "Moon", 0, 7, 0, 0, 640, 360);
        bridge.play(media.url("/sample.mp4"), "", "tallevio", "mp4", "proxy", "Moon", 0, 8, 0, 0, 79, 360);
        step(100);
        assertEquals(List.of("7 error Native media URL is empty @0", "8 error Native player bounds are invalid @0"), events);

        // Without a key the protected stream is never asked for, and the page hears of the failure.
        bridge.play(media.url("/secure_stream.php?file=stream.m3u8"), "", "tallevio", "hls", "proxy", "Sun", 0, 9, 0, 0, 640, 360);
        awaitEvent("9 error");
        assertEquals(List.of(), media.requests);
    }

    /** Runs the main looper task by task for the given app time, keeping each event the page receives. */
    private void step(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (SystemClock.uptimeMillis() < end) {
            if (looper.isIdle()) {
                looper.idleFor(Duration.ofMillis(10));
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last) && js.contains("NativePlaybackEvent(")) {
                String[] a = js.substring(js.indexOf("Event(") + 6, js.lastIndexOf(");}})")).split(",", 5);
                events.add(a[0] + " " + a[1].replace("\"", "") + " " + a[4].replace("\"", "") + " @" + a[2]);
            }
            last = js;
        }
    }

    private String awaitEvent(String prefix) throws InterruptedException {
        for (int waited = 0; waited < 30_000; waited += 100) {
            for (String event : events) if (event.startsWith(prefix)) { events.clear(); return event; }
            step(100);
        }
        throw new AssertionError("no event " + prefix + " in " + events);
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
