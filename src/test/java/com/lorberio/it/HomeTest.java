/*
 * Robolectric tests of the Home list across its sources. They cover the default directory with
 * paging and a blocked title, its sort and status filter, a sort that another source lacks,
 * another source's home page against its archive, and the merged source's genre filter with a
 * search by author. Sources are chosen through useSource, which goes through the Settings row and
 * restarts Main. Rows are read through home, which waits until the list has rows.
 */
package com.lorberio.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.it.activity.Main;
import com.lorberio.it.activity.SearchByAuthor;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

public class HomeTest extends ItTest {
    @Test
    public void listsTheDirectoryLatestFirstAndLoadsTheNextPageAtTheEnd() {
        // The blocked title appears in none of the expected rows on either page.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Notte a Venezia"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Cuoco di Napoli", "Scuola di Magia", "Ultimo Samurai"), rowTitles(list));
        // A row's second text combines the chapter count with the view count.
        assertEquals("Chapters: 24  • 12.345 views", texts(list.getChildAt(0)).get(1));

        // Reaching the last child loads the next page, whose rows are appended after the first
        // four.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 4);
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Cuoco di Napoli", "Scuola di Magia", "Ultimo Samurai", "La Spada del Vento",
                "Il Guardiano"), rowTitles(list));
    }

    @Test
    public void directorySortAndStatusFilterNarrowTheList() {
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, "Most viewed");
        // The status filter works on top of the chosen sort and puts the status into the activity
        // title.
        chooseFromMenu(main, R.id.action_filter_status, "completed");
        assertEquals(Arrays.asList("La Spada del Vento", "Il Guardiano"), rowTitles(home(main)));
        assertEquals("Home: completed", main.getTitle().toString());
    }

    @Test
    public void aSortOfAnotherSourceFallsBackToTheLatest() {
        // A sort chosen under this source is saved; the next source has no such sort, so it falls
        // back to its latest order and MANGA_SORT becomes updated.
        useSource("MangaWorld");
        chooseFromMenu(start(Main.class), R.id.action_sort, "Most read");
        useSource("MangaEden");
        Main main = start(Main.class);
        assertEquals("Il Drago di Fuoco", rowTitles(home(main)).get(0));
        assertEquals("updated", main.getSharedPreferences("MangaItalianoInfo", 0).getString("MANGA_SORT", ""));
    }

    @Test
    public void mangaworldShowsItsHomePageAndItsArchiveWhenSortedOrFiltered() {
        useSource("MangaWorld");
        Main main = start(Main.class);
        RecyclerView list = home(main);
        assertEquals(Arrays.asList("Ombre di Roma", "Robot di Milano", "Il Volo del Drago", "Giardino Segreto", "Il Mare Blu",
                "La Volpe Rossa"), rowTitles(list));
        // Home page rows carry the latest chapter as their second text, and archive rows carry the
        // author as their third.
        assertEquals("Capitolo 18", texts(list.getChildAt(0)).get(1));

        // Choosing a sort and a genre switches this source from its home page to its archive,
        // listing only Azione titles.
        chooseFromMenu(main, R.id.action_sort, "Most read");
        chooseFromMenu(main, R.id.action_filter_genre, "Azione");
        RecyclerView archive = home(main);
        assertEquals(Arrays.asList("Ombre di Roma", "Robot di Milano"), rowTitles(archive));
        assertEquals("Marco Rossi", texts(archive.getChildAt(0)).get(2));
    }

    @Test
    public void theMergedListsFilterByGenreInTheSortChosen() {
        // The merged source combines the directories, so the genre filter keeps titles from
        // several sources in title order.
        useSource("Every list (merged)");
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, "By title");
        chooseFromMenu(main, R.id.action_filter_genre, "Azione");
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Il Guardiano", "La Spada del Vento", "Ombre di Roma", "Robot di Milano", "Ultimo Samurai"),
                rowTitles(home(main)));
        assertEquals("Home: Azione", main.getTitle().toString());

        // The author of a row: the merged search finds that author's titles.
        home(main).getChildAt(0).findViewById(R.id.manga_author).performClick();
        // The author click only records an intent, so the test builds SearchByAuthor from it.
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView titles = author.findViewById(R.id.mangaList);
        idleUntil("the author's titles", () -> !rowTitles(titles).isEmpty());
        // The author's titles are gathered from more than one source and shown in title order.
        assertEquals(Arrays.asList("Cuoco di Napoli", "Il Drago di Fuoco", "Il Volo del Drago", "Ombre di Roma"), rowTitles(titles));
    }
}
