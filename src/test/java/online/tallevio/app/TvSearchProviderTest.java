/*
 * Each test starts a "search" stub and points TvSearchProvider at it through a system property. It
 * then queries the provider's suggestion URI through the application's content resolver. Each row
 * is flattened to "column1 | column2 | intent data" so it can be compared as one string. Some
 * tests count the stub's logged lines to check how many requests reached it, and one test opens a
 * chosen row's URI in MainActivity.
 */
package online.tallevio.app;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvSearchProviderTest {
    private Stub catalog;

    @Before
    public void startCatalog() throws Exception {
        catalog = new Stub("search");
        // The property is set before any query, so the provider's requests reach this stub instead
        // of a live endpoint.
        System.setProperty(TvSearchProvider.SEARCH_ENDPOINT_PROPERTY, catalog.url("/?tv_search_api=1"));
    }

    @After
    public void stopCatalog() {
        catalog.close();
    }

    private static List<String> suggest(String text) {
        Uri uri = Uri.parse("content://" + TvSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, new String[] {text}, null)) {
            while (cursor.moveToNext()) {
                // Columns 1 and 2 are read by position, and the intent data is looked up by its
                // SearchManager column name.
                rows.add(cursor.getString(1) + " | " + cursor.getString(2) + " | "
                        + cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            }
        }
        return rows;
    }

    @Test
    public void wordInTwoTitlesGivesTwoRowsAndTheChosenRowOpensItsPage() throws Exception {
        List<String> rows = suggest("moon");
        assertEquals(List.of(
                "Moon River | netflix • Drama | tallevio://movie/moon-river?platform=netflix",
                "Blue Moon Hotel | viu • Series | tallevio://movie/blue-moon-hotel?platform=viu"), rows);
        // Splitting on " | " gives three parts, and part [2] is the row's intent data, used here
        // as the view intent's URI.
        Intent chosen = new Intent(Intent.ACTION_VIEW, Uri.parse(rows.get(0).split(" \\| ")[2]));
        assertEquals("https://tallevio.online/movie.php?slug=moon-river&platform=netflix&tv_play=1",
                MainActivityTest.loadedUrl(Robolectric.buildActivity(MainActivity.class, chosen).setup()));
    }

    @Test
    public void noMatchAndEmptyQueryGiveNoRows() throws Exception {
        assertEquals(List.of(), suggest("zebra"));
        assertEquals(List.of(), suggest("   "));
        // The pause gives the reader thread time to record output, and the single expected line
        // covers both queries together.
        Thread.sleep(200);
        assertEquals(1, catalog.requests.size());
    }

    @Test
    public void repeatedQueryWithinThirtySecondsIsServedFromCache() throws Exception {
        assertEquals(1, suggest("Bangkok").size());
        // The query differs only in letter case, yet the stub must still log a single line.
        assertEquals(1, suggest("bangkok").size());
        Thread.sleep(200);
        assertEquals(1, catalog.requests.size());
    }

    @Test
    public void catalogDownGivesNoRows() {
        // Closing the stub first means the provider's request fails, and it must still return an
        // empty cursor.
        catalog.close();
        assertEquals(List.of(), suggest("rain"));
    }
}
