package com.lorberio.it;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.it.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.util.CloudSync;

public class HomeTest extends ItTest
{
    @Test
    public void listsTheDirectoryLatestFirstAndLoadsTheNextPageAtTheEnd()
    {
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Notte a Venezia"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Cuoco di Napoli", "Scuola di Magia", "Ultimo Samurai"), rowTitles(list));
        assertEquals("Chapters: 24  • 12.345 views", texts(list.getChildAt(0)).get(1));

        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 4);
        assertEquals(Arrays.asList("Il Drago di Fuoco", "Cuoco di Napoli", "Scuola di Magia", "Ultimo Samurai", "La Spada del Vento",
                "Il Guardiano"), rowTitles(list));
    }

    @Test
    public void directorySortAndStatusFilterNarrowTheList()
    {
        setSort("views");
        AppCore.searchStatus = "&status=completed";
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("La Spada del Vento", "Il Guardiano"), rowTitles(list));
    }

    @Test
    public void anUnknownStoredSortFallsBackToTheLatest()
    {
        setSort("nonsense");
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        assertEquals("Il Drago di Fuoco", rowTitles(list).get(0));
        assertEquals("updated", main.getSharedPreferences("MangaItalianoInfo", 0).getString("MANGA_SORT", ""));
    }

    @Test
    public void mangaworldShowsItsHomePageAndItsArchiveWhenSortedOrFiltered()
    {
        CloudSync.sourceId = "1";
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the home page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Ombre di Roma", "Robot di Milano", "Il Volo del Drago", "Giardino Segreto", "Il Mare Blu",
                "La Volpe Rossa"), rowTitles(list));
        assertEquals("Capitolo 18", texts(list.getChildAt(0)).get(1));

        setSort("most-read");
        AppCore.searchGenre = "Azione";
        main = start(Main.class);
        RecyclerView archive = main.findViewById(R.id.recycler_view);
        idleUntil("the archive", () -> !rowTitles(archive).isEmpty());
        assertEquals(Arrays.asList("Ombre di Roma", "Robot di Milano"), rowTitles(archive));
        assertEquals("Marco Rossi", texts(archive.getChildAt(0)).get(2));
    }
}
