/*
 * Checks Home in the Indonesian app: first and next pages, sort and genre from the menu, a type
 * filter, a filter combination that empties Home, and rotation. It also covers a page with no
 * items, a stored sort no longer offered and the API path. Filters live in static AppCore fields,
 * so an @After hook clears them. One test swaps CloudSync7.listUrlFormat and restores it in
 * finally. Pages are awaited until the loading row is gone.
 */
package com.lorberio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.id.activity.Main;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import app.util.CloudSync7;

public class HomeTest extends AppTest {
    @After
    public void noFilter() {
        // Clears all three static filters; otherwise a filter chosen in one test would still apply
        // when the next test starts Main.
        AppCore.primaryFilter = AppCore.secondaryFilter = AppCore.tertiaryFilter = "";
    }

    @Test
    public void listsTheLatestUpdatesAndLoadsTheNextPageAtTheEnd() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("Raja Naga Terakhir"));
        // The favorite gets a marker and the blocked title never shows.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Sekolah Hantu Jakarta"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.rvList);
        // The loading row disappears once the page has arrived.
        idleUntil("the first page", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Home", main.getTitle().toString());
        // Four titles, without Sekolah Hantu Jakarta because it is blocked.
        assertEquals(Arrays.asList("Pendekar Rajawali", "Raja Naga Terakhir", "Detektif Kopi Susu", "Bintang Lapangan"), rowTitles(list));
        // The info line joins the chapter and the rating out of 10, two spaces apart.
        assertEquals("Chapter 9  ★ 9.9/10", ((TextView) list.getChildAt(1).findViewById(R.id.manga_info)).getText().toString());
        // Row 1 is the favorite, so its marker is visible.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.manga_favorite).getVisibility());

        list.scrollToPosition(list.getChildCount() - 1);
        // Waits only for more than four rows, then checks three of them.
        idleUntil("the second page", () -> rowTitles(list).size() > 4);
        assertEquals(Arrays.asList("Robot Sawah", "Cinta di Ujung Senja", "Penjaga Candi"), rowTitles(list).subList(4, 7));
    }

    @Test
    public void theSortAndTheGenreChosenInHomesMenuGoIntoTheListUrl() {
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, 0);
        // Choices are made by index, sort 0 and genre 5, which the title shows as Fantasy.
        chooseFromMenu(main, R.id.action_filter_genre, 5);
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("the genre's titles", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals(Arrays.asList("Penjaga Candi", "Raja Naga Terakhir"), rowTitles(list));
        assertEquals("Home: Fantasy", main.getTitle().toString());
    }

    @Test
    public void aFilterThatEmptiesHomeStartsMainAgainWithoutFilters() {
        Main main = start(Main.class);
        // The type filter alone leaves two Manhwa titles.
        chooseFromMenu(main, R.id.id_filter_type, "Manhwa");
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("the type's titles", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals(Arrays.asList("Robot Sawah", "Cinta di Ujung Senja"), rowTitles(list));

        chooseFromMenu(main, R.id.action_filter_genre, "Mecha");
        // Adding Mecha and completed leaves nothing, so Main is recreated with its filters
        // cleared.
        chooseFromMenu(main, R.id.action_filter_status, "completed");
        // Waits until the current activity is a different one, the new Main.
        idleUntil("the recreated Main", () -> AppCore.getInstance().getCurrentActivity() != main);
        Activity again = AppCore.getInstance().getCurrentActivity();
        RecyclerView all = again.findViewById(R.id.rvList);
        idleUntil("the first page", () -> all.findViewById(R.id.loading_text) == null);
        // Five rows and a plain Home title show that no filter is left.
        assertEquals(5, rowTitles(all).size());
        assertEquals("Home", again.getTitle().toString());
    }

    @Test
    public void aRotatedMainKeepsHomesFilters() {
        // Built through its controller so the configuration change can be applied.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Lets the first load finish before the filter is chosen.
        settle();
        chooseFromMenu(controller.get(), R.id.id_filter_type, "Manhwa");
        settle();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates Main, and the new one must keep the type filter.
        controller.configurationChange(landscape);
        // controller.get() returns the new instance after the change.
        RecyclerView list = controller.get().findViewById(R.id.rvList);
        idleUntil("the type's titles", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals(Arrays.asList("Robot Sawah", "Cinta di Ujung Senja"), rowTitles(list));
    }

    @Test
    public void aPageWithoutItemsAndWithoutFiltersIsNotLoadedAgainAndAgain() {
        String format = CloudSync7.listUrlFormat;
        // Replacing q=%s gives a query that finds nothing.
        CloudSync7.listUrlFormat = format.replace("q=%s", "q=nothing%s");
        try {
            Main main = start(Main.class);
            // With no filters to drop, Main is not recreated.
            assertSame(main, AppCore.getInstance().getCurrentActivity());
            // The user is told with CloudSync7.rebuildMessage instead.
            assertEquals(CloudSync7.rebuildMessage, ShadowToast.getTextOfLatestToast());
        }
        finally {
            // Restores the static format for later tests, even when an assertion fails.
            CloudSync7.listUrlFormat = format;
        }
    }

    @Test
    public void aStoredSortThatIsNoLongerOfferedFallsBackToTheLatestUpdates() {
        // rank is not among the offered sort options.
        MyApplication.getContext().getSharedPreferences("MangaIndoInfo", 0).edit().putString("MANGA_SORT", "rank").commit();
        RecyclerView list = start(Main.class).findViewById(R.id.rvList);
        idleUntil("the first page", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Pendekar Rajawali", rowTitles(list).get(0));
        // The stored sort is rewritten to sortOptions[1], the sort that lists by latest update.
        assertEquals(CloudSync7.sortOptions[1], MyApplication.getContext().getSharedPreferences("MangaIndoInfo", 0).getString("MANGA_SORT", ""));
    }

    @Test
    public void theServerAnswersThePageAddressTheKeyHolds() {
        // Switches page loading to the API path before Main starts.
        AppCore.useApi = true;
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, "By title");
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        // By title, the API answer lists five titles alphabetically.
        assertEquals(Arrays.asList("Bintang Lapangan", "Cinta di Ujung Senja", "Detektif Kopi Susu", "Pendekar Rajawali", "Penjaga Candi"), rowTitles(list));
    }
}
