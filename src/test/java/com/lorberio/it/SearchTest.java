/*
 * Robolectric tests of the search box and of SearchByAuthor. The search helper types the query,
 * clicks the button and returns the results list at once. Each test waits for its own sign of
 * completion: a row count, a toast, or the loading row leaving the list. The author tests reach
 * SearchByAuthor either from a result row's author, building it from the recorded intent, or
 * directly, with AppCore.searchAuthor set beforehand.
 */
package com.lorberio.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.it.activity.Main;
import com.lorberio.it.activity.SearchByAuthor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends ItTest {
    @Test
    public void searchesTheDirectoryThenTheOtherSitesThenTheCatalogue() {
        // The results grow in stages as each source answers, so the test waits for all six rows
        // rather than the first.
        RecyclerView list = search(start(Main.class), "drago");
        idleUntil("every stage", () -> rowTitles(list).size() == 6);
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Drago Bianco", "Il Drago Nero", "Drago di Ghiaccio", "Figlio del Drago",
                "Il Volo del Drago"), rowTitles(list));
    }

    @Test
    public void theFormSearchGetsTheQueryAsTyped() {
        RecyclerView list = search(start(Main.class), "drago bianco");
        // The loading row leaves the list when the search ends, which here replaces waiting for a
        // row count.
        idleUntil("the answer", () -> list.findViewById(R.id.loading_text) == null);
        // A single match shows that both words reach the form together, space included.
        assertEquals(Collections.singletonList("Drago Bianco"), rowTitles(list));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void theAuthorOfARowListsTheAuthorsTitles() {
        useSource("MangaWorld");
        Main main = start(Main.class);
        RecyclerView list = search(main, "roma");
        idleUntil("the answer", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals(Collections.singletonList("Ombre di Roma"), rowTitles(list));

        list.getChildAt(0).findViewById(R.id.manga_author).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started activity, so the test checks its class and then
        // builds it from the intent.
        assertEquals(SearchByAuthor.class.getName(), intent.getComponent().getClassName());
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView titles = author.findViewById(R.id.mangaList);
        idleUntil("the author's titles", () -> titles.findViewById(R.id.loading_text) == null);
        assertEquals("Manga by Marco Rossi", author.getActionBar().getTitle().toString());
        // Titles from this source come back in title order.
        assertEquals(Arrays.asList("Il Volo del Drago", "Ombre di Roma"), rowTitles(titles));
    }

    @Test
    public void theDirectoryListsTheAuthorsTitlesLatestFirst() {
        // Started without an intent, the activity takes its author from AppCore.searchAuthor,
        // which ItTest clears before each test.
        AppCore.searchAuthor = "Marco Rossi";
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class).setup().get();
        RecyclerView titles = author.findViewById(R.id.mangaList);
        idleUntil("the author's titles", () -> titles.findViewById(R.id.loading_text) == null);
        // From the directory source, the author's titles come latest first.
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Cuoco di Napoli"), rowTitles(titles));
    }

    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recyclerView);
    }
}
