/*
 * The start: hosts TALLEVIO in Robolectric, doing the part that Android TV does (build the
 * activity from an intent, drive its lifecycle, act as the TV's search UI), and prints what the
 * app did. Run through the README's start command:
 *   launch | view <tallevio://movie/slug?platform=p> | search <query> | suggest <text>
 */
package online.tallevio.app;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] args) {
        System.setProperty("tallevio.start", String.join("\u0000", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("tallevio.start", "launch").split("\u0000");
        String mode = args[0].isEmpty() ? "launch" : args[0];
        String value = args.length > 1 ? args[1] : "";
        if ("suggest".equals(mode)) {
            Uri uri = Uri.parse("content://" + TvSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, null, new String[] {value}, null)) {
                System.out.println("rows: " + rows.getCount());
                while (rows.moveToNext()) {
                    System.out.println(rows.getString(1) + " | " + rows.getString(2) + " | "
                            + rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
                }
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        if ("view".equals(mode)) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        if ("search".equals(mode)) intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, value);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        String[] shown = {""};
        WebView webView = awaitWebView(activity, text -> {
            if (!text.equals(shown[0])) System.out.println("loading panel: " + (shown[0] = text));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("started activity: " + started);
            if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                // The user allows installs from TALLEVIO in the setting and comes back.
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.pause().resume();
            }
        });
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
            // The host's package installer finishes the committed session and reports back.
            System.out.println("installer: session " + session.getSessionId() + " committed, installing");
            shadowOf(installer).setSessionSucceeds(session.getSessionId());
            shadowOf(Looper.getMainLooper()).idle();
            Intent status = shadowOf(activity).getNextStartedActivity()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            System.out.println("started activity: " + status);
            UpdateInstallActivity page = Robolectric.buildActivity(UpdateInstallActivity.class, status).setup().get();
            System.out.println("install page: " + loadingText(page.getWindow().getDecorView()));
        }
        System.out.println("webview loaded: " + (webView == null ? "(none)" : shadowOf(webView).getLastLoadedUrl()));
        controller.pause().stop().destroy();
    }

    /**
     * Runs the main looper until the app has built its WebView, or has committed an update, and
     * hands each step's loading-panel text to onStep.
     */
    static WebView awaitWebView(MainActivity activity, Consumer<String> onStep) throws InterruptedException {
        for (int waited = 0; waited < 20_000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = loadingText(activity.getWindow().getDecorView());
            onStep.accept(text);
            WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
            if (webView != null || text.startsWith("กำลังติดตั้ง")) return webView;
            Thread.sleep(50);
        }
        return null;
    }

    static String loadingText(View view) {
        if (view instanceof TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
                String text = loadingText(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
