/*
 * Drives the English search from the search box: search types the query, clicks the button, idles
 * and returns the result list, and SearchRulesTest calls it too. The first test blocks "Grain of
 * Stars" through the "BLOCK" list and expects three rows from the site's first page, then scrolls
 * until every stage has loaded. The second expects the "No manga found!" toast, an adapter that is
 * no longer loading, and no rows.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.en.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends AppTest {
    @Test
    public void searchesTheSitePageByPageThenTheOtherSourcesThenTheCatalogue() {
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Grain of Stars"));
        RecyclerView list = search(start(Main.class), "rain");
        idleUntil("the site's first page", () -> rowTitles(list).size() == 3);
        // "Grain of Stars" would otherwise sit between the first two rows, but the "BLOCK" entry
        // keeps it out.
        assertEquals(Arrays.asList("Brainstorm High", "Night Train Diaries", "Rainbow Alley"), rowTitles(list));

        // Scrolling to the last shown row is what asks for the next stage. Waiting on isLoading
        // covers any number of further pages.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("every stage", () -> !((MangaListAdapter) list.getAdapter()).isLoading);
        // Page 2 of the site, then Comic Shelf (the mirror's titles are already shown), then the catalogue.
        assertEquals(Arrays.asList("Brainstorm High", "Night Train Diaries", "Rainbow Alley", "The Rain Collector", "Storm and Rain",
                "Someone in the Rain"), rowTitles(list));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertFalse(((MangaListAdapter) list.getAdapter()).isLoading);
        assertEquals(0, list.getChildCount());
    }

    /**
     * It takes a Main that has already started and returns listViewMangaSearch. It is static and
     * package-visible so the other English search tests can share it.
     */
    static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.listViewMangaSearch);
    }
}
