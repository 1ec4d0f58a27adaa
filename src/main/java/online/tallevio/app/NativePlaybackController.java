/*
 * Runs a native Media3 video player inside an on-screen rectangle over the activity's root layout
 * and reports its progress to a listener as typed events tagged with the current episode id. A
 * play call tears down any earlier player, waits out a short codec settle window, then builds an
 * ExoPlayer with a dialogue-forward stereo downmix, a buffer policy and an HTTP source that adds
 * the media host's cookie and playback headers, and places a TextureView with a small control bar
 * in the given bounds. Player callbacks, a half-second UI ticker, a startup watchdog and a
 * controls-hide timer all run on the main-looper handler and share the active and first-frame
 * flags. Release clears all of them and removes the views. A request serial lets abort, shutdown
 * or a newer play cancel a deferred start.
 */
package online.tallevio.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.ChannelMixingAudioProcessor;
import androidx.media3.common.audio.ChannelMixingMatrix;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class NativePlaybackController {
    /**
     * Receives every event the controller emits. The type is one of "error", "state", "ready",
     * "playing", "time", "ended" or "fullscreen". Positions and durations are in milliseconds and
     * are never negative; an unknown duration is sent as 0.
     */
    interface Listener {
        void onNativePlaybackEvent(int episodeId, String type, long positionMs, long durationMs, String detail);
    }

    /**
     * Time allowed from player creation to the first rendered frame before the start counts as
     * failed.
     */
    private static final long STARTUP_TIMEOUT_MS = 14_000L;
    /**
     * Minimum gap between releasing one player and building the next; play defers creation by
     * whatever part of this window is left.
     */
    private static final long CODEC_RELEASE_SETTLE_MS = 450L;
    /**
     * A "time" event is emitted at most once per this interval, even though the UI ticker runs
     * twice as often.
     */
    private static final long PROGRESS_EVENT_MS = 1_000L;
    private static final long CONTROLS_HIDE_MS = 4_000L;
    private static final long UI_TICK_MS = 500L;
    /**
     * Sent as the X-HLS-Client header on protected stream requests.
     */
    private static final String HLS_CLIENT = "narto-hls-v2";
    /**
     * One shared generator supplies the per-request nonce for protected stream requests.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();
    /** System property that points the site's media host at another server; media.example by default. */
    static final String MEDIA_HOST_PROPERTY = "tallevio.media.host";

    private final Activity activity;
    private final FrameLayout root;
    private final Listener listener;
    /**
     * All timers and deferred player creation are posted here, so they run on the UI thread with
     * the views and the player.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private FrameLayout host;
    private TextureView textureView;
    private LinearLayout controlsPanel;
    private TextView titleView;
    private TextView timeView;
    private TextView statusView;
    private ProgressBar progressBar;
    private Button playButton;
    private Button fullscreenButton;
    /**
     * Bounds of the embedded, non-fullscreen rectangle, kept so leaving fullscreen can restore
     * them.
     */
    private FrameLayout.LayoutParams normalLayout;

    private int episodeId;
    /**
     * Raised by each play, abort and shutdown; a deferred player start runs only if the serial it
     * captured is still current.
     */
    private int playRequestSerial;
    /**
     * True from surface creation until release; nearly every public method and callback does
     * nothing while it is false.
     */
    private boolean active;
    /**
     * Set by the first rendered frame; it gates state events, stops the watchdog and allows the
     * controls to auto-hide.
     */
    private boolean surfaceShown;
    /**
     * Makes sure the one-time "playing" event fires once per start, whether the first frame or the
     * first play transition comes last.
     */
    private boolean playingReported;
    private boolean fullscreen;
    /**
     * Whether playback was running when the host activity paused, so onHostResume restarts only
     * what was running before.
     */
    private boolean resumeAfterHostPause;
    private long lastProgressEventAt;
    /**
     * Elapsed-realtime of the last release that actually freed something; 0 means no player has
     * been released yet.
     */
    private long lastPlayerReleaseAtMs;
    private int videoPixelWidth;
    private int videoPixelHeight;
    private float videoPixelRatio = 1f;
    /**
     * Holds only 0 or 90, since the reported rotation is reduced modulo 180.
     */
    private int videoRotationDegrees;

    /**
     * Fires STARTUP_TIMEOUT_MS after a start. If no frame has been shown by then, it reports an
     * error and tears the player down.
     */
    private final Runnable startupWatchdog = () -> {
        if (!active || surfaceShown) return;
        sendEvent("error", "Native startup timeout before first video frame");
        release(false);
    };

    /**
     * Hides the title and control bar only while the video is shown and playing and neither button
     * has focus, so a paused picture or a focused control keeps its overlay.
     */
    private final Runnable hideControls = () -> {
        if (!active || !surfaceShown) return;
        if (player == null || !player.isPlaying()) return;
        if (playButton != null && playButton.hasFocus()) return;
        if (fullscreenButton != null && fullscreenButton.hasFocus()) return;
        setControlsVisible(false);
    };

    /**
     * Refreshes the time text, progress bar and button labels every UI_TICK_MS and reposts itself
     * until release removes it or the controller goes inactive. Because lastProgressEventAt is
     * reset to 0 on each start, the first tick emits a time event at once.
     */
    private final Runnable uiTicker = new Runnable() {
        @Override public void run() {
            if (!active || player == null) return;
            updateUi();
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressEventAt >= PROGRESS_EVENT_MS) {
                lastProgressEventAt = now;
                // The detail tells the listener whether the clock is moving ("playing") or the
                // tick is a heartbeat while paused or buffering ("tick").
                sendEvent("time", player.isPlaying() ? "playing" : "tick");
            }
            main.postDelayed(this, UI_TICK_MS);
        }
    };

    NativePlaybackController(Activity activity, FrameLayout root, Listener listener) {
        this.activity = activity;
        this.root = root;
        this.listener = listener;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Accepts only "hls" or "mp4", ignoring case and surrounding spaces. A null type becomes the
     * empty string and is rejected.
     */
    boolean supportsMediaType(@Nullable String mediaType) {
        String value = mediaType == null ? "" : mediaType.trim().toLowerCase(Locale.US);
        return "hls".equals(value) || "mp4".equals(value);
    }

    /**
     * Starts a new episode in the rectangle given by left, top, width and height, in root-layout
     * pixels. An unsupported media type returns without any event. An empty URL or bounds under 80
     * px report an error under nextEpisodeId, because episodeId is not yet switched at that point.
     */
    void play(@Nullable String url,
              @Nullable String playbackKey,
              @Nullable String provider,
              @Nullable String mediaType,
              @Nullable String transport,
              @Nullable String title,
              double startSeconds,
              int nextEpisodeId,
              int left,
              int top,
              int width,
              int height) {
        if (!supportsMediaType(mediaType)) return;
        if (url == null || url.trim().isEmpty()) {
            listener.onNativePlaybackEvent(nextEpisodeId, "error", 0L, 0L, "Native media URL is empty");
            return;
        }
        if (width < 80 || height < 80) {
            listener.onNativePlaybackEvent(nextEpisodeId, "error", 0L, 0L, "Native player bounds are invalid");
            return;
        }

        // Captured before any deferral, so a later play, abort or shutdown makes this request's
        // createPlayer return without doing anything.
        final int requestId = ++playRequestSerial;
        long now = SystemClock.elapsedRealtime();
        // The old player and surface are removed at once, even when the new player is created only
        // after the settle delay.
        release(false);
        // Worked example: a release 100 ms ago gives age 100 and delay 450 - 100 = 350 ms. With no
        // earlier release, age is set to the full window, so the delay is 0 and creation runs at
        // once.
        long age = lastPlayerReleaseAtMs > 0L ? Math.max(0L, now - lastPlayerReleaseAtMs) : CODEC_RELEASE_SETTLE_MS;
        long delay = lastPlayerReleaseAtMs > 0L && age < CODEC_RELEASE_SETTLE_MS ? CODEC_RELEASE_SETTLE_MS - age : 0L;

        // Builds and starts the player. It either runs inline or is posted after the settle delay,
        // and it resets the per-episode flags before anything can emit events.
        Runnable createPlayer = () -> {
            if (requestId != playRequestSerial) return;
            episodeId = nextEpisodeId;
            surfaceShown = false;
            playingReported = false;
            fullscreen = false;
            resumeAfterHostPause = false;
            lastProgressEventAt = 0L;

            // Downmix every layout to stereo with the center channel favoured.
            ChannelMixingAudioProcessor dialogueForwardProcessor =
                    createDialogueForwardChannelMixer();
            // Replaces the audio sink so all decoded audio goes through the channel mixer, with
            // float output off and the fixed default audio capabilities instead of those reported
            // for the device's output.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity) {
                @Override protected AudioSink buildAudioSink(
                        Context context,
                        boolean enableFloatOutput,
                        boolean enableAudioTrackPlaybackParams) {
                    return new DefaultAudioSink.Builder(context)
                            .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                            .setEnableFloatOutput(false)
                            .setAudioProcessors(new AudioProcessor[] {dialogueForwardProcessor})
                            .build();
                }
            };
            // Lets Media3 try another decoder when the first one fails to initialise.
            renderersFactory.setEnableDecoderFallback(true);
            // On Android 11 (API 30) and lower, asynchronous MediaCodec buffer queueing is turned
            // off.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                renderersFactory.forceDisableMediaCodecAsynchronousQueueing();
            }
            // The cookie is read from the WebView cookie store for the media host, so the player
            // sends the same session the web content holds.
            String cookie = CookieManager.getInstance().getCookie("https://" + mediaHost() + "/");
            String userAgent = WebSettings.getDefaultUserAgent(activity);
            String providerName = safeLabel(provider).toLowerCase(Locale.US);
            String transportName = safeLabel(transport).toLowerCase(Locale.US);
            // Only the provider label "narto" combined with the transport "direct-cdn" takes the
            // OkHttp path. Both labels are trimmed, stripped of line breaks and compared in lower
            // case.
            boolean directCdn = "narto".equals(providerName) && "direct-cdn".equals(transportName);
            DataSource.Factory httpFactory;
            if (directCdn) {
                // Direct CDN streams are fetched through OkHttp without cookies or playback key.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(40, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();
                // Same timeouts as the authenticated path. An empty or missing WebView user agent
                // falls back to "Mozilla/5.0".
                httpFactory = new OkHttpDataSource.Factory(okHttpClient)
                        .setUserAgent(userAgent == null || userAgent.trim().isEmpty() ? "Mozilla/5.0" : userAgent);
            } else {
                // Cookies go to the site's own host; the playback key only to its secure stream endpoint.
                httpFactory = new AuthenticatedHttpDataSourceFactory(
                        playbackKey == null ? "" : playbackKey.trim(),
                        cookie == null ? "" : cookie,
                        userAgent == null || userAgent.trim().isEmpty() ? "Mozilla/5.0" : userAgent);
            }
            // The loaded media is retried up to 6 times on load errors before the player reports a
            // failure.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpFactory)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6));

            // Start after 1.5 s of buffer and read ahead up to 60 s.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(30_000, 60_000, 1_500, 5_000)
                    .setTargetBufferBytes(32 * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

            // The 10 s seek increments match the step used by the remote-key handler.
            player = new ExoPlayer.Builder(activity, renderersFactory)
                    .setLoadControl(loadControl)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setSeekBackIncrementMs(10_000)
                    .setSeekForwardIncrementMs(10_000)
                    .build();
            // Passing true makes the player manage audio focus for these movie-type media
            // attributes.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(), true);
            player.addListener(new Player.Listener() {
                // Only the first frame after a start counts. It cancels the startup watchdog and
                // may also emit the pending "playing" event if playback is already running.
                @Override public void onRenderedFirstFrame() {
                    if (!active || surfaceShown || host == null) return;
                    surfaceShown = true;
                    main.removeCallbacks(startupWatchdog);
                    sendEvent("ready", "first_frame");
                    if (player != null && player.isPlaying() && !playingReported) {
                        playingReported = true;
                        sendEvent("playing", "");
                    }
                }

                // Stores the decoded size, pixel aspect ratio and rotation, then refits the
                // TextureView. A non-positive pixel ratio is treated as square pixels (1).
                @Override public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                    if (videoSize == null) return;
                    videoPixelWidth = Math.max(0, videoSize.width);
                    videoPixelHeight = Math.max(0, videoSize.height);
                    videoPixelRatio = videoSize.pixelWidthHeightRatio > 0f
                            ? videoSize.pixelWidthHeightRatio : 1f;
                    // For example, a rotation of 270 gives 270 % 180 = 90, and 180 gives 0, so
                    // only quarter-turns flip the aspect.
                    videoRotationDegrees = Math.abs(videoSize.unappliedRotationDegrees) % 180;
                    applyVideoAspectFit();
                }

                @Override public void onIsPlayingChanged(boolean isPlaying) {
                    // Play and pause changes before the first frame are not reported, so the
                    // listener sees "playing" only once video is visible.
                    if (!active || !surfaceShown) return;
                    sendEvent("state", isPlaying ? "playing" : "paused");
                    if (isPlaying && !playingReported) {
                        playingReported = true;
                        sendEvent("playing", "");
                    }
                }

                @Override public void onPlaybackStateChanged(int state) {
                    if (!active) return;
                    if (state == Player.STATE_BUFFERING) {
                        sendEvent("state", "buffering");
                    } else if (state == Player.STATE_READY) {
                        sendEvent("state", "ready");
                    } else if (state == Player.STATE_ENDED) {
                        sendEvent("ended", "");
                        // Ending tears the player down right after the "ended" event, so the
                        // listener must start the next episode itself.
                        release(false);
                    } else {
                        sendEvent("state", "idle");
                    }
                }

                @Override public void onPlayerError(@NonNull PlaybackException error) {
                    if (!active) return;
                    // Builds the detail as "CODE: message / CauseClass: cause message", leaving
                    // out any part that is empty.
                    String message = "Native Media3 playback error";
                    if (error != null) {
                        String code = error.getErrorCodeName();
                        String text = error.getMessage();
                        if (code != null && !code.trim().isEmpty()) message = code.trim();
                        if (text != null && !text.trim().isEmpty()) message += ": " + text.trim();
                        Throwable cause = error.getCause();
                        if (cause != null && cause.getMessage() != null && !cause.getMessage().trim().isEmpty()) {
                            message += " / " + cause.getClass().getSimpleName() + ": " + cause.getMessage().trim();
                        }
                    }
                    sendEvent("error", message);
                    // Any player error ends the session. No retry happens here beyond the
                    // load-error policy.
                    release(false);
                }
            });

            // The surface must exist before active is set, because callbacks check both active and
            // host.
            buildSurface(title == null ? "" : title.trim(), left, top, width, height);
            active = true;

            MediaItem.Builder item = new MediaItem.Builder().setUri(url.trim());
            if ("hls".equalsIgnoreCase(mediaType)) {
                item.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if ("mp4".equalsIgnoreCase(mediaType)) {
                item.setMimeType(MimeTypes.VIDEO_MP4);
            }
            player.setMediaItem(item.build());
            player.prepare();
            // Start offsets under one second are ignored. For example, 0.4 s rounds to 400 ms and
            // playback starts at 0, while 90.25 s seeks to 90250 ms.
            long seekMs = Math.max(0L, Math.round(startSeconds * 1000d));
            if (seekMs >= 1_000L) player.seekTo(seekMs);
            player.setPlayWhenReady(true);

            // Old copies are removed first, so exactly one watchdog and one ticker are pending for
            // this start.
            main.removeCallbacks(startupWatchdog);
            main.removeCallbacks(uiTicker);
            main.postDelayed(startupWatchdog, STARTUP_TIMEOUT_MS);
            main.post(uiTicker);
            sendEvent("state", "preparing provider=" + safeLabel(provider) + " transport=" + safeLabel(transport));
        };

        if (delay > 0L) main.postDelayed(createPlayer, delay);
        else createPlayer.run();
    }

    /**
     * Play, pause and seek requests from outside are ignored unless a player is active.
     */
    void resume() {
        if (!active || player == null) return;
        player.play();
    }

    void pause() {
        if (!active || player == null) return;
        player.pause();
    }

    /**
     * NaN or infinite values are dropped. For example, 125.4 s becomes 125400 ms; if the duration
     * is known as 120000 ms, the target is capped there. Negative input seeks to 0.
     */
    void seekTo(double seconds) {
        if (!active || player == null || Double.isNaN(seconds) || Double.isInfinite(seconds)) return;
        long duration = player.getDuration();
        long target = Math.max(0L, Math.round(seconds * 1000.0));
        if (duration != C.TIME_UNSET && duration > 0L) target = Math.min(duration, target);
        player.seekTo(target);
        sendEvent("time", "seek");
    }

    /**
     * Bumping the serial cancels a start still waiting out the settle delay, in addition to
     * releasing any current player.
     */
    void abort() {
        playRequestSerial++;
        release(false);
    }

    /**
     * Moves the embedded rectangle. While fullscreen the new bounds are dropped, not stored, so
     * leaving fullscreen restores the bounds saved before entering it.
     */
    void updateBounds(int left, int top, int width, int height) {
        if (!active || host == null || fullscreen || width < 80 || height < 80) return;
        normalLayout = boundedLayout(left, top, width, height);
        host.setLayoutParams(copyLayout(normalLayout));
        // Posted so the fit is computed from the host's size after the new params have been laid
        // out, since getWidth still holds the old size until then.
        main.post(this::applyVideoAspectFit);
    }

    /**
     * Returns true and leaves fullscreen when back is pressed in fullscreen; otherwise returns
     * false and leaves the key for the caller.
     */
    boolean handleBack() {
        if (!fullscreen) return false;
        setFullscreen(false);
        sendEvent("fullscreen", "0");
        return true;
    }

    /**
     * Remembers whether playback was running, then pauses, so resuming the host does not start a
     * video the user had paused.
     */
    void onHostPause() {
        if (!active || player == null) return;
        resumeAfterHostPause = player.isPlaying();
        player.pause();
    }

    void onHostResume() {
        if (!active) return;
        if (resumeAfterHostPause && player != null) {
            resumeAfterHostPause = false;
            player.play();
        }
    }

    /**
     * Does the same as abort: cancels any deferred start and releases the player.
     */
    void shutdown() {
        playRequestSerial++;
        release(false);
    }

    /**
     * Builds the view tree: a black host frame holding the video TextureView, a top title and a
     * bottom bar with a progress bar, play and fullscreen buttons, a time readout and a status
     * line. Requires player to be non-null, because the TextureView is attached to it here.
     */
    private void buildSurface(String title, int left, int top, int width, int height) {
        host = new FrameLayout(activity);
        host.setBackgroundColor(0xff000000);
        host.setFocusable(false);
        host.setFocusableInTouchMode(false);
        host.setClickable(false);

        textureView = new TextureView(activity);
        textureView.setOpaque(true);
        textureView.setFocusable(false);
        textureView.setClickable(false);
        host.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        player.setVideoTextureView(textureView);

        titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(18f);
        titleView.setPadding(dp(16), dp(12), dp(16), dp(12));
        host.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        controlsPanel = new LinearLayout(activity);
        controlsPanel.setOrientation(LinearLayout.VERTICAL);
        controlsPanel.setPadding(dp(16), dp(8), dp(16), dp(12));
        // The bar's background is semi-transparent black, so the video stays visible behind the
        // controls.
        controlsPanel.setBackgroundColor(0x99000000);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The progress bar works in thousandths of the duration; updateUi scales the position to
        // this range.
        progressBar.setMax(1000);
        controlsPanel.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The button label strings are swapped by updateUi and setFullscreen to show the current
        // play and fullscreen state.
        playButton = makeControlButton("เล่น");
        playButton.setOnClickListener(v -> togglePlayback());
        playButton.setOnKeyListener(this::handleControlKey);
        row.addView(playButton, controlButtonLayout());
        fullscreenButton = makeControlButton("เต็มจอ");
        fullscreenButton.setOnClickListener(v -> {
            setFullscreen(!fullscreen);
            sendEvent("fullscreen", fullscreen ? "1" : "0");
        });
        fullscreenButton.setOnKeyListener(this::handleControlKey);
        row.addView(fullscreenButton, controlButtonLayout());
        timeView = new TextView(activity);
        timeView.setTextColor(0xffffffff);
        timeView.setPadding(dp(16), 0, dp(16), 0);
        row.addView(timeView);
        statusView = new TextView(activity);
        statusView.setTextColor(0xffcccccc);
        row.addView(statusView);
        controlsPanel.addView(row);
        host.addView(controlsPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        host.setOnKeyListener(this::handleHostKey);

        normalLayout = boundedLayout(left, top, width, height);
        // Index 0 puts the player beneath root's other children, so anything already over the
        // layout stays on top.
        root.addView(host, 0, copyLayout(normalLayout));

        // Refits the video only when the host's width or height actually changed, not on a plain
        // move.
        host.addOnLayoutChangeListener((view, oldLeft, oldTop, oldRight, oldBottom,
                                        newLeft, newTop, newRight, newBottom) -> {
            if (oldRight - oldLeft != newRight - newLeft
                    || oldBottom - oldTop != newBottom - newTop) {
                applyVideoAspectFit();
            }
        });
    }

    /**
     * Remote-control keys on the host. Any key-down shows the controls first. Center, Enter and
     * play/pause toggle playback, left/right and rewind/fast-forward seek by 10 s, play and pause
     * keys act directly, and down moves focus into the button row. Other keys and all key-ups are
     * passed on.
     */
    private boolean handleHostKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        showControls();
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayback();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekBy(-10_000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekBy(10_000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (player != null) player.play();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (player != null) player.pause();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (playButton != null) playButton.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Key handling shared by both buttons. Up leaves the row toward the host, and left/right move
     * between the two buttons. Other keys fall through to the buttons' own click handling.
     */
    private boolean handleControlKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        showControls();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (host != null) host.requestFocus(View.FOCUS_UP);
            return true;
        }
        if (v == playButton && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            fullscreenButton.requestFocus();
            return true;
        }
        if (v == fullscreenButton && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            playButton.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Refreshes the labels at once and restarts the hide timer, so the new state shows without
     * waiting for the next tick.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
        updateUi();
        showControls();
    }

    /**
     * Clamps to 0 below and to a known duration above. For example, -10 s at 4 s lands at 0, and
     * +10 s at 115 s in a 120 s video lands at 120 s.
     */
    private void seekBy(long deltaMs) {
        if (player == null) return;
        long duration = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + deltaMs);
        if (duration != C.TIME_UNSET && duration > 0L) target = Math.min(duration, target);
        player.seekTo(target);
        updateUi();
    }

    /**
     * Switches the host between filling the root and its saved rectangle. It does nothing when
     * inactive or already in the requested state, so repeated calls do not re-post a refit.
     */
    void setFullscreen(boolean enabled) {
        if (!active || host == null || fullscreen == enabled) return;
        fullscreen = enabled;
        if (fullscreen) {
            FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            full.gravity = Gravity.TOP | Gravity.START;
            host.setLayoutParams(full);
        } else if (normalLayout != null) {
            // A copy is applied, so later changes the view makes to its own params do not alter
            // the saved rectangle.
            host.setLayoutParams(copyLayout(normalLayout));
        }
        if (fullscreenButton != null) fullscreenButton.setText(fullscreen ? "ย่อจอ" : "เต็มจอ");
        main.post(this::applyVideoAspectFit);
        showControls();
    }

    /**
     * Example: position 30 s of 120 s gives 30000*1000/120000 = 250 on the 0..1000 bar. An unknown
     * duration shows 0:00 and an empty bar.
     */
    private void updateUi() {
        if (player == null) return;
        long position = Math.max(0L, player.getCurrentPosition());
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET || duration < 0L) duration = 0L;
        if (timeView != null) {
            timeView.setText(formatTime(position) + " / " + formatTime(duration));
        }
        if (progressBar != null) {
            // The cap at 1000 keeps the bar full if the reported position briefly passes the
            // duration.
            int progress = duration > 0L ? (int) Math.min(1000L, (position * 1000L) / duration) : 0;
            progressBar.setProgress(progress);
        }
        if (playButton != null) playButton.setText(player.isPlaying() ? "หยุด" : "เล่น");
        if (fullscreenButton != null) fullscreenButton.setText(fullscreen ? "ย่อจอ" : "เต็มจอ");
    }

    private void showControls() {
        setControlsVisible(true);
        scheduleControlsHide();
    }

    private void setControlsVisible(boolean visible) {
        if (controlsPanel != null) controlsPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (titleView != null) titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The auto-hide is scheduled only while playing, so a paused player keeps its controls on
     * screen until playback resumes.
     */
    private void scheduleControlsHide() {
        main.removeCallbacks(hideControls);
        if (player != null && player.isPlaying()) main.postDelayed(hideControls, CONTROLS_HIDE_MS);
    }

    /**
     * Events carry the current position and duration, or zeros once the player is gone. Because of
     * this, events sent after release report 0/0 with the last episode id.
     */
    private void sendEvent(String type, String detail) {
        long position = player == null ? 0L : Math.max(0L, player.getCurrentPosition());
        long duration = player == null ? 0L : player.getDuration();
        if (duration == C.TIME_UNSET || duration < 0L) duration = 0L;
        listener.onNativePlaybackEvent(episodeId, type, position, duration, detail == null ? "" : detail);
    }

    /**
     * Tears down everything a start created and is safe to call repeatedly. The player reference
     * is cleared before the shutdown calls, so callbacks and timers see no player. Each shutdown
     * step has its own try block, so one failure does not skip the later steps.
     */
    private void release(boolean emitClosed) {
        // Evaluated before the state is cleared, so only a release that freed something moves the
        // settle timestamp. An idle release then does not delay the next start.
        boolean releasedResource = player != null || host != null || active;
        if (emitClosed && active) sendEvent("closed", "");
        active = false;
        main.removeCallbacks(startupWatchdog);
        main.removeCallbacks(uiTicker);
        main.removeCallbacks(hideControls);

        if (player != null) {
            ExoPlayer local = player;
            player = null;
            try { local.pause(); } catch (Throwable ignored) {}
            try { local.stop(); } catch (Throwable ignored) {}
            try { local.clearMediaItems(); } catch (Throwable ignored) {}
            try { local.clearVideoSurface(); } catch (Throwable ignored) {}
            try { local.release(); } catch (Throwable ignored) {}
        }

        if (host != null) {
            try { root.removeView(host); } catch (Exception ignored) {}
        }
        host = null;
        textureView = null;
        controlsPanel = null;
        titleView = null;
        timeView = null;
        statusView = null;
        progressBar = null;
        playButton = null;
        fullscreenButton = null;
        normalLayout = null;
        surfaceShown = false;
        playingReported = false;
        fullscreen = false;
        resumeAfterHostPause = false;
        videoPixelWidth = 0;
        videoPixelHeight = 0;
        videoPixelRatio = 1f;
        videoRotationDegrees = 0;
        if (releasedResource) lastPlayerReleaseAtMs = SystemClock.elapsedRealtime();
    }

    /**
     * Sizes the TextureView to the largest centred box of the video's display aspect that fits the
     * host. Example: 1920x1080 with square pixels gives 1.778; a 1000x700 host has 1.429, so the
     * width fills 1000 and the height is round(1000/1.778) = 563.
     */
    private void applyVideoAspectFit() {
        if (host == null || textureView == null) return;
        int hostWidth = host.getWidth();
        int hostHeight = host.getHeight();
        // Before the first layout or before any video size is known, this returns and leaves the
        // view filling the host. The layout listener or the size callback calls it again later.
        if (hostWidth <= 0 || hostHeight <= 0) return;
        if (videoPixelWidth <= 0 || videoPixelHeight <= 0) return;

        float aspect = (videoPixelWidth * Math.max(0.01f, videoPixelRatio)) / videoPixelHeight;
        // A 90-degree rotation the decoder has not applied swaps the shape, so the aspect is
        // inverted; 16:9 becomes 9:16.
        if (videoRotationDegrees == 90 && aspect > 0f) aspect = 1f / aspect;
        int targetWidth;
        int targetHeight;
        if (aspect > hostWidth / (float) hostHeight) {
            targetWidth = hostWidth;
            targetHeight = Math.max(1, Math.round(hostWidth / aspect));
        } else {
            targetHeight = hostHeight;
            targetWidth = Math.max(1, Math.round(hostHeight * aspect));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth, targetHeight);
        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
    }

    /**
     * Negative offsets are clamped to 0 so the rectangle never starts left of or above the root's
     * origin. Width and height are used as given.
     */
    private FrameLayout.LayoutParams boundedLayout(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = Math.max(0, left);
        params.topMargin = Math.max(0, top);
        return params;
    }

    private static FrameLayout.LayoutParams copyLayout(FrameLayout.LayoutParams source) {
        FrameLayout.LayoutParams copied = new FrameLayout.LayoutParams(source.width, source.height);
        copied.gravity = source.gravity;
        copied.leftMargin = source.leftMargin;
        copied.topMargin = source.topMargin;
        copied.rightMargin = source.rightMargin;
        copied.bottomMargin = source.bottomMargin;
        return copied;
    }

    private Button makeControlButton(String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xffffffff);
        button.setTextSize(15f);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        button.setFocusable(true);
        button.setBackground(controlBackground(false));
        button.setOnFocusChangeListener((v, hasFocus) -> button.setBackground(controlBackground(hasFocus)));
        return button;
    }

    private LinearLayout.LayoutParams controlButtonLayout() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private GradientDrawable controlBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? 0xeea91212 : 0xcc171717);
        drawable.setCornerRadius(dp(22));
        drawable.setStroke(dp(2), focused ? 0xffffffff : 0x55ffffff);
        return drawable;
    }

    /**
     * Converts density-independent units to pixels; at density 2.0, dp(16) is 32 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Drops milliseconds and adds the hour field only when needed. For example, 65000 ms gives
     * "1:05" and 3725000 ms gives "1:02:05".
     */
    private static String formatTime(long ms) {
        long total = Math.max(0L, ms / 1000L);
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        if (hours > 0L) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Line breaks become spaces so labels can go into a single-line event detail.
     */
    private static String safeLabel(@Nullable String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Maps each input layout of one to eight channels to stereo. Each matrix lists, per input
     * channel in order, its gain into the left and then the right output.
     */
    private static ChannelMixingAudioProcessor createDialogueForwardChannelMixer() {
        ChannelMixingAudioProcessor processor = new ChannelMixingAudioProcessor();
        // Mono -> stereo center.
        processor.putChannelMixingMatrix(new ChannelMixingMatrix(
                1, 2, new float[] {0.7071f, 0.7071f}));
        // Stereo passes through unchanged.
        processor.putChannelMixingMatrix(new ChannelMixingMatrix(
                2, 2, new float[] {1.0f, 0.0f, 0.0f, 1.0f}));
        // 3 to 5 channels: constant-power downmix.
        processor.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantPower(3, 2));
        // Media3's constant-power factory gives the standard downmix for these counts, without the
        // extra center weighting used for six or more channels.
        processor.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantPower(4, 2));
        processor.putChannelMixingMatrix(ChannelMixingMatrix.createForConstantPower(5, 2));
        // 5.1 -> stereo: the center channel dominates, fronts are lowered,
        // LFE and surrounds are kept quiet.
        processor.putChannelMixingMatrix(new ChannelMixingMatrix(
                6, 2, new float[] {
                        0.28f, 0.00f, 0.00f, 0.28f,
                        0.70f, 0.70f, 0.02f, 0.02f,
                        0.06f, 0.00f, 0.00f, 0.06f
                }));
        // 6.1/7.1 -> stereo with the same weights; extra channels stay quiet.
        processor.putChannelMixingMatrix(new ChannelMixingMatrix(
                7, 2, new float[] {
                        0.28f, 0.00f, 0.00f, 0.28f,
                        0.70f, 0.70f, 0.02f, 0.02f,
                        0.06f, 0.00f, 0.00f, 0.06f,
                        0.04f, 0.04f
                }));
        // The eighth input channel goes only to the right output, mirroring the seventh, which
        // goes only to the left.
        processor.putChannelMixingMatrix(new ChannelMixingMatrix(
                8, 2, new float[] {
                        0.28f, 0.00f, 0.00f, 0.28f,
                        0.70f, 0.70f, 0.02f, 0.02f,
                        0.06f, 0.00f, 0.00f, 0.06f,
                        0.04f, 0.00f, 0.00f, 0.04f
                }));
        return processor;
    }

    /**
     * Sixteen random bytes written as 32 lowercase hex characters; a fresh value is made for every
     * protected request.
     */
    private static String randomNonce() {
        byte[] bytes = new byte[16];
        NONCE_RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder(32);
        for (byte item : bytes) {
            out.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return out.toString();
    }

    /**
     * Read on every call, so a change to the property affects the next cookie lookup and the next
     * request check.
     */
    private static String mediaHost() {
        return System.getProperty(MEDIA_HOST_PROPERTY, "media.example");
    }

    /**
     * Needs an exact host match, ignoring case; subdomains of the media host do not count.
     */
    private static boolean isTallevioRequest(@Nullable Uri uri) {
        return uri != null && uri.getHost() != null && mediaHost().equalsIgnoreCase(uri.getHost());
    }

    /**
     * Protected means on the media host with a path ending in "/secure_stream.php"; query strings
     * play no part in the check.
     */
    private static boolean isProtectedTallevioRequest(@Nullable Uri uri) {
        if (!isTallevioRequest(uri)) return false;
        String path = uri.getPath();
        return path != null && path.endsWith("/secure_stream.php");
    }

    /**
     * Creates one authenticated source per call, each wrapping its own DefaultHttpDataSource with
     * the same user agent and 15 s connect and 40 s read timeouts.
     */
    private static final class AuthenticatedHttpDataSourceFactory implements DataSource.Factory {
        private final String playbackKey;
        private final String cookie;
        private final String userAgent;

        AuthenticatedHttpDataSourceFactory(String playbackKey, String cookie, String userAgent) {
            this.playbackKey = playbackKey;
            this.cookie = cookie;
            this.userAgent = userAgent;
        }

        @NonNull
        @Override
        public DataSource createDataSource() {
            DefaultHttpDataSource.Factory delegateFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(15_000)
                    .setReadTimeoutMs(40_000);
            HttpDataSource delegate = delegateFactory.createDataSource();
            return new AuthenticatedHttpDataSource(delegate, playbackKey, cookie);
        }
    }

    /**
     * Forwards every DataSource call to the HTTP delegate. It only adds request headers in open,
     * chosen per URI.
     */
    private static final class AuthenticatedHttpDataSource implements DataSource {
        private final HttpDataSource delegate;
        private final String playbackKey;
        private final String cookie;

        AuthenticatedHttpDataSource(HttpDataSource delegate, String playbackKey, String cookie) {
            this.delegate = delegate;
            this.playbackKey = playbackKey;
            this.cookie = cookie;
        }

        @Override
        public void addTransferListener(@NonNull TransferListener transferListener) {
            delegate.addTransferListener(transferListener);
        }

        @Override
        public long open(@NonNull DataSpec dataSpec) throws IOException {
            // The delegate is reused for later requests, so the previous request's headers go first.
            delegate.clearAllRequestProperties();
            if (isTallevioRequest(dataSpec.uri) && !cookie.isEmpty()) {
                delegate.setRequestProperty("Cookie", cookie);
            }
            if (isProtectedTallevioRequest(dataSpec.uri)) {
                // Failing before any network call turns a missing key into a load error, which the
                // player retries and then reports through onPlayerError.
                if (playbackKey.isEmpty()) {
                    throw new IOException("Missing protected playback key");
                }
                // The key, the client tag and a fresh nonce are sent only to the protected
                // endpoint, so other hosts and plain media paths never receive them.
                delegate.setRequestProperty("X-Playback-Key", playbackKey);
                delegate.setRequestProperty("X-HLS-Client", HLS_CLIENT);
                delegate.setRequestProperty("X-Playback-Request", randomNonce());
            }
            // The delegate gets the unchanged DataSpec, so range and position handling are left to
            // it.
            return delegate.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return delegate.read(buffer, offset, readLength);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return delegate.getUri();
        }

        @NonNull
        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return delegate.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
