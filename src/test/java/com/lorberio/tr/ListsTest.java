/*
 * Covers the Turkish variant's Favorites and Follow sections, reached through the nav items with
 * open(). One test sorts favorites by name and removes a ticked title in edit mode. Another
 * toggles iconFilter to show only updated titles. A third sorts Follow by dates stored in the
 * MangaTurkishInfo preferences.
 */
package com.lorberio.tr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.tr.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: the stored titles, sorted, filtered to updates, edited. */
public class ListsTest extends AppTest {
    /**
     * Unlike the Thai helper, this one picks no sort, so rows first appear in the stored order.
     */
    private static RecyclerView open(Main main, int nav) {
        main.findViewById(nav).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void favoritesSortByNameAndRemoveTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Zeta", "Alpha", "Beta"));
        Main main = start(Main.class);
        // Before any sort, the rows follow the stored order exactly.
        assertEquals(Arrays.asList("Zeta", "Alpha", "Beta"), rowTitles(open(main, R.id.nav_favorites)));
        chooseFromMenu(main, R.id.action_sort_list, 0);
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the sorted titles", () -> rowTitles(list).equals(Arrays.asList("Alpha", "Beta", "Zeta")));

        // In edit mode, tapping row 0 ticks Alpha, the first row after the name sort, and
        // menuRemove removes it.
        selectMenuItem(main, R.id.menuEdit);
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.menuRemove);
        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Beta", "Zeta"), rowTitles(list));
        // Storage keeps its own order without Alpha; only the view was sorted.
        assertEquals(Arrays.asList("Zeta", "Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsOnlyUpdatedTitlesUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alpha", "Beta"));
        // Only Beta is saved with true, so the filter should keep Beta alone.
        save("Alpha", false);
        save("Beta", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);

        selectMenuItem(main, R.id.iconFilter);
        idleUntil("the filtered rows", () -> rowTitles(list).equals(Collections.singletonList("Beta")));
        // Icon alpha 255 shows the filter is on; toggling it again brings both rows back.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.iconFilter).getIcon().getAlpha());

        selectMenuItem(main, R.id.iconFilter);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), rowTitles(list));
    }

    @Test
    public void dateSortPutsTheNewestFirstAndUnknownDatesAhead() {
        // One date is written with dots and a four-digit year, the other with slashes and a
        // two-digit year, so both formats are read. Ohne has no stored date and still goes first,
        // ahead of the newest.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alt", "Neu", "Ohne"));
        MyApplication.getContext().getSharedPreferences("MangaTurkishInfo", 0).edit()
                .putString("Alt", "05.01.2025, 10:00").putString("Neu", "20/11/26, 10:00").commit();
        Main main = start(Main.class);
        open(main, R.id.nav_follow);
        chooseFromMenu(main, R.id.action_sort_list, 1);
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the newest first", () -> rowTitles(list).equals(Arrays.asList("Ohne", "Neu", "Alt")));
    }
}
