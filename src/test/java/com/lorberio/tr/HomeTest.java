/*
 * Checks the Turkish variant's Home list, listView on Main. It covers the first page of most-read
 * titles with blocked ones left out and the next page on scroll. It also covers the sort and genre
 * picked from Home's menus, and the switch to an alternate source when a genre lists nothing.
 * home() takes any Activity, so it can read a recreated Main as well.
 */
package com.lorberio.tr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.tr.activity.Main;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HomeTest extends AppTest {
    /**
     * The genre menu sets the static AppCore.filterKey and AppCore.filterValue, so they are
     * cleared after each test to let the next one start unfiltered.
     */
    @After
    public void noFilter() {
        AppCore.filterKey = "";
        AppCore.filterValue = "";
    }

    private static RecyclerView home(Activity main) {
        RecyclerView list = main.findViewById(R.id.listView);
        // Waits for any row, not a count, so callers check the size themselves.
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void listsTheMostReadTitlesAndTheNextPageOnScroll() {
        // The blocked title must be missing from the 11 rows of the first page.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Kızıl Tilki"));
        RecyclerView list = home(start(Main.class));
        List<String> first = rowTitles(list);
        assertEquals(11, first.size());
        assertEquals(Arrays.asList("Yedi Kılıç", "Büyü Akademisi", "Gece Dedektifi"), first.subList(0, 3));
        assertFalse(first.contains("Kızıl Tilki"));
        // The first row's second text is its view count.
        assertEquals("98,700 views", texts(list.getChildAt(0)).get(1));

        list.scrollToPosition(list.getChildCount() - 1);
        // The second page is complete once the loading row is gone; index 11 is then the first row
        // of the new page.
        idleUntil("the second page", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Yasak Bahçe", rowTitles(list).get(11));
    }

    @Test
    public void theSortAndTheGenreChosenInHomesMenuGoIntoTheListUrl() {
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, 0);
        // Genre choice 6 narrows the list to four titles and sets the title to "Home: Fantasy".
        chooseFromMenu(main, R.id.action_filter_genre, 6);
        assertEquals(Arrays.asList("Büyü Akademisi", "Ejderha Dağı", "Karadeniz Cadısı", "Yedi Kılıç"), rowTitles(home(main)));
        assertEquals("Home: Fantasy", main.getTitle().toString());
    }

    @Test
    public void aSourceThatListsNothingGivesWayToTheAlternateAndItsButtonPagedLayout() {
        Main first = start(Main.class);
        // Genre choice 15 lists nothing, so the app stores "cizgiroman" as MANGA-SOURCE in
        // RootInfo and recreates Main.
        chooseFromMenu(first, R.id.action_filter_genre, 15);
        idleUntil("the alternate source", () -> "cizgiroman".equals(MyApplication.getContext().getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", "")));
        // Main is recreated, so the rows are read from the current activity; the listView check
        // keeps the test from reading a new activity before its layout is set.
        idleUntil("the recreated Main", () -> AppCore.getInstance().getCurrentActivity() != first
                && AppCore.getInstance().getCurrentActivity().findViewById(R.id.listView) != null);
        assertEquals(Arrays.asList("Futbol Ruhu", "Satranç Kulübü"), rowTitles(home(AppCore.getInstance().getCurrentActivity())));
    }
}
