/*
 * Runs the English search for "rain" under two other settings. With AppCore.useApi on, the server
 * answers first, with seven titles in its own order. With AppConfig.useAlternateSite on and
 * AppCore.exceptLink naming a source, the mirror answers in two pages and the excluded source's
 * title comes from the catalogue. SearchTest.search types the query and returns the result list.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MangaListAdapter;
import com.lorberio.en.activity.Main;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import app.util.AppConfig;

/** The other ways of the search's first stage, and a source left out by the remote config. */
public class SearchRulesTest extends AppTest {
    @After
    public void restore() {
        // Both fields are static and outlive a single test, so they are put back to the defaults
        // after each one.
        AppConfig.useAlternateSite = false;
        AppCore.exceptLink = "";
    }

    @Test
    public void theServerAnswersFirstWhenItsSearchIsOn() {
        AppCore.useApi = true;
        RecyclerView list = SearchTest.search(start(Main.class), "rain");
        // The check waits only for the first non-empty list, which must already be the server's
        // full answer.
        idleUntil("the server's page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Brainstorm High", "Grain of Stars", "Night Train Diaries", "Rainbow Alley", "Someone in the Rain",
                "Storm and Rain", "The Rain Collector"), rowTitles(list));
    }

    @Test
    public void theAlternateSiteReplacesTheSiteAndAnExcludedSourceIsNotAsked() {
        AppConfig.useAlternateSite = true;
        AppCore.exceptLink = "https://comic-shelf.example";
        RecyclerView list = SearchTest.search(start(Main.class), "rain");
        idleUntil("the mirror's first page", () -> rowTitles(list).size() == 4);
        // Scrolling to the last child asks for the next page. The row count rises from 4 to 5 with
        // the mirror's second page.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the mirror's second page", () -> rowTitles(list).size() == 5);
        list.scrollToPosition(list.getChildCount() - 1);
        // The final scroll runs the remaining stages until the adapter's isLoading flag drops.
        idleUntil("every stage", () -> !((MangaListAdapter) list.getAdapter()).isLoading);
        // Comic Shelf's title now comes from the catalogue, in the catalogue's order.
        assertEquals(Arrays.asList("Brainstorm High", "Grain of Stars", "Night Train Diaries", "Rainbow Alley", "The Rain Collector",
                "Someone in the Rain", "Storm and Rain"), rowTitles(list));
    }
}
