/*
 * Answers search suggestion queries by taking the search text from the selection arguments or the
 * URI, fetching matching items from a remote JSON endpoint, and turning each valid item into a
 * suggestion row. query checks the URI, extracts and trims the text, and calls getSearchResults.
 * getSearchResults reuses a shared in-memory result for 30 seconds per lowercased query before
 * going back to the network. Any network, HTTP, size or JSON failure ends as an empty cursor
 * rather than an error. Writes are rejected, and reads are accepted only for the two suggestion
 * paths registered in the static block.
 */
package online.tallevio.app;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies Android TV search suggestions fetched from the catalog search
 * endpoint. Each result row opens its `app_uri` with a VIEW intent.
 */
public final class TvSearchProvider extends ContentProvider {
    public static final String AUTHORITY = "online.tallevio.app.search";

    private static final String SEARCH_ENDPOINT = "https://catalog.example/?tv_search_api=1";
    /** System property that points the search at another catalog server; SEARCH_ENDPOINT by default. */
    static final String SEARCH_ENDPOINT_PROPERTY = "tallevio.search.endpoint";
    /**
     * Age limit for a cached result. An entry made at time t is reused up to and including t +
     * 30000 ms, then fetched again.
     */
    private static final long CACHE_TTL_MS = 30_000L;
    /**
     * Sent as the limit parameter. The rows added are not capped here, so the row count depends on
     * what the endpoint returns.
     */
    private static final int MAX_RESULTS = 24;
    private static final int SEARCH = 1;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Column order must match the value order in each addRow call in query, because MatrixCursor
     * pairs names and values by position.
     */
    private static final String[] COLUMNS = new String[] {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
        SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
        SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
        SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT,
        SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
        SearchManager.SUGGEST_COLUMN_DURATION,
        SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
    };

    /**
     * Pairs the fetch time with the parsed result array, stored under the lowercased query.
     */
    private static final class CacheEntry {
        final long createdAt;
        final JSONArray results;

        CacheEntry(long createdAt, JSONArray results) {
            this.createdAt = createdAt;
            this.results = results;
        }
    }

    // Access-ordered LRU cache of the most recent 20 queries.
    private static final LinkedHashMap<String, CacheEntry> CACHE =
        new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
            // Returning true after a put evicts the least recently accessed entry, since the map
            // is access-ordered, so the 21st distinct query drops the stalest one.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                return size() > 20;
            }
        };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the suggestion path, with or without one trailing segment, is accepted. Any other
        // URI is an error rather than an empty result.
        if (URI_MATCHER.match(uri) != SEARCH) {
            throw new IllegalArgumentException("Unknown search URI: " + uri);
        }

        String query = "";
        // Selection arguments take priority over the path. With none, a URI ending in
        // search_suggest_query/cats yields "cats", while a URI ending in the bare suggestion path
        // leaves the query empty.
        if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) {
            query = selectionArgs[0];
        } else if (uri != null && uri.getLastPathSegment() != null && !SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment())) {
            query = uri.getLastPathSegment();
        }

        query = query == null ? "" : query.trim();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Blank or whitespace-only text returns an empty cursor without touching the cache or the
        // network.
        if (query.isEmpty()) {
            return cursor;
        }

        JSONArray results;
        try {
            results = getSearchResults(query);
        } catch (Exception ignored) {
            // A failed request returns an empty suggestion list.
            return cursor;
        }

        // Items that are not objects, or that lack a positive id, a title or an app_uri, are
        // skipped. Negative year, duration and size values are clamped to 0.
        for (int i = 0; i < results.length(); i += 1) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) {
                continue;
            }

            long id = item.optLong("id", 0L);
            String title = item.optString("title", "").trim();
            String subtitle = item.optString("platform", "").trim();
            String description = item.optString("description", "").trim();
            String image = item.optString("image", "").trim();
            String playbackUri = item.optString("app_uri", "").trim();
            int releaseYear = Math.max(0, item.optInt("release_year", 0));
            long durationMs = Math.max(0L, item.optLong("duration_ms", 0L));
            int videoWidth = Math.max(0, item.optInt("video_width", 0));
            int videoHeight = Math.max(0, item.optInt("video_height", 0));
            if (id <= 0L || title.isEmpty() || playbackUri.isEmpty()) {
                continue;
            }

            // Joins platform and description when both exist, e.g. "TV" and "Drama" give "TV •
            // Drama". If one is empty the other is used alone, and if both are empty the result is
            // "".
            if (subtitle.isEmpty() || description.isEmpty()) {
                subtitle = subtitle.isEmpty() ? description : subtitle;
            } else {
                subtitle = subtitle + " • " + description;
            }

            // The id doubles as the shortcut id, and the trimmed app_uri becomes the data of the
            // VIEW intent fired when the row is chosen.
            cursor.addRow(new Object[] {
                id,
                title,
                subtitle,
                image,
                "video/*",
                videoWidth,
                videoHeight,
                releaseYear,
                durationMs,
                Intent.ACTION_VIEW,
                playbackUri,
                String.valueOf(id)
            });
        }

        return cursor;
    }

    private JSONArray getSearchResults(String query) throws Exception {
        // Lowercasing with the root locale makes "Cats" and "cats" share one cache entry, though
        // the request still sends the original casing.
        String cacheKey = query.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // The lock is held only around map access, so two callers can both miss and both fetch.
        // The later put simply overwrites the earlier one.
        synchronized (CACHE) {
            CacheEntry cached = CACHE.get(cacheKey);
            if (cached != null && now - cached.createdAt <= CACHE_TTL_MS) {
                return cached.results;
            }
        }

        // Form encoding turns a space into "+", so "star wars" is sent as q=star+wars.
        String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        String endpoint = System.getProperty(SEARCH_ENDPOINT_PROPERTY, SEARCH_ENDPOINT) + "&q=" + encodedQuery + "&limit=" + MAX_RESULTS;
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(4_000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Tallevio-GoogleTV-Search/1.0");

            int status = connection.getResponseCode();
            // Any non-2xx status is thrown as a failure, which query turns into an empty
            // suggestion list.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Search HTTP " + status);
            }

            StringBuilder body = new StringBuilder(8192);
            try (InputStream stream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                    // The check runs after each chunk of up to 4096 chars. The body is rejected
                    // once it passes 512000 chars, having read at most one chunk beyond that
                    // limit.
                    if (body.length() > 512_000) {
                        throw new IllegalStateException("Search response too large");
                    }
                }
            }

            JSONObject payload = new JSONObject(body.toString());
            // A body without "ok": true is treated as a failure and is not cached.
            if (!payload.optBoolean("ok", false)) {
                throw new IllegalStateException("Search API unavailable");
            }

            JSONArray results = payload.optJSONArray("results");
            // A missing results array is cached as empty, so the same query returns no rows for
            // the next 30 seconds without refetching.
            if (results == null) {
                results = new JSONArray();
            }
            synchronized (CACHE) {
                CACHE.put(cacheKey, new CacheEntry(now, results));
            }
            return results;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String getType(Uri uri) {
        return URI_MATCHER.match(uri) == SEARCH ? SearchManager.SUGGEST_MIME_TYPE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only search provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only search provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only search provider");
    }

    static {
        // Registers the bare suggestion path and the form with one extra segment holding the query
        // text, both mapped to SEARCH.
        URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
        URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
    }
}
