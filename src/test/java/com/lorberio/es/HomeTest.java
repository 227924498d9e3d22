/*
 * Checks the Spanish home list of the merged sources' latest titles: five rows come per page, and
 * scrolling adds the next page. It also covers a sort chosen from the menu, a stored sort link
 * that is not a known one with AppCore.useApi on, and a genre filter that shows up in the activity
 * title. home starts a fresh Main each call and returns its lstManga list.
 */
package com.lorberio.es;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.es.activity.Main;

import org.junit.Test;

import java.util.Arrays;

import util.SourceConfig;

public class HomeTest extends AppTest {
    private static RecyclerView home() {
        return start(Main.class).findViewById(R.id.lstManga);
    }

    @Test
    public void listsTheMergedSourcesLatestTitlesPageByPage() {
        RecyclerView list = home();
        idleUntil("the first page", () -> rowTitles(list).size() == 5);
        assertEquals(Arrays.asList("La Espada del Alba", "Sombras de Sevilla", "Café de Medianoche", "Cocina Celestial", "Robots del Desierto"), rowTitles(list));

        list.scrollToPosition(list.getChildCount() - 1);
        // The second page adds two rows, so the count goes from 5 to 7, and those two sit at
        // indexes 5 and 6.
        idleUntil("the second page", () -> rowTitles(list).size() == 7);
        assertEquals(Arrays.asList("El Último Guardián", "Noches de Tango"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void theSortChosenInTheMenuIsCheckedAgainstTheSortLinksAndTheServerListComesFirst() {
        Main main = start(Main.class);
        // Sort option 2 gives title order, where "Café" comes before "Cocina" and the accented "Ú"
        // does not move "El Último Guardián" ahead of them.
        chooseFromMenu(main, R.id.action_sort, 2);
        RecyclerView byTitle = main.findViewById(R.id.lstManga);
        idleUntil("titles in order", () -> rowTitles(byTitle).size() == 5);
        assertEquals(Arrays.asList("Café de Medianoche", "Cocina Celestial", "El Último Guardián", "La Espada del Alba", "Noches de Tango"), rowTitles(byTitle));

        // A sort link that is not among SourceConfig.sortUrls is stored before the second Main
        // starts.
        MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).edit().putString("MANGA_SORT", "https://gone.example/").commit();
        AppCore.useApi = true;
        RecyclerView server = home();
        // With AppCore.useApi on, the server's list arrives as ten rows at once, led by titles in
        // its own order.
        idleUntil("the server's list", () -> rowTitles(server).size() == 10);
        assertEquals(Arrays.asList("La Espada del Alba", "Sombras de Sevilla", "Café de Medianoche", "Piratas del Viento", "Luna Roja"), rowTitles(server).subList(0, 5));
        // The unknown link has been replaced by the default entry of SourceConfig.sortUrls.
        assertEquals(SourceConfig.sortUrls[SourceConfig.defaultSortIndex],
                MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", ""));
    }

    @Test
    public void aGenreChosenInTheMenuListsItsTitlesUntilAllIsChosen() {
        Main main = start(Main.class);
        // Menu option 5 picks the genre shown as "Fantasy" in the title "Home: Fantasy".
        chooseFromMenu(main, R.id.action_filter_genre, 5);
        RecyclerView fantasy = main.findViewById(R.id.lstManga);
        idleUntil("the genre's titles", () -> rowTitles(fantasy).size() == 2);
        assertEquals("Home: Fantasy", main.getTitle().toString());
        assertEquals(Arrays.asList("La Espada del Alba", "Cocina Celestial"), rowTitles(fantasy));

        // Option 0 lifts the filter, so the title goes back to "Home" and a full first page of
        // five rows returns.
        chooseFromMenu(main, R.id.action_filter_genre, 0);
        RecyclerView all = main.findViewById(R.id.lstManga);
        idleUntil("every title", () -> rowTitles(all).size() == 5);
        assertEquals("Home", main.getTitle().toString());
    }
}
