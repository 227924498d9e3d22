/*
 * Searches in the French Main through FrTest.search and checks the pages, the title, the filtering
 * by Home's genre and source 4's answer. The query is typed into search_text and submitted with
 * the button. Each test waits for rows or a toast, because results arrive in the background.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.fr.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends FrTest {
    @Test
    public void searchesTheDefaultSourcePageByPageAndSaysSoWhenNothingMatches() {
        Main main = start(Main.class);
        // "on" matches two titles of the default source, in the shown order.
        RecyclerView list = search(main, "on");
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Les Ombres de Lyon", "Chroniques de Brume"), rowTitles(list));
        // The title repeats the query after Search:.
        assertEquals("Search: on", main.getTitle().toString());

        RecyclerView none = search(main, "zzz");
        // With no match the answer is a toast, awaited because it appears only once the search
        // returns.
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        // The list ends empty instead of keeping the previous answer.
        assertEquals(0, rowTitles(none).size());
    }

    @Test
    public void searchesWithinHomesGenre() {
        Main main = start(Main.class);
        // The genre chosen on Home also limits the search.
        chooseFromMenu(main, R.id.action_filter_genre, "romance");
        RecyclerView list = search(main, "e");
        idleUntil("the answer", () -> !rowTitles(list).isEmpty());
        // Four romance titles contain "e".
        assertEquals(Arrays.asList("Rose et Acier", "Marée Haute", "Le Jardin des Lucioles", "Un Été à Marseille"), rowTitles(list));
    }

    @Test
    public void pagesOnScrollAndSearchesSourceFourWithItsOwnFormat() {
        Main main = start(Main.class);
        RecyclerView list = search(main, "e");
        // The first page holds ten matches, and scrolling to the end loads the other two.
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("page 2", () -> rowTitles(list).size() == 12);

        // useSource restarts Main on source 4, so a fresh Main is started before searching.
        useSource("Madara FR");
        Main four = start(Main.class);
        RecyclerView found = search(four, "la");
        idleUntil("source 4's answer", () -> !rowTitles(found).isEmpty());
        // Source 4's own search format returns three titles for "la".
        assertEquals(Arrays.asList("La Forge des Rêves", "Le Labyrinthe Vert", "Nuit Blanche"), rowTitles(found));
    }
}
