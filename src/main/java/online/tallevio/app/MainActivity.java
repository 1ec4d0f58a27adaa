/*
 * Runs a website inside one full-screen WebView tuned for TV remotes, with a native loading
 * overlay and a native video player sharing the same FrameLayout. onCreate builds the overlay and
 * waits for the startup update check, whose callback creates the WebView and loads either the home
 * page or a URL taken from a search or deep-link intent. WebViewClient callbacks decide when the
 * overlay hides, inject focus and layout scripts into home and movie pages, and swap in a fresh
 * WebView if the renderer dies. Two JavaScript bridges let the page drive the soft keyboard and
 * the native player, and Back is offered to the native player, fullscreen view, page script and
 * history before a double-press exit.
 */
package online.tallevio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Views, flags and serial counters here are read and written on the main thread; bridge methods
 * that touch views or playback first post to the main Handler.
 */
public class MainActivity extends Activity {
    /**
     * Base for every URL the activity builds, and the fallback page for retry, renderer recovery
     * and an empty launch URL.
     */
    private static final String HOME_URL = "https://tallevio.online/";
    /**
     * Two Back presses at most this far apart exit the app; presses 1,500 ms apart exit, while
     * presses 2,500 ms apart only show the exit prompt again.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2000L;

    /**
     * Runs bridge work and the delayed back and platform-loading timers on the main looper;
     * cancelDelayedPlatformLoading must remove its runnable from this same Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Parent of the loading panel, the WebView (kept at index 0), any fullscreen custom view and
     * the views added by the native playback controller; stacking order comes from insertion index
     * and bringToFront.
     */
    private FrameLayout root;

    private WebView webView;

    private LinearLayout loadingPanel;
    private ProgressBar loadingProgress;
    private TextView loadingText;
    private Button retryButton;

    /**
     * Non-null only while a page element is shown fullscreen through onShowCustomView; paired with
     * customViewCallback and cleared together in hideCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Created in onCreate and used by startup, onResume and onDestroy, so it is non-null for the
     * whole visible life of the activity.
     */
    private AppUpdater appUpdater;
    /**
     * Stays null until startWebsite runs after the update check, which is why every bridge method
     * and onBackPressed test it before use.
     */
    private NativePlaybackController nativePlayback;
    /**
     * SystemClock.elapsedRealtime() of the last Back press that showed the exit prompt; 0 means no
     * prompt is armed, and any history navigation or page-handled Back resets it.
     */
    private long lastBackPressAt = 0L;
    /**
     * Bumped by every keyboard show or hide request; a delayed attempt that sees a different value
     * knows a newer request replaced it and does nothing.
     */
    private int searchImeRequestSerial = 0;
    /**
     * Bumped per Back press that queries the page, so the reply and the 180 ms fallback can tell
     * whether they still belong to the current press.
     */
    private int backRequestSerial = 0;
    /**
     * True while a page Back query is unanswered; further Back presses are ignored until the reply
     * or the fallback clears it.
     */
    private boolean backDecisionPending = false;
    /**
     * URL last reported by onPageCommitVisible or onPageFinished; serves as the starting point
     * when onPageStarted asks whether a load is a fast switch between landing pages.
     */
    private String lastCommittedMainUrl = "";
    /**
     * URL of the main-frame load now in progress, or empty once it commits, finishes or fails; the
     * delayed overlay runnable compares against it.
     */
    private String pendingMainFrameUrl = "";
    /**
     * Launch URL held until the WebView exists; an empty value makes startWebsite load HOME_URL.
     */
    private String pendingLaunchUrl = "";
    /**
     * The delayed show-overlay task for a fast platform switch, or null when none is scheduled.
     */
    private Runnable delayedPlatformLoading;
    /**
     * True only for a launch without a deep link; cleared when the home page confirms its initial
     * focus, when the 1,400 ms fallback fires, or when a later intent brings a link.
     */
    private boolean initialHomeFocusPending = false;
    /**
     * Set by a main-frame load error and cleared by the next onPageStarted; while set, hideLoading
     * leaves the retry panel up.
     */
    private boolean mainFrameLoadFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch URL is resolved first because whether home-focus handling is pending depends
        // on it being empty.
        pendingLaunchUrl = resolveLaunchUrl(getIntent());
        initialHomeFocusPending = pendingLaunchUrl.isEmpty();
        // Keeps the display awake for the whole activity, so long video playback does not let the
        // screen time out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appUpdater = new AppUpdater(this);

        // buildShell must run before any showLoading call, since showLoading writes to views it
        // creates.
        buildShell();
        enterImmersive();
        showLoading("กำลังตรวจสอบอัปเดต TALLEVIO…");
        // The WebView is not created here; startWebsite runs only when the updater calls it back,
        // so page loading waits for the update check.
        appUpdater.checkForUpdateAtStartup(this::startWebsite);
    }

    /**
     * Builds the black loading overlay in code: logo, spinner, status text and a hidden retry
     * button stacked vertically and centred over the full root.
     */
    private void buildShell() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        loadingPanel = new LinearLayout(this);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        loadingPanel.setBackgroundColor(Color.BLACK);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is 190 dp square; on a screen with density 2.0, dp(190) gives 380 pixels.
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(190), dp(190));
        logoParams.bottomMargin = dp(18);
        loadingPanel.addView(logo, logoParams);

        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        loadingProgress.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.bottomMargin = dp(16);
        loadingPanel.addView(loadingProgress, progressParams);

        loadingText = new TextView(this);
        loadingText.setText(R.string.loading_text);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(20);
        loadingText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        loadingText.setGravity(Gravity.CENTER);
        loadingPanel.addView(loadingText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        retryButton = new Button(this);
        retryButton.setText(R.string.retry_button);
        retryButton.setTextSize(18);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackgroundColor(Color.rgb(210, 28, 20));
        retryButton.setPadding(dp(28), dp(10), dp(28), dp(10));
        // Retry stays hidden until showNetworkError reveals it; showLoading hides it again.
        retryButton.setVisibility(View.GONE);
        // Retry starts the site if no WebView exists yet, reloads the current page if the WebView
        // has a URL, and otherwise loads HOME_URL.
        retryButton.setOnClickListener(v -> {
            showLoading("กำลังเชื่อมต่อ TALLEVIO…");
            if (webView == null) {
                startWebsite();
            } else {
                String currentUrl = webView.getUrl();
                if (currentUrl != null && !currentUrl.trim().isEmpty()) {
                    webView.reload();
                } else {
                    webView.loadUrl(HOME_URL);
                }
            }
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(18);
        loadingPanel.addView(retryButton, retryParams);

        root.addView(loadingPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
    }

    /**
     * Builds the web layer on first call and loads the launch URL; it can also run again from the
     * retry button when no WebView exists.
     */
    private void startWebsite() {
        // The update check calls this asynchronously, so the activity may already be closing when
        // it arrives.
        if (isFinishing() || isDestroyed()) return;
        // The controller is made only once and keeps root as its container, so later retries reuse
        // it.
        if (nativePlayback == null) {
            nativePlayback = new NativePlaybackController(this, root, this::onNativePlaybackEvent);
        }
        showLoading("กำลังเปิด TALLEVIO…");
        if (webView == null) {
            webView = createWebView();
            // Index 0 places the WebView beneath the loading panel and any later views, so the
            // overlay stays visible until a page event hides it.
            root.addView(webView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // The pending URL is consumed here and cleared, so a later retry or restart loads HOME_URL
        // instead of replaying the deep link.
        String launchUrl = pendingLaunchUrl == null || pendingLaunchUrl.trim().isEmpty()
                ? HOME_URL
                : pendingLaunchUrl;
        pendingLaunchUrl = "";
        webView.loadUrl(launchUrl);
    }

    /**
     * Turns a launch intent into a URL, or an empty string when the intent carries nothing to
     * open. A search for " foo bar " becomes HOME_URL plus ?q=foo%20bar, and an empty query gives
     * HOME_URL itself. A VIEW intent needs scheme tallevio and host movie, compared ignoring case;
     * last path segment abc with platform=x becomes HOME_URL plus
     * movie.php?slug=abc&platform=x&tv_play=1. A missing slug, another scheme or host, or any
     * other action returns empty.
     */
    private String resolveLaunchUrl(Intent intent) {
        if (intent == null) return "";
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String cleanQuery = query == null ? "" : query.trim();
            return cleanQuery.isEmpty()
                    ? HOME_URL
                    : HOME_URL + "?q=" + Uri.encode(cleanQuery);
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data == null
                    || !"tallevio".equalsIgnoreCase(String.valueOf(data.getScheme()))
                    || !"movie".equalsIgnoreCase(String.valueOf(data.getHost()))) {
                return "";
            }
            String slug = data.getLastPathSegment() == null
                    ? ""
                    : data.getLastPathSegment().trim();
            String platform = data.getQueryParameter("platform") == null
                    ? ""
                    : data.getQueryParameter("platform").trim();
            // Without a slug there is no page to open, so an empty string lets the caller keep its
            // current or home page.
            if (slug.isEmpty()) return "";
            StringBuilder url = new StringBuilder(HOME_URL)
                    .append("movie.php?slug=")
                    .append(Uri.encode(slug));
            if (!platform.isEmpty()) {
                url.append("&platform=").append(Uri.encode(platform));
            }
            return url.append("&tv_play=1").toString();
        }
        return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String launchUrl = resolveLaunchUrl(intent);
        // Intents that resolve to nothing leave the current page as it is.
        if (launchUrl.isEmpty()) return;
        // An explicit link means the home page is not the first screen, so the initial home-focus
        // handling is dropped.
        initialHomeFocusPending = false;
        // The update check may still be running; the URL waits in pendingLaunchUrl for
        // startWebsite.
        if (webView == null) {
            pendingLaunchUrl = launchUrl;
            return;
        }
        pendingLaunchUrl = "";
        webView.loadUrl(launchUrl);
    }

    /**
     * Gives the home page's own focus script a chance to place the initial focus before the
     * overlay lifts. Each attempt checks that the flag is still pending, the view is still the
     * current WebView and its URL is still the plain home page. The page function must report true
     * twice, once before and once after the WebView takes Android focus; only then is the flag
     * cleared and the overlay hidden.
     */
    private void claimInitialHomeFocus(WebView view, String url) {
        if (!initialHomeFocusPending || view == null || view != webView
                || !isTerminalHomeUrl(url)) return;
        // Five attempts at 0, 80, 220, 500 and 900 ms after the call cover a page script that is
        // not ready at first; once one succeeds the flag check makes the rest return early.
        for (long delay : new long[]{0, 80, 220, 500, 900}) {
            view.postDelayed(() -> {
                if (!initialHomeFocusPending || view != webView
                        || !isTerminalHomeUrl(view.getUrl())) return;
                view.evaluateJavascript(
                        "(function(){return window.__tallevioTvFocusInitialHomeAction?"
                                + "!!window.__tallevioTvFocusInitialHomeAction():false;})()",
                        value -> {
                            if ("true".equals(value)
                                    && initialHomeFocusPending
                                    && view == webView
                                    && isTerminalHomeUrl(view.getUrl())) {
                                view.requestFocus();
                                view.evaluateJavascript(
                                        "(function(){return window.__tallevioTvFocusInitialHomeAction?"
                                                + "!!window.__tallevioTvFocusInitialHomeAction():false;})()",
                                        retryValue -> {
                                            if ("true".equals(retryValue)
                                                    && initialHomeFocusPending) {
                                                initialHomeFocusPending = false;
                                                hideLoading();
                                            }
                                        });
                            }
                        });
            }, delay);
        }
        // If no attempt succeeds within 1,400 ms, the overlay is hidden anyway so the user is
        // never left behind it.
        view.postDelayed(() -> {
            if (initialHomeFocusPending && view == webView
                    && isTerminalHomeUrl(view.getUrl())) {
                initialHomeFocusPending = false;
                hideLoading();
            }
        }, 1_400);
    }

    /**
     * Builds a WebView with its settings, cookie, both JavaScript bridges and the chrome and
     * navigation clients; used at start and again for renderer recovery.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView createWebView() {
        WebView view = new WebView(this);
        // A transparent WebView lets the black root show through before the page paints.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setNextFocusForwardId(View.NO_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for important renderer priority; the false argument keeps that priority even
            // while the view is not visible.
            view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets media start without a user gesture, so pages can play video on their own.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // An HTTPS page may not load plain-HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // With multiple windows off, links that ask for a new window load in this same WebView.
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDefaultTextEncodingName("utf-8");
        String userAgent = settings.getUserAgentString();
        // Any " TallevioTV/<version>" token already present in the user agent is removed. The
        // pattern also eats the whitespace before the token, so no double space is left behind.
        if (userAgent != null && userAgent.contains("TallevioTV/")) {
            settings.setUserAgentString(userAgent.replaceAll("\\s+TallevioTV/[^\\s]+", ""));
        }

        // Third-party cookies are accepted for this WebView in addition to first-party ones.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(view, true);
        // Marks requests as coming from the app; Max-Age 31,536,000 seconds is 365 days, and
        // Secure limits it to HTTPS.
        cookieManager.setCookie(HOME_URL, "TALLEVIO_TV_APP=1; Path=/; Max-Age=31536000; Secure; SameSite=Lax");
        // Flushing writes the cookie store to disk right away instead of waiting for a later
        // flush.
        cookieManager.flush();

        // Both bridges are reachable from the page's script as window.TallevioTvIme and
        // window.TallevioNativePlayer.
        view.addJavascriptInterface(new TvImeBridge(), "TallevioTvIme");
        view.addJavascriptInterface(new TvNativePlayerBridge(), "TallevioNativePlayer");

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Progress is ignored; the loading overlay follows page events.
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen requests from page elements are handed to the activity, which places
                // the view above everything else in root.
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri == null ? "" : String.valueOf(uri.getScheme()).toLowerCase();
                if ("http".equals(scheme) || "https".equals(scheme)) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "ไม่สามารถเปิดลิงก์นี้ได้", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                cancelDelayedPlatformLoading();
                mainFrameLoadFailed = false;
                pendingMainFrameUrl = url == null ? "" : url;
                // Most loads show the overlay at once. A switch between two different home landing
                // URLs, such as from ?platform=a to ?platform=b, instead schedules the overlay for
                // 1,200 ms later.
                if (!isFastTvPlatformTransition(lastCommittedMainUrl, url)) {
                    showLoading("กำลังเปิด TALLEVIO…");
                    return;
                }

                // The runnable captures the URL, so it shows the overlay only if that same load is
                // still pending when it fires; commit, finish or error clear the pending URL and
                // cancel it first.
                String expectedUrl = pendingMainFrameUrl;
                delayedPlatformLoading = () -> {
                    if (!expectedUrl.isEmpty() && expectedUrl.equals(pendingMainFrameUrl)) {
                        showLoading("กำลังเปิด TALLEVIO…");
                    }
                };
                main.postDelayed(delayedPlatformLoading, 1_200);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                cancelDelayedPlatformLoading();
                pendingMainFrameUrl = "";
                lastCommittedMainUrl = url == null ? "" : url;
                // Movie pages keep the overlay up until onPageFinished has injected their layout,
                // so the raw layout is never shown.
                if (isMoviePageUrl(url)) return;
                if (isTvHomeSectionUrl(url)) {
                    // The plain home page on a cold launch hands off to claimInitialHomeFocus;
                    // other home-section pages hide the overlay right away.
                    if (initialHomeFocusPending && isTerminalHomeUrl(url)) {
                        claimInitialHomeFocus(webView, url);
                    } else {
                        hideLoading();
                    }
                    return;
                }
                hideLoading();
                // Other pages get WebView focus for the remote, except live-sports pages, whose
                // focus is left as it is.
                if (!isLiveSportsUrl(url)) webView.requestFocus(View.FOCUS_DOWN);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                cancelDelayedPlatformLoading();
                pendingMainFrameUrl = "";
                lastCommittedMainUrl = url == null ? "" : url;
                CookieManager.getInstance().flush();
                injectTvFocusStyle(webView);
                // Movie pages get three injections in this order, and the overlay is hidden only
                // after a trivial script returns and a further 32 ms pass.
                if (isMoviePageUrl(url)) {
                    injectMoviePageThreeSectionLayout(webView);
                    injectSeriesPlaybackTwoSectionLayout(webView);
                    injectMoviePageRemoteNavigation(webView);
                    // The no-op script is queued behind the three injections, so its result
                    // callback arrives after they were sent.
                    webView.evaluateJavascript("(function(){return 1;})()", value ->
                            webView.postDelayed(() -> hideLoading(), 32));
                    return;
                }
                if (isTvHomeSectionUrl(url)) {
                    // Reaching the plain home page wipes WebView history, so Back from home never
                    // returns to earlier pages, and any armed exit prompt is dropped.
                    if (isTerminalHomeUrl(url)) {
                        try {
                            webView.clearHistory();
                        } catch (Exception ignored) {
                        }
                        lastBackPressAt = 0L;
                    }
                    // The same focus hand-off as in onPageCommitVisible; if commit already claimed
                    // focus, the cleared flag sends this call straight to hideLoading.
                    if (initialHomeFocusPending && isTerminalHomeUrl(url)) {
                        claimInitialHomeFocus(webView, url);
                    } else {
                        hideLoading();
                    }
                    return;
                }
                hideLoading();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    cancelDelayedPlatformLoading();
                    pendingMainFrameUrl = "";
                    // The flag keeps the error panel on screen even though the error page will
                    // still commit and finish.
                    mainFrameLoadFailed = true;
                    showNetworkError(error == null ? "เชื่อมต่อไม่ได้" : String.valueOf(error.getDescription()));
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                recoverWebView(webView);
                return true;
            }
        });
        return view;
    }

    /**
     * True for the site root, an empty path or a path ending in /index.php, whatever the query,
     * except for live-sports. For example, /?platform=x and /index.php?q=y are home sections,
     * while /movie.php and /?platform=live-sports are not.
     */
    private boolean isTvHomeSectionUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty() || isLiveSportsUrl(rawUrl)) return false;
        try {
            Uri uri = Uri.parse(rawUrl);
            String path = uri.getPath();
            return path == null || path.isEmpty() || "/".equals(path) || path.endsWith("/index.php");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A home-section URL without search, tag, category or a page other than the first.
     */
    private boolean isTvPlatformLandingUrl(String rawUrl) {
        if (!isTvHomeSectionUrl(rawUrl)) return false;
        try {
            Uri uri = Uri.parse(rawUrl);
            String search = uri.getQueryParameter("q");
            String tag = uri.getQueryParameter("tag");
            String category = uri.getQueryParameter("category");
            String page = uri.getQueryParameter("page");
            if (search != null && !search.trim().isEmpty()) return false;
            if (tag != null && !tag.trim().isEmpty()) return false;
            if (category != null && !category.trim().isEmpty()) return false;
            return page == null || page.trim().isEmpty() || "1".equals(page.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only when both URLs are landing pages and they differ; /?platform=a to /?platform=b
     * qualifies, the same URL twice does not, and /?q=x to / does not because a search URL is not
     * a landing page.
     */
    private boolean isFastTvPlatformTransition(String from, String to) {
        return isTvPlatformLandingUrl(from)
                && isTvPlatformLandingUrl(to)
                && from != null
                && to != null
                && !from.equals(to);
    }

    /**
     * Removes the pending delayed overlay task, if any, and clears the field so the next
     * onPageStarted starts fresh.
     */
    private void cancelDelayedPlatformLoading() {
        if (delayedPlatformLoading == null) return;
        main.removeCallbacks(delayedPlatformLoading);
        delayedPlatformLoading = null;
    }

    /**
     * The plain home page: a home section with no platform, search, tag or category and at most
     * page 1. So / and /?page=1 are terminal, while /?platform=a and /?page=2 are not. Back uses
     * this to stop history navigation, and home-focus handling uses it to decide where it applies.
     */
    private boolean isTerminalHomeUrl(String rawUrl) {
        if (!isTvHomeSectionUrl(rawUrl)) return false;
        try {
            Uri uri = Uri.parse(rawUrl);
            String platform = uri.getQueryParameter("platform");
            String search = uri.getQueryParameter("q");
            String tag = uri.getQueryParameter("tag");
            String category = uri.getQueryParameter("category");
            String page = uri.getQueryParameter("page");
            if (platform != null && !platform.trim().isEmpty()) return false;
            if (search != null && !search.trim().isEmpty()) return false;
            if (tag != null && !tag.trim().isEmpty()) return false;
            if (category != null && !category.trim().isEmpty()) return false;
            return page == null || page.trim().isEmpty() || "1".equals(page.trim());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Matches the platform query value live-sports ignoring case; a URL without a platform
     * parameter gives false.
     */
    private boolean isLiveSportsUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
        try {
            return "live-sports".equalsIgnoreCase(Uri.parse(rawUrl)
                    .getQueryParameter("platform"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the path is checked, so movie.php with any query string counts as a movie page.
     */
    private boolean isMoviePageUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
        try {
            String path = Uri.parse(rawUrl).getPath();
            return path != null && path.endsWith("/movie.php");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called first in onPageFinished, before the movie-page scripts whose CSS rules are scoped to
     * the root class it adds.
     */
    private void injectTvFocusStyle(WebView view) {
        // The class on the root element turns on every injected "html.tallevio-tv-app" rule. The
        // style id keeps repeated page finishes from adding duplicate focus outlines.
        view.evaluateJavascript("(function(){" +
                "document.documentElement.classList.add('tallevio-tv-app');" +
                "if(document.getElementById('tallevio-tv-native-focus-fallback'))return;" +
                "var s=document.createElement('style');" +
                "s.id='tallevio-tv-native-focus-fallback';" +
                "s.textContent='a:focus-visible,button:focus-visible,input:focus-visible," +
                "select:focus-visible,textarea:focus-visible,[tabindex]:focus-visible{" +
                "outline:3px solid #fff!important;outline-offset:3px!important;}';" +
                "document.head&&document.head.appendChild(s);" +
                "})();", null);
    }

    private void injectMoviePageThreeSectionLayout(WebView view) {
        // Full-height, scroll-snapped sections for the movie page: detail hero, banner and episodes.
        String js = "(function(){" +
                "if(!/\\/movie\\.php$/.test(location.pathname))return;" +
                "var wrap=document.querySelector('.detail-wrap');" +
                "if(!(wrap instanceof HTMLElement))return;" +
                "var style=document.getElementById('tallevio-tv-movie-layout-112');" +
                "if(!style){style=document.createElement('style');style.id='tallevio-tv-movie-layout-112';document.head&&document.head.appendChild(style);}" +
                "if(!style)return;" +
                "style.textContent=\"html.tallevio-tv-app{scroll-snap-type:y mandatory!important;scroll-padding-top:0!important;}" +
                "html.tallevio-tv-app .detail-hero{height:100vh!important;min-height:100vh!important;padding-top:var(--tv-header-h)!important;box-sizing:border-box!important;align-items:stretch!important;overflow:visible!important;scroll-snap-align:start!important;scroll-snap-stop:always!important;background:transparent!important;}" +
                "html.tallevio-tv-app .detail-bg,html.tallevio-tv-app .detail-bg-video{position:fixed!important;top:var(--tv-header-h)!important;left:0!important;right:0!important;bottom:auto!important;width:100vw!important;height:calc(100vh - var(--tv-header-h))!important;margin:0!important;background-position:center top!important;background-size:cover!important;object-fit:cover!important;pointer-events:none!important;z-index:0!important;}" +
                "html.tallevio-tv-app .detail-bg-video{object-position:center center!important;transform:scale(1.50)!important;transform-origin:center center!important;}" +
                "html.tallevio-tv-app .detail-wrap{width:min(1680px,calc(100% - 8.5vw))!important;height:calc(100vh - var(--tv-header-h))!important;min-height:0!important;grid-template-columns:clamp(180px,18vw,260px) minmax(0,1fr)!important;grid-template-rows:minmax(0,1fr)!important;column-gap:clamp(28px,3vw,52px)!important;row-gap:0!important;align-items:start!important;padding:18px 0 92px!important;box-sizing:border-box!important;}" +
                "html.tallevio-tv-app .detail-poster-column{grid-column:1!important;grid-row:1!important;display:flex!important;flex-direction:column!important;align-items:stretch!important;align-self:start!important;width:100%!important;max-width:260px!important;gap:14px!important;margin:0!important;}" +
                "html.tallevio-tv-app .detail-poster{display:block!important;width:100%!important;max-width:none!important;margin:0!important;aspect-ratio:2/3!important;}" +
                "html.tallevio-tv-app .detail-poster img{width:100%!important;height:100%!important;object-fit:cover!important;}" +
                "html.tallevio-tv-app .detail-watch-button{width:100%!important;min-width:0!important;box-sizing:border-box!important;margin:0!important;}" +
                "html.tallevio-tv-app .detail-info{grid-column:2!important;grid-row:1!important;display:flex!important;flex-direction:column!important;align-self:start!important;min-width:0!important;width:100%!important;padding:0!important;}" +
                "html.tallevio-tv-app .detail-info-main{min-width:0!important;padding-top:0!important;}" +
                "html.tallevio-tv-app .detail-info h1{max-width:980px!important;margin:0 0 10px!important;}" +
                "html.tallevio-tv-app .detail-alt-title{max-width:980px!important;margin:0!important;}" +
                "html.tallevio-tv-app .detail-synopsis-block{width:100%!important;max-width:980px!important;margin:20px 0 0!important;}" +
                "html.tallevio-tv-app .detail-synopsis{width:100%!important;max-width:980px!important;margin:0!important;}" +
                "html.tallevio-tv-app .detail-labels{position:absolute!important;left:0!important;right:0!important;bottom:26px!important;width:100%!important;max-width:none!important;margin:0!important;z-index:3!important;}" +
                "html.tallevio-tv-app .detail-labels .detail-label{transform-origin:center!important;transition:transform .14s ease,box-shadow .14s ease,border-color .14s ease!important;}" +
                "html.tallevio-tv-app .detail-labels .detail-label:focus,html.tallevio-tv-app .detail-labels .detail-label:focus-visible{transform:scale(1.08)!important;position:relative!important;z-index:7!important;border-color:rgba(255,255,255,.70)!important;box-shadow:0 9px 24px rgba(0,0,0,.48)!important;outline:0!important;}" +
                "html.tallevio-tv-app .movie-banner-section{width:100%!important;max-width:none!important;height:100vh!important;min-height:100vh!important;margin:0!important;padding:var(--tv-header-h) 0 0!important;box-sizing:border-box!important;display:flex!important;align-items:center!important;justify-content:center!important;position:relative!important;z-index:2!important;background:transparent!important;scroll-snap-align:start!important;scroll-snap-stop:always!important;}" +
                "html.tallevio-tv-app .movie-banner-section>.container{width:min(1680px,calc(100% - 8.5vw))!important;margin:auto!important;background:transparent!important;}" +
                "html.tallevio-tv-app .movie-banner-frame{width:100%!important;margin:0!important;}" +
                "html.tallevio-tv-app .movie-episodes-section{width:100%!important;max-width:none!important;height:auto!important;min-height:100vh!important;margin:0!important;padding:calc(var(--tv-header-h) + 28px) 0 48px!important;box-sizing:border-box!important;position:relative!important;z-index:2!important;background:transparent!important;overflow:visible!important;scroll-snap-align:start!important;scroll-snap-stop:normal!important;}" +
                "html.tallevio-tv-app .movie-episodes-section>.container{width:min(1680px,calc(100% - 8.5vw))!important;margin:0 auto!important;background:transparent!important;}\";" +
                "})();";
        // The style element is found by id and its text replaced, so a repeated page finish
        // overwrites the rules rather than adding a second sheet; without a .detail-wrap element
        // the script does nothing.
        view.evaluateJavascript(js, null);
    }

    /**
     * Switches the movie page into a two-part playback layout while the watch frame is open. A
     * MutationObserver watches the class lists of the root and the frame; when the root has
     * tallevio-watch-open and the frame has is-open, the playback-active class is added. Then the
     * frame fills the top 72vh below the header, the banner the remaining 28vh, and the hero
     * content is hidden. A single or all play-mode row is inserted before the episode list, and
     * each of its buttons clicks the matching button inside the frame.
     */
    private void injectSeriesPlaybackTwoSectionLayout(WebView view) {
        // Setup runs once per window through __tallevioTvPlayback120. Access to the frame's
        // document is wrapped in try blocks, so childContext returns null when reading it throws.
        // Key handling inside the frame is attached once, in the capture phase, and acts only
        // during playback: ArrowUp on the progress track goes to the top menu, and ArrowDown on
        // the player surface goes to the banner or else the first play-mode button. Functions
        // ending in 120 are published on window for the remote-navigation script, which checks for
        // them at call time.
        String js = "(function(){\n" +
                "if(!/\\/movie\\.php$/.test(location.pathname))return;\n" +
                "var hero=document.querySelector('.detail-hero');\n" +
                "var epsSection=document.querySelector('.movie-episodes-section');\n" +
                "var frame=document.getElementById('tallevio-watch-frame');\n" +
                "if(!(hero instanceof HTMLElement)||!(frame instanceof HTMLIFrameElement))return;\n" +
                "if(window.__tallevioTvPlayback120)return;window.__tallevioTvPlayback120=true;\n" +
                "var hasEpisodeSection=epsSection instanceof HTMLElement;\n" +
                "var banner=document.querySelector('.movie-banner-section');\n" +
                "var bannerEl=banner&&banner.querySelector('.movie-banner-frame');\n" +
                "var lastEpisodeIndex=0;\n" +
                "var lastModeIndex=0;\n" +
                "var playing=false;\n" +
                "var style=document.createElement('style');\n" +
                "style.id='tallevio-tv-playback-120';\n" +
                "style.textContent='html.tallevio-tv-app.tallevio-tv-playback-active{scroll-snap-type:none!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active,html.tallevio-tv-app.tallevio-tv-playback-active body{overflow-x:hidden!important;overflow-y:auto!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .detail-hero{display:block!important;height:100vh!important;min-height:100vh!important;padding:0!important;margin:0!important;position:relative!important;overflow:visible!important;background:transparent!important;scroll-snap-align:none!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .detail-hero .detail-wrap,html.tallevio-tv-app.tallevio-tv-playback-active .detail-hero .detail-bg,html.tallevio-tv-app.tallevio-tv-playback-active .detail-hero .detail-bg-video{visibility:hidden!important;pointer-events:none!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active #tallevio-watch-frame{position:absolute!important;top:var(--tv-header-h)!important;left:4.25vw!important;right:auto!important;bottom:auto!important;width:91.5vw!important;height:calc(72vh - var(--tv-header-h))!important;min-height:360px!important;margin:0!important;border:0!important;opacity:1!important;visibility:visible!important;pointer-events:auto!important;z-index:20!important;background:#000!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-banner-section{position:absolute!important;left:0!important;right:0!important;top:72vh!important;width:100%!important;max-width:none!important;height:28vh!important;min-height:0!important;margin:0!important;padding:10px 0 18px!important;box-sizing:border-box!important;display:flex!important;align-items:center!important;justify-content:center!important;z-index:21!important;background:transparent!important;scroll-snap-align:none!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-banner-section>.container{width:min(1680px,calc(100% - 8.5vw))!important;height:100%!important;margin:0 auto!important;display:flex!important;align-items:center!important;justify-content:center!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-banner-frame{width:100%!important;height:100%!important;max-height:none!important;aspect-ratio:auto!important;margin:0!important;background:transparent!important;box-shadow:none!important;border-radius:0!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-banner-frame img{width:100%!important;height:100%!important;object-fit:contain!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-episodes-section{height:auto!important;min-height:100vh!important;margin:0!important;overflow:visible!important;scroll-snap-align:none!important;padding-top:calc(var(--tv-header-h) + 28px)!important;background:transparent!important;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .movie-episodes-head{display:none!important;}" +
                "html.tallevio-tv-app .tallevio-tv-series-play-mode-control{display:flex;flex-direction:column;align-items:flex-end;gap:5px;margin:0 0 18px;}" +
                "html.tallevio-tv-app.tallevio-tv-playback-active .tallevio-tv-series-play-mode-control{display:flex!important;}" +
                "html.tallevio-tv-app .tallevio-tv-series-play-mode-control .play-mode-buttons{display:inline-flex;padding:3px;border:1px solid var(--line);border-radius:12px;background:#0d1017;}" +
                "html.tallevio-tv-app .tallevio-tv-series-play-mode-control .play-mode-button{border:0;border-radius:9px;background:transparent;color:var(--muted);padding:8px 11px;font-size:12px;font-weight:600;cursor:pointer;transform-origin:center;transition:transform .14s ease,box-shadow .14s ease,outline-color .14s ease;}" +
                "html.tallevio-tv-app .tallevio-tv-series-play-mode-control .play-mode-button.active{background:linear-gradient(135deg,var(--accent),var(--accent2));color:#fff;}" +
                "html.tallevio-tv-app .tallevio-tv-series-play-mode-control .play-mode-button:focus,html.tallevio-tv-app .tallevio-tv-series-play-mode-control .play-mode-button:focus-visible{transform:scale(1.08);position:relative;z-index:7;box-shadow:0 9px 24px rgba(0,0,0,.48);outline:3px solid rgba(255,255,255,.82);outline-offset:3px;}';\n" +
                "document.head&&document.head.appendChild(style);\n" +
                "function visible(el){if(!(el instanceof HTMLElement)||el.hidden||el.getAttribute('aria-hidden')==='true')return false;var r=el.getBoundingClientRect();return r.width>2&&r.height>2;}\n" +
                "function focusOnly(el){if(!visible(el))return false;try{el.focus({preventScroll:true});}catch(_){try{el.focus();}catch(__){return false;}}return true;}\n" +
                "function focusEl(el,block){if(!focusOnly(el))return false;try{el.scrollIntoView({behavior:'auto',block:block||'nearest',inline:'nearest'});}catch(_){}return true;}\n" +
                "function topMenu(){return document.querySelector('[data-tv-home-item]')||document.querySelector('.desktop-nav>a')||document.querySelector('[data-tv-search-trigger]')||document.querySelector('[data-tv-header-item]');}\n" +
                "function focusTopMenu(){try{if(typeof window.__tallevioTvFocusTopbarFromPlayback==='function'&&window.__tallevioTvFocusTopbarFromPlayback()===true)return true;}catch(_){}"
                + "try{var d=frame.contentDocument,a=d&&d.activeElement;if(a&&typeof a.blur==='function')a.blur();}catch(_){}"
                + "try{frame.contentWindow&&frame.contentWindow.blur();}catch(_){}"
                + "try{frame.blur();}catch(_){}"
                + "try{window.focus();}catch(_){}"
                + "window.scrollTo(0,0);"
                + "return focusEl(topMenu(),'nearest');}\n" +
                "function sectionOneTop(){var r=hero.getBoundingClientRect();return Math.max(0,Math.round(window.scrollY+r.top));}\n" +
                "function keepSectionOneStill(){var top=sectionOneTop();try{window.scrollTo({top:top,left:0,behavior:'auto'});}catch(_){window.scrollTo(0,top);}return top;}\n" +
                "function bannerFrame(){return bannerEl;}\n" +
                "function focusBanner(){var el=bannerFrame();if(!(el instanceof HTMLElement))return false;el.tabIndex=0;var top=keepSectionOneStill();if(!focusOnly(el))return false;requestAnimationFrame(function(){try{window.scrollTo({top:top,left:0,behavior:'auto'});}catch(_){window.scrollTo(0,top);}});return true;}\n" +
                "function episodeList(){if(!hasEpisodeSection)return[];return Array.prototype.filter.call(document.querySelectorAll('.movie-episodes-section a.episode-item'),function(el){if(!(el instanceof HTMLElement)||el.hidden)return false;var r=el.getBoundingClientRect();return r.width>2&&r.height>2;});}\n" +
                "function focusEpisode(index){var eps=episodeList();if(!eps.length)return false;index=Math.max(0,Math.min(index,eps.length-1));lastEpisodeIndex=index;return focusEl(eps[index],'nearest');}\n" +
                "function childContext(){try{var win=frame.contentWindow,doc=frame.contentDocument;if(!win||!doc||!doc.documentElement)return null;return{win:win,doc:doc};}catch(_){return null;}}\n" +
                "function activateChildPlayMode(mode){mode=mode==='all'?'all':'single';var ctx=childContext();if(!ctx)return false;var child=ctx.doc.querySelector('[data-play-mode=\"'+mode+'\"]');if(!child)return false;var fired=false;try{var clickEvent=new ctx.win.MouseEvent('click',{bubbles:true,cancelable:true,view:ctx.win});fired=child.dispatchEvent(clickEvent)!==false;}catch(_){try{if(typeof child.click==='function'){child.click();fired=true;}}catch(__){fired=false;}}var applied=false;try{applied=child.classList.contains('active')||child.getAttribute('aria-pressed')==='true'||ctx.win.localStorage.getItem('tallevio-play-mode-v1')===mode;}catch(_){applied=child.classList.contains('active')||child.getAttribute('aria-pressed')==='true';}setTimeout(syncPlayModeControl,0);setTimeout(syncPlayModeControl,80);return fired&&applied;}\n" +
                "function returnToSectionOne(){var top=sectionOneTop();var go=function(){try{window.scrollTo({top:top,left:0,behavior:'auto'});}catch(_){window.scrollTo(0,top);}};go();requestAnimationFrame(go);setTimeout(go,80);}\n" +
                "function activateChildEpisode(episodeId){var ctx=childContext();if(!ctx)return false;var id=Number(episodeId||0);if(id<1)return false;var button=ctx.doc.querySelector('.episode-switch[data-episode-id=\"'+id+'\"]');if(!button||typeof button.click!=='function')return false;button.click();returnToSectionOne();return true;}\n" +
                "function ensurePlayModeControl(){if(!hasEpisodeSection)return null;var control=epsSection.querySelector('.tallevio-tv-series-play-mode-control');if(control)return control;control=document.createElement('div');control.className='tallevio-tv-series-play-mode-control';control.setAttribute('aria-label','โหมดการเล่น');var group=document.createElement('div');group.className='play-mode-buttons';group.setAttribute('role','group');group.setAttribute('aria-label','เลือกโหมดการเล่น');[['single','เล่นตอนเดียว'],['all','เล่นทุกตอน']].forEach(function(item){var b=document.createElement('button');b.type='button';b.tabIndex=0;b.className='play-mode-button';b.setAttribute('data-tv-series-play-mode',item[0]);b.textContent=item[1];b.addEventListener('click',function(){activateChildPlayMode(item[0]);});group.appendChild(b);});control.appendChild(group);var list=epsSection.querySelector('.episode-list');if(list&&list.parentNode)list.parentNode.insertBefore(control,list);else epsSection.appendChild(control);syncPlayModeControl();return control;}\n" +
                "function modeButtons(){var control=ensurePlayModeControl();if(!control)return[];return Array.prototype.slice.call(control.querySelectorAll('[data-tv-series-play-mode]'));}\n" +
                "function syncPlayModeControl(){if(!hasEpisodeSection)return;var mode='single';var ctx=childContext();if(ctx){var active=ctx.doc.querySelector('[data-play-mode].active');if(active&&active.getAttribute('data-play-mode')==='all')mode='all';else if(active&&active.getAttribute('data-play-mode')==='single')mode='single';else{try{mode=ctx.win.localStorage.getItem('tallevio-play-mode-v1')==='all'?'all':'single';}catch(_){}}}var buttons=epsSection.querySelectorAll('[data-tv-series-play-mode]');buttons.forEach(function(b){var on=b.getAttribute('data-tv-series-play-mode')===mode;b.classList.toggle('active',on);b.setAttribute('aria-pressed',on?'true':'false');});}\n" +
                "function focusMode(index){if(!hasEpisodeSection)return false;var buttons=modeButtons();if(!buttons.length)return false;index=Math.max(0,Math.min(index,buttons.length-1));lastModeIndex=index;var target=buttons[index];if(!(target instanceof HTMLElement))return false;try{epsSection.scrollIntoView({behavior:'auto',block:'start',inline:'nearest'});}catch(_){}target.tabIndex=0;var apply=function(){try{target.focus({preventScroll:true});}catch(_){try{target.focus();}catch(__){}}return document.activeElement===target;};if(apply())return true;requestAnimationFrame(function(){apply();});setTimeout(function(){apply();},24);setTimeout(function(){apply();},80);return document.activeElement===target;}\n" +
                "function focusPlayer(){keepSectionOneStill();try{frame.focus({preventScroll:true});}catch(_){try{frame.focus();}catch(__){}}try{var doc=frame.contentDocument;var stage=doc&&doc.getElementById('tallevio-tv-player-stage');if(stage&&typeof stage.focus==='function')stage.focus({preventScroll:true});else frame.contentWindow&&frame.contentWindow.focus();}catch(_){}return true;}\n" +
                "function isChildPlayerSurface(doc,active){var stage=doc.getElementById('tallevio-tv-player-stage');var controls=doc.getElementById('tallevio-tv-player-controls');if(!active||active===doc.body||active===doc.documentElement)return true;if(active===stage||active===doc.getElementById('watch-player'))return true;if(active&&active.nodeType===1&&stage&&stage.contains(active)&&!(controls&&controls.contains(active)))return true;return false;}\n" +
                "function applyFrameLayoutGuards(){try{var doc=frame.contentDocument;if(!doc||!doc.head)return;var guard=doc.getElementById('tallevio-parent-tv-layout-120');if(!guard){guard=doc.createElement('style');guard.id='tallevio-parent-tv-layout-120';guard.textContent='.watch-main-info{display:none!important;}';doc.head.appendChild(guard);}}catch(_){} }\n" +
                "function wireFrameKeys(){try{var win=frame.contentWindow,doc=frame.contentDocument;if(!win||!doc||!doc.documentElement)return;applyFrameLayoutGuards();if(win.__tallevioTvPlaybackKeys120)return;win.__tallevioTvPlaybackKeys120=true;win.addEventListener('keydown',function(ev){if(!playing)return;var active=doc.activeElement;var progress=doc.getElementById('tallevio-tv-progress-track');if(ev.key==='ArrowUp'&&active===progress){try{if(typeof win.tallevioTvResumeSeekForNavigation==='function')win.tallevioTvResumeSeekForNavigation();}catch(_){}ev.preventDefault();ev.stopImmediatePropagation();focusTopMenu();return;}if(ev.key==='ArrowDown'&&isChildPlayerSurface(doc,active)){ev.preventDefault();ev.stopImmediatePropagation();if(focusBanner())return;if(hasEpisodeSection){lastModeIndex=0;focusMode(0);}return;}},true);}catch(_){} }\n" +
                "function sync(){var open=document.documentElement.classList.contains('tallevio-watch-open')&&frame.classList.contains('is-open');if(open&&!playing){playing=true;document.documentElement.classList.add('tallevio-tv-playback-active');if(hasEpisodeSection){ensurePlayModeControl();syncPlayModeControl();}requestAnimationFrame(function(){keepSectionOneStill();wireFrameKeys();});setTimeout(function(){wireFrameKeys();syncPlayModeControl();},120);}else if(!open&&playing){playing=false;document.documentElement.classList.remove('tallevio-tv-playback-active');requestAnimationFrame(function(){try{if(typeof window.__tallevioTvRestoreMovieDetailFocus==='function')window.__tallevioTvRestoreMovieDetailFocus();}catch(_){}});}}\n" +
                "document.addEventListener('focusin',function(ev){var eps=episodeList();var i=eps.indexOf(ev.target);if(i>=0)lastEpisodeIndex=i;var modes=modeButtons();var m=modes.indexOf(ev.target);if(m>=0)lastModeIndex=m;},true);\n" +
                "frame.addEventListener('load',function(){setTimeout(function(){wireFrameKeys();syncPlayModeControl();},0);setTimeout(function(){wireFrameKeys();syncPlayModeControl();},120);});\n" +
                "var obs=new MutationObserver(sync);obs.observe(document.documentElement,{attributes:true,attributeFilter:['class']});obs.observe(frame,{attributes:true,attributeFilter:['class']});sync();\n" +
                "window.__tallevioTvPlaybackActivateMode120=activateChildPlayMode;\n" +
                "window.__tallevioTvPlaybackActivateEpisode120=activateChildEpisode;\n" +
                "window.__tallevioTvPlaybackFocusPlayer120=focusPlayer;\n" +
                "window.__tallevioTvPlaybackFocusBanner120=focusBanner;\n" +
                "window.__tallevioTvPlaybackFocusMode120=focusMode;\n" +
                "window.__tallevioTvPlaybackFocusTopMenu120=focusTopMenu;\n" +
                "})();\n";
        view.evaluateJavascript(js, null);
    }

    /**
     * Defines the remote's focus graph on the movie page. From the watch button, Up goes to the
     * top menu and Down to the first tag, then the banner, then the first episode. During
     * playback, Up from the banner goes to the player, and Down goes to the play-mode row. Up from
     * the first episode row tries the mode row during playback, then the banner, the last tag and
     * the watch button. Confirm on an episode during playback switches episodes inside the frame,
     * using the link's episode query value.
     */
    private void injectMoviePageRemoteNavigation(WebView view) {
        // Key and focus listeners are registered once per window under __tallevioTvMovieRemote120,
        // in the capture phase, so they run before page handlers. The mode stage,
        // section2ModeStage, remembers that the user was on the play-mode row while playback moves
        // focus elsewhere. Keys 13, 23 and 66 are treated as confirm along with Enter and Space.
        // The initial focus on the watch button is forced at once, then reapplied after a frame
        // and at 120 ms only if nothing else visible has focus.
        String js = "(function(){\n" +
                "if(!/\\/movie\\.php$/.test(location.pathname))return;\n" +
                "var watch=document.querySelector('a.detail-watch-button');if(!(watch instanceof HTMLElement))return;\n" +
                "watch.setAttribute('data-tv-initial-focus','1');watch.tabIndex=0;\n" +
                "function visible(el){if(!(el instanceof HTMLElement)||el.hidden||el.getAttribute('aria-hidden')==='true')return false;var r=el.getBoundingClientRect();return r.width>2&&r.height>2;}\n" +
                "function focusOnly(el){if(!visible(el))return false;try{el.focus({preventScroll:true});}catch(_){try{el.focus();}catch(__){return false;}}return true;}\n" +
                "function focusEl(el,block){if(!focusOnly(el))return false;try{el.scrollIntoView({behavior:'auto',block:block||'nearest',inline:'nearest'});}catch(_){}return true;}\n" +
                "function scrollSection(el){if(!(el instanceof HTMLElement))return false;try{el.scrollIntoView({behavior:'auto',block:'start',inline:'nearest'});return true;}catch(_){return false;}}\n" +
                "function topMenu(){return document.querySelector('[data-tv-home-item]')||document.querySelector('.desktop-nav>a')||document.querySelector('[data-tv-search-trigger]')||document.querySelector('[data-tv-header-item]');}\n" +
                "function tagList(){var box=document.querySelector('.detail-labels');if(!(box instanceof HTMLElement))return[];var tags=Array.prototype.filter.call(box.children,function(el){return el instanceof HTMLElement&&el.classList.contains('detail-label');});tags.forEach(function(el,index){el.tabIndex=0;el.setAttribute('data-tv-movie-tag',String(index));});return tags.filter(visible);}\n" +
                "function episodeList(){return Array.prototype.filter.call(document.querySelectorAll('.movie-episodes-section a.episode-item'),visible);}\n" +
                "function modeButtons(){return Array.prototype.filter.call(document.querySelectorAll('.tallevio-tv-series-play-mode-control [data-tv-series-play-mode]'),visible);}\n" +
                "var bannerSection=document.querySelector('.movie-banner-section');var bannerFrame=bannerSection&&bannerSection.querySelector('.movie-banner-frame');if(bannerFrame instanceof HTMLElement)bannerFrame.tabIndex=0;tagList();\n" +
                "var lastTagIndex=0,lastModeIndex=0;var section2ModeStage=false;\n" +
                "function playbackActive(){return document.documentElement.classList.contains('tallevio-tv-playback-active');}\n" +
                "function focusTag(index){var tags=tagList();if(!tags.length)return false;index=Math.max(0,Math.min(index,tags.length-1));lastTagIndex=index;scrollSection(document.querySelector('.detail-hero'));return focusEl(tags[index],'nearest');}\n" +
                "function focusBanner(){if(playbackActive()&&typeof window.__tallevioTvPlaybackFocusBanner120==='function')return window.__tallevioTvPlaybackFocusBanner120();if(!(bannerSection instanceof HTMLElement))return false;scrollSection(bannerSection);if(bannerFrame instanceof HTMLElement&&visible(bannerFrame))return focusOnly(bannerFrame);return false;}\n" +
                "function focusMode(index){var buttons=modeButtons();if(!buttons.length&&playbackActive()&&typeof window.__tallevioTvPlaybackFocusMode120==='function'){window.__tallevioTvPlaybackFocusMode120(index);buttons=modeButtons();}if(!buttons.length)return false;index=Math.max(0,Math.min(index,buttons.length-1));lastModeIndex=index;section2ModeStage=true;var target=buttons[index];var ok=false;if(playbackActive()&&typeof window.__tallevioTvPlaybackFocusMode120==='function')ok=window.__tallevioTvPlaybackFocusMode120(index)===true;if(document.activeElement!==target){try{target.focus({preventScroll:true});}catch(_){try{target.focus();}catch(__){}}}if(document.activeElement===target)return true;requestAnimationFrame(function(){try{target.focus({preventScroll:true});}catch(_){try{target.focus();}catch(__){}}});setTimeout(function(){try{target.focus({preventScroll:true});}catch(_){try{target.focus();}catch(__){}}},40);return ok||document.activeElement===target;}\n" +
                "function focusFirstEpisode(){var eps=episodeList();var section=document.querySelector('.movie-episodes-section');if(!eps.length||!(section instanceof HTMLElement))return false;scrollSection(section);return focusOnly(eps[0]);}\n" +
                "function episodeRows(){var eps=episodeList();var items=eps.map(function(el){var r=el.getBoundingClientRect();return{el:el,top:r.top,cx:r.left+r.width/2,h:r.height};});items.sort(function(a,b){return Math.abs(a.top-b.top)>8?a.top-b.top:a.cx-b.cx;});var rows=[];items.forEach(function(item){var row=rows.length?rows[rows.length-1]:null;var tol=Math.max(12,Math.min(28,item.h*.34));if(!row||Math.abs(item.top-row.top)>tol){rows.push({top:item.top,items:[item]});}else{row.items.push(item);row.top=(row.top*(row.items.length-1)+item.top)/row.items.length;}});rows.forEach(function(row){row.items.sort(function(a,b){return a.cx-b.cx;});});return rows;}\n" +
                "function episodePos(el){var rows=episodeRows();for(var r=0;r<rows.length;r++){for(var c=0;c<rows[r].items.length;c++){if(rows[r].items[c].el===el)return{rows:rows,row:r,col:c,item:rows[r].items[c]};}}return null;}\n" +
                "function focusEpisodeItem(el){if(!(el instanceof HTMLElement))return false;return focusEl(el,'nearest');}\n" +
                "function nearestInRow(row,cx){if(!row||!row.items.length)return null;var best=row.items[0],dist=Math.abs(best.cx-cx);for(var i=1;i<row.items.length;i++){var d=Math.abs(row.items[i].cx-cx);if(d<dist){best=row.items[i];dist=d;}}return best.el;}\n" +
                "function moveEpisode(active,key){var pos=episodePos(active);if(!pos)return false;var row=pos.rows[pos.row];if(key==='ArrowLeft'){if(pos.col>0)return focusEpisodeItem(row.items[pos.col-1].el);return true;}if(key==='ArrowRight'){if(pos.col+1<row.items.length)return focusEpisodeItem(row.items[pos.col+1].el);return true;}if(key==='ArrowUp'){if(pos.row===0){if(playbackActive()&&focusMode(lastModeIndex))return true;if(focusBanner())return true;var tags=tagList();if(tags.length)return focusTag(lastTagIndex);return focusOnly(watch);}var up=nearestInRow(pos.rows[pos.row-1],pos.item.cx);return up?focusEpisodeItem(up):true;}if(key==='ArrowDown'){if(pos.row+1>=pos.rows.length)return true;var down=nearestInRow(pos.rows[pos.row+1],pos.item.cx);return down?focusEpisodeItem(down):true;}return false;}\n" +
                "function isConfirmKey(ev){var code=Number(ev&&((ev.keyCode||ev.which)||0));var key=String(ev&&ev.key||'');return key==='Enter'||key===' '||code===13||code===23||code===66;}\n" +
                "function episodeIdFromLink(link){try{return Number(new URL(link.href,location.href).searchParams.get('episode')||0);}catch(_){return 0;}}\n" +
                "function activateFocusedControl(active,modeIndex){if(modeIndex>=0){var mode=active&&active.getAttribute?active.getAttribute('data-tv-series-play-mode'):'';if(playbackActive()&&(mode==='single'||mode==='all')&&typeof window.__tallevioTvPlaybackActivateMode120==='function')return window.__tallevioTvPlaybackActivateMode120(mode);if(active&&typeof active.click==='function'){active.click();return true;}return false;}if(active instanceof Element&&active.matches('.movie-episodes-section a.episode-item')){if(playbackActive()&&typeof window.__tallevioTvPlaybackActivateEpisode120==='function'){var id=episodeIdFromLink(active);if(id>0&&window.__tallevioTvPlaybackActivateEpisode120(id))return true;return false;}if(typeof active.click==='function'){active.click();return true;}}if(bannerFrame instanceof HTMLElement&&active===bannerFrame&&bannerFrame.tagName==='A'){bannerFrame.click();return true;}return false;}\n" +
                "function forceInitial(force){if(document.documentElement.classList.contains('tallevio-watch-open'))return;var a=document.activeElement;if(!force&&a&&a!==document.body&&a!==document.documentElement&&a!==watch&&visible(a))return;focusEl(watch,'nearest');}\n" +
                "if(!window.__tallevioTvMovieRemote120){window.__tallevioTvMovieRemote120=true;\n" +
                "window.addEventListener('focusin',function(ev){var tags=tagList();var i=tags.indexOf(ev.target);if(i>=0){lastTagIndex=i;section2ModeStage=false;}var modes=modeButtons();var m=modes.indexOf(ev.target);if(m>=0){lastModeIndex=m;section2ModeStage=true;}if(ev.target===bannerFrame||ev.target===watch||(ev.target instanceof Element&&ev.target.matches('.movie-episodes-section a.episode-item')))section2ModeStage=false;},true);\n" +
                "window.addEventListener('keydown',function(ev){var active=document.activeElement;var tags=tagList();var tagIndex=tags.indexOf(active);var modes=modeButtons();var modeIndex=modes.indexOf(active);\n" +
                "if(playbackActive()&&section2ModeStage&&modeIndex<0){if(ev.key==='ArrowLeft'||ev.key==='ArrowRight'){ev.preventDefault();ev.stopImmediatePropagation();var staged=lastModeIndex+(ev.key==='ArrowRight'?1:-1);if(staged<0)staged=0;if(staged>1)staged=1;focusMode(staged);return;}if(ev.key==='ArrowUp'){ev.preventDefault();ev.stopImmediatePropagation();section2ModeStage=false;if(focusBanner())return;if(playbackActive()&&typeof window.__tallevioTvPlaybackFocusPlayer120==='function'){window.__tallevioTvPlaybackFocusPlayer120();return;}return;}if(ev.key==='ArrowDown'){ev.preventDefault();ev.stopImmediatePropagation();section2ModeStage=false;focusFirstEpisode();return;}if(isConfirmKey(ev)){ev.preventDefault();ev.stopImmediatePropagation();var stagedMode=lastModeIndex===1?'all':'single';if(typeof window.__tallevioTvPlaybackActivateMode120==='function')window.__tallevioTvPlaybackActivateMode120(stagedMode);return;}}\n" +
                "if(isConfirmKey(ev)&&activateFocusedControl(active,modeIndex)){ev.preventDefault();ev.stopImmediatePropagation();return;}\n" +
                "if(active===watch){if(ev.key==='ArrowUp'){ev.preventDefault();ev.stopImmediatePropagation();window.scrollTo(0,0);focusEl(topMenu(),'nearest');return;}if(ev.key==='ArrowDown'){ev.preventDefault();ev.stopImmediatePropagation();if(focusTag(0))return;if(focusBanner())return;focusFirstEpisode();return;}return;}\n" +
                "if(tagIndex>=0){if(ev.key==='ArrowLeft'||ev.key==='ArrowRight'){ev.preventDefault();ev.stopImmediatePropagation();var next=tagIndex+(ev.key==='ArrowRight'?1:-1);if(next>=0&&next<tags.length)focusTag(next);return;}if(ev.key==='ArrowUp'){ev.preventDefault();ev.stopImmediatePropagation();scrollSection(document.querySelector('.detail-hero'));focusOnly(watch);return;}if(ev.key==='ArrowDown'){ev.preventDefault();ev.stopImmediatePropagation();lastTagIndex=tagIndex;if(focusBanner())return;focusFirstEpisode();return;}return;}\n" +
                "if(bannerFrame instanceof HTMLElement&&active===bannerFrame){if(ev.key==='ArrowUp'){ev.preventDefault();ev.stopImmediatePropagation();section2ModeStage=false;if(playbackActive()&&typeof window.__tallevioTvPlaybackFocusPlayer120==='function'){window.__tallevioTvPlaybackFocusPlayer120();return;}var backTags=tagList();if(backTags.length){focusTag(lastTagIndex);return;}scrollSection(document.querySelector('.detail-hero'));focusOnly(watch);return;}if(ev.key==='ArrowDown'){ev.preventDefault();ev.stopImmediatePropagation();if(playbackActive()&&document.querySelector('.movie-episodes-section')){section2ModeStage=true;lastModeIndex=0;focusMode(0);return;}focusFirstEpisode();return;}return;}\n" +
                "if(modeIndex>=0){section2ModeStage=true;if(ev.key==='ArrowLeft'||ev.key==='ArrowRight'){ev.preventDefault();ev.stopImmediatePropagation();var mn=modeIndex+(ev.key==='ArrowRight'?1:-1);if(mn>=0&&mn<modes.length)focusMode(mn);return;}if(ev.key==='ArrowUp'){ev.preventDefault();ev.stopImmediatePropagation();section2ModeStage=false;if(focusBanner())return;if(playbackActive()&&typeof window.__tallevioTvPlaybackFocusPlayer120==='function'){window.__tallevioTvPlaybackFocusPlayer120();return;}return;}if(ev.key==='ArrowDown'){ev.preventDefault();ev.stopImmediatePropagation();lastModeIndex=modeIndex;section2ModeStage=false;focusFirstEpisode();return;}return;}\n" +
                "if(active instanceof Element&&active.matches('.movie-episodes-section a.episode-item')&&(ev.key==='ArrowLeft'||ev.key==='ArrowRight'||ev.key==='ArrowUp'||ev.key==='ArrowDown')){ev.preventDefault();ev.stopImmediatePropagation();moveEpisode(active,ev.key);return;}\n" +
                "},true);}\n" +
                "forceInitial(true);requestAnimationFrame(function(){forceInitial(false);});setTimeout(function(){forceInitial(false);},120);\n" +
                "})();\n";
        view.evaluateJavascript(js, null);
    }

    /**
     * Shows a page element fullscreen above everything in root, locked to landscape. A second
     * request while one is showing is refused at once through its own callback.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Immersive mode is applied both before and after the view is added.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        enterImmersive();
        customView = view;
        customViewCallback = callback;
        root.addView(customView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        customView.bringToFront();
        customView.requestFocus();
        enterImmersive();
    }

    /**
     * Removes the fullscreen view, notifies the page and returns focus to the WebView.
     */
    private void hideCustomView() {
        if (customView == null) return;
        try {
            root.removeView(customView);
        } catch (Exception ignored) {
        }
        // Both fields are cleared before the callback runs, so any call back into this method from
        // it stops at the null check.
        customView = null;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        webView.requestFocus(View.FOCUS_DOWN);
        enterImmersive();
    }

    /**
     * Replaces a WebView whose renderer is gone. The URL is read before the old view is destroyed,
     * the new view goes to index 0 under the overlay, and the same page is reloaded, or HOME_URL
     * if there was none.
     */
    private void recoverWebView(WebView oldView) {
        String url = oldView == null ? null : oldView.getUrl();
        if (oldView != null) {
            try {
                root.removeView(oldView);
                oldView.destroy();
            } catch (Exception ignored) {
            }
        }
        webView = createWebView();
        root.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        showLoading("กำลังกู้คืน Player…");
        webView.loadUrl(url == null || url.trim().isEmpty() ? HOME_URL : url);
    }

    /**
     * Package-visible wrapper so other classes in this package can write status text onto the
     * loading overlay.
     */
    void showUpdaterStatus(String text) {
        showLoading(text);
    }

    /**
     * Shows the overlay with a spinner and the given text, hides the retry button and raises the
     * panel above every sibling in root.
     */
    private void showLoading(String text) {
        loadingText.setText(text);
        loadingProgress.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        loadingPanel.bringToFront();
    }

    private void hideLoading() {
        // The error page of a failed main-frame load still commits and finishes; the retry panel
        // stays until the next load starts.
        if (mainFrameLoadFailed) return;
        loadingPanel.setVisibility(View.GONE);
    }

    /**
     * Turns the overlay into an error panel: the spinner is hidden, the detail line is appended to
     * the message, and the retry button takes focus so the remote can press it straight away.
     */
    private void showNetworkError(String detail) {
        loadingText.setText("เชื่อมต่อ TALLEVIO ไม่สำเร็จ\n" + detail);
        loadingProgress.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
        loadingPanel.bringToFront();
        retryButton.requestFocus();
    }

    /**
     * Forwards a native playback event to the page's __tallevioTvNativePlaybackEvent function, if
     * the page defines it. The work is posted to the main thread because the WebView may only be
     * used there. Position and duration are clamped at zero, so -5 becomes 0. Strings pass through
     * JSONObject.quote, so quotes or newlines in a message cannot break the script; null strings
     * become empty.
     */
    private void onNativePlaybackEvent(
            int episodeId,
            String type,
            long position,
            long duration,
            String message
    ) {
        main.post(() -> {
            if (webView == null) return;
            String script = "(function(){if(typeof window.__tallevioTvNativePlaybackEvent==='function'){"
                    + "window.__tallevioTvNativePlaybackEvent("
                    + episodeId
                    + "," + JSONObject.quote(type == null ? "" : type)
                    + "," + Math.max(0L, position)
                    + "," + Math.max(0L, duration)
                    + "," + JSONObject.quote(message == null ? "" : message)
                    + ");}})();";
            webView.evaluateJavascript(script, null);
        });
    }

    /**
     * Page-facing interface for the native player. Methods that act on the player post their work
     * to the main thread, because JavaScript interface calls arrive on a WebView background
     * thread.
     */
    final class TvNativePlayerBridge {
        private TvNativePlayerBridge() {
        }

        @JavascriptInterface
        public boolean available() {
            return nativePlayback != null;
        }

        @JavascriptInterface
        public int protocolVersion() {
            // A fixed number the page can read to check which bridge methods exist.
            return 8;
        }

        /**
         * Starts native playback of a stream inside the given rectangle on screen. Media types the
         * controller does not support are silently ignored.
         */
        @JavascriptInterface
        public void play(
                String url,
                String playbackKey,
                String provider,
                String mediaType,
                String transport,
                String title,
                double startSeconds,
                int nextEpisodeId,
                int left,
                int top,
                int width,
                int height
        ) {
            main.post(() -> {
                if (nativePlayback == null || !nativePlayback.supportsMediaType(mediaType)) return;
                try {
                    nativePlayback.play(url, playbackKey, provider, mediaType, transport, title, startSeconds, nextEpisodeId, left, top, width, height);
                    enterImmersive();
                } catch (Throwable error) {
                    try { nativePlayback.abort(); } catch (Throwable ignored) {}
                    // The message is the class name plus any trimmed message: an
                    // IllegalStateException with message x gives IllegalStateException: x, while
                    // an empty message leaves just the class name.
                    String diagnostic = error.getClass().getSimpleName()
                            + (error.getMessage() == null || error.getMessage().trim().isEmpty()
                            ? "" : ": " + error.getMessage().trim());
                    onNativePlaybackEvent(nextEpisodeId, "error", 0L, 0L, "Native setup exception: " + diagnostic);
                }
            });
        }

        @JavascriptInterface
        public void updateBounds(int left, int top, int width, int height) {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.updateBounds(left, top, width, height);
            });
        }

        @JavascriptInterface
        public void setFullscreen(boolean fullscreen) {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.setFullscreen(fullscreen);
                // Immersive mode is reapplied even when no player exists.
                enterImmersive();
            });
        }

        @JavascriptInterface
        public void resume() {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.resume();
            });
        }

        @JavascriptInterface
        public void pause() {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.pause();
            });
        }

        @JavascriptInterface
        public void seekTo(double seconds) {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.seekTo(seconds);
            });
        }

        @JavascriptInterface
        public void abort() {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.abort();
            });
        }

        @JavascriptInterface
        public void close() {
            main.post(() -> {
                if (nativePlayback != null) nativePlayback.abort();
            });
        }
    }

    /**
     * Asks for the soft keyboard three times, at 160, 380 and 760 ms, all under one new serial, so
     * a page whose input is not focused yet still gets the keyboard once it is.
     */
    private void requestSearchKeyboardCompat() {
        int serial = ++searchImeRequestSerial;
        requestSearchKeyboardAttempt(serial, 160);
        requestSearchKeyboardAttempt(serial, 380);
        requestSearchKeyboardAttempt(serial, 760);
    }

    /**
     * One delayed attempt: it stops if a newer show or hide has bumped the serial, asks the page
     * whether the focused element is the search input or a login field marked as editing, and only
     * then requests the keyboard. The window must still have focus and a token when the reply
     * arrives.
     */
    private void requestSearchKeyboardAttempt(int serial, long delay) {
        if (webView == null) return;
        webView.postDelayed(() -> {
            if (webView == null || serial != searchImeRequestSerial) return;
            webView.evaluateJavascript(
                    "(function(){var e=document.activeElement;return !!(e&&e.matches&&e.matches('[data-tv-search-entry] input[type=\"search\"],input[data-tv-login-field][data-tv-editing=\"1\"]'));})()",
                    r -> {
                        if ("true".equals(r) && webView != null && serial == searchImeRequestSerial &&
                                webView.hasWindowFocus() && webView.getWindowToken() != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
        }, delay);
    }

    /**
     * Hides the keyboard now and again 80 ms later. Bumping the serial also cancels every pending
     * show attempt; the second hide is skipped if another request came in meanwhile.
     */
    private void hideSearchKeyboardCompat() {
        int serial = ++searchImeRequestSerial;
        hideSearchKeyboardNow();
        main.postDelayed(() -> {
            if (serial == searchImeRequestSerial) hideSearchKeyboardNow();
        }, 80);
    }

    /**
     * Hiding needs the window token; before the WebView is attached to a window, this does
     * nothing.
     */
    private void hideSearchKeyboardNow() {
        if (webView == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && webView.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    /**
     * Page-facing keyboard control; both calls move to the main thread before touching the input
     * method.
     */
    private final class TvImeBridge {
        @JavascriptInterface
        public void show() {
            main.post(MainActivity.this::requestSearchKeyboardCompat);
        }

        @JavascriptInterface
        public void hide() {
            main.post(MainActivity.this::hideSearchKeyboardCompat);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (nativePlayback != null && nativePlayback.handleBack()) {
            if (webView != null) webView.requestFocus(View.FOCUS_DOWN);
            enterImmersive();
            return;
        }
        if (customView != null) {
            hideCustomView();
            return;
        }
        // A press that arrives while the page has not answered the last one is dropped.
        if (backDecisionPending) return;
        if (webView == null) {
            navigateBackOrExit();
            return;
        }

        int serial = ++backRequestSerial;
        backDecisionPending = true;
        main.postDelayed(() -> {
            // The 180 ms timer is a fallback for when the page never answers the back query.
            // Whichever of the timer or the callback runs first clears backDecisionPending, and
            // the serial check makes the other one do nothing. Without the timer, a hung or
            // missing script would leave Back stuck for good, because the backDecisionPending check
            // above would swallow every later press.
            if (backDecisionPending && serial == backRequestSerial) {
                backDecisionPending = false;
                navigateBackOrExit();
            }
        }, 180);
        webView.evaluateJavascript("(function(){try{return !!(window.__tallevioTvHandleBack&&window.__tallevioTvHandleBack());}catch(_){return false;}})()",
                result -> {
                    if (!backDecisionPending || serial != backRequestSerial) return;
                    backDecisionPending = false;
                    if ("true".equals(result)) {
                        lastBackPressAt = 0L;
                    } else {
                        navigateBackOrExit();
                    }
                });
    }

    /**
     * Goes back in WebView history unless the current page is the plain home page or there is
     * nothing to go back to. Otherwise the first press arms the exit prompt and a second press
     * within BACK_EXIT_WINDOW_MS closes the task: a press at 10,000 ms then one at 11,500 ms
     * exits.
     */
    private void navigateBackOrExit() {
        String currentUrl = webView == null ? null : webView.getUrl();
        if (webView != null && !isTerminalHomeUrl(currentUrl) && webView.canGoBack()) {
            webView.goBack();
            lastBackPressAt = 0L;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastBackPressAt <= BACK_EXIT_WINDOW_MS) {
            finishAndRemoveTask();
        } else {
            lastBackPressAt = now;
            Toast.makeText(this, "กด Back อีกครั้งเพื่อออกจาก TALLEVIO", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the status and navigation bars. API 30 and later use WindowInsetsController with bars
     * that reappear briefly on swipe; older versions use the sticky immersive system UI flags.
     */
    private void enterImmersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returning to the window can bring the system bars back, so immersive mode is
        // reapplied.
        if (hasFocus) enterImmersive();
    }

    @Override
    protected void onResume() {
        // Resumes the WebView, the native player and the updater after returning to the
        // foreground; the updater exists from onCreate, so it needs no null check.
        super.onResume();
        enterImmersive();
        if (webView != null) webView.onResume();
        if (nativePlayback != null) nativePlayback.onHostResume();
        appUpdater.onResume();
    }

    @Override
    protected void onPause() {
        // Cookies are written to disk first, then the native player and the WebView are paused
        // before the platform pause.
        CookieManager.getInstance().flush();
        if (nativePlayback != null) nativePlayback.onHostPause();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        appUpdater.shutdown();
        if (nativePlayback != null) nativePlayback.shutdown();
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the installed version name; a missing or blank name, or a failed lookup, returns a
     * fixed fallback string.
     */
    String appVersionName() {
        try {
            String value = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return value == null || value.trim().isEmpty() ? "1.0.7" : value.trim();
        } catch (Exception ignored) {
            return "1.0.7";
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel: at
     * density 1.5, dp(52) is 78 and dp(18) is 27.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
