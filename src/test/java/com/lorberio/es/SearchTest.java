/*
 * Drives the Spanish search. A merged source answers page by page, then a JSON site, then the
 * catalogue, which is loaded into AppCore.mangaList. search starts Main, types the query, clicks
 * the button and returns the result list. scrollToTheEnd keeps scrolling until no loading_text
 * view is left. Since SourceConfig.baseUrl and AppCore.exceptLink are static and one test changes
 * them, @After puts back the base URL captured at class load and clears the exclusion.
 */
package com.lorberio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.es.activity.Main;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import util.SourceConfig;

public class SearchTest extends AppTest {
    /**
     * The value is read once, when the class is loaded, before any test can change it.
     */
    private static final String BASE_URL = SourceConfig.baseUrl;

    @After
    public void restoreSources() {
        SourceConfig.baseUrl = BASE_URL;
        AppCore.exceptLink = "";
    }

    private static RecyclerView search(String query) {
        Main main = start(Main.class);
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recycler_view);
    }

    /** Scrolls to the end until the search stops loading. */
    private static void scrollToTheEnd(RecyclerView list) {
        // Scrolling happens inside the condition, so each retry asks for one more stage, and the
        // wait ends once no loading row is shown.
        idleUntil("the last stage", () -> {
            list.scrollToPosition(list.getChildCount() - 1);
            return list.findViewById(R.id.loading_text) == null;
        });
    }

    @Test
    public void findsTheMergedSourcePagesThenTheJsonSiteAndLoadsTheCatalogue() {
        RecyclerView list = search("de");
        idleUntil("the merged source's page", () -> rowTitles(list).size() == 5);
        scrollToTheEnd(list);

        assertEquals(Arrays.asList("Café de Medianoche", "La Espada del Alba", "Noches de Tango", "Robots del Desierto", "Sombras de Sevilla",
                "El Jardín de Cristal", "Piratas del Viento"), rowTitles(list));
        // "Adventure Comedy" is genre text shown on a JSON site row.
        assertTrue(texts(list).contains("Adventure Comedy"));
        // The catalogue is loaded in full whatever the query, here ten titles.
        assertEquals(10, AppCore.mangaList.size());
    }

    @Test
    public void theJsonSiteFindsAQueryWithASpaceAndAnAccent() {
        // The query holds a space and an accented letter, and the JSON site still matches it to a
        // single title.
        RecyclerView list = search("jardín de");
        scrollToTheEnd(list);

        assertEquals(Arrays.asList("El Jardín de Cristal"), rowTitles(list));
        assertTrue(texts(list).contains("Fantasy Drama"));
    }

    @Test
    public void aBlockedTitleStaysOutOfTheCatalogueStage() {
        store().putList("BLOCK", Arrays.asList("Luna Roja"));
        RecyclerView list = search("luna");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, rowTitles(list).size());
        // The catalogue holds nine titles, the ten minus the blocked "Luna Roja". No row is shown
        // and a toast answers.
        assertEquals(9, AppCore.mangaList.size());
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search("zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }

    @Test
    public void withoutTheMergedSourceTheHtmlSiteAnswersAndAnExcludedSiteIsLeftToTheCatalogue() {
        // With the merged source's URL pointing to a path that gives no results, the search falls
        // back to the HTML site. Excluding kuma-reader.example means its titles arrive only
        // through the catalogue, and the same seven rows result.
        SourceConfig.baseUrl = "https://merge.lorberio.example/gone?title=";
        AppCore.exceptLink = "https://kuma-reader.example";
        RecyclerView list = search("de");
        scrollToTheEnd(list);

        assertEquals(Arrays.asList("Café de Medianoche", "La Espada del Alba", "Noches de Tango", "Robots del Desierto", "Sombras de Sevilla",
                "El Jardín de Cristal", "Piratas del Viento"), rowTitles(list));
        // Rows from the HTML site carry a rating, shown as the first row's second text "★ 7.50".
        assertEquals("★ 7.50", texts(list.getChildAt(0)).get(1));
    }
}
