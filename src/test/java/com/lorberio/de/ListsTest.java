/*
 * Runs the Favorites and Follow screens of the German Main activity on titles put straight into
 * storage. open clicks a navigation view and waits for rows. sort builds on open: it chooses an
 * entry in the sort dialog, idles and waits for rows again, since the list is shown anew. Entry 0
 * sorts by name, and entry 1 sorts by dates that are stored in the MangaDeutschInfo preferences
 * under each title.
 */
package com.lorberio.de;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.de.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: the stored titles, sorted, filtered to updates, edited. */
public class ListsTest extends AppTest {
    /**
     * Looks the list up after the click and waits for it to have rows, so callers get a filled
     * list.
     */
    private static RecyclerView open(Main main, int nav) {
        main.findViewById(nav).performClick();
        RecyclerView list = main.findViewById(R.id.manga_list);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void favoritesSortByNameAndRemoveTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Zeta", "Alpha", "Beta"));
        Main main = start(Main.class);
        RecyclerView list = sort(main, R.id.nav_favorites, 0);
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), rowTitles(list));

        selectMenuItem(main, R.id.action_edit);
        // In edit mode a row click ticks that row; child 0 is Alpha after the name sort.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.action_done);
        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Beta", "Zeta"), rowTitles(list));
        // Storage keeps its own order with Alpha removed, not the sorted order shown on screen.
        assertEquals(Arrays.asList("Zeta", "Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsOnlyUpdatedTitlesUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alpha", "Beta"));
        // Saving Beta with true is what lets it pass the update filter below, while Alpha, saved
        // with false, is filtered out.
        save("Alpha", false);
        save("Beta", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);

        selectMenuItem(main, R.id.action_filter);
        idleUntil("the filtered rows", () -> rowTitles(list).equals(Collections.singletonList("Beta")));
        // An alpha of 255 is full opacity, so the filter icon shows as switched on.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_filter).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_filter);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), rowTitles(list));
    }

    @Test
    public void dateSortPutsTheNewestFirstAndUnknownDatesAhead() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alt", "Neu", "Ohne"));
        // Dates are stored as strings under each title's key; Ohne has no entry.
        MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", 0).edit()
                .putString("Alt", "Jan 05, 2025").putString("Neu", "Nov 20, 2026").commit();
        // Expected order: the title without a date first, then the later date before the earlier
        // one.
        assertEquals(Arrays.asList("Ohne", "Neu", "Alt"), rowTitles(sort(start(Main.class), R.id.nav_follow, 1)));
    }

    /** Opens the list and chooses a sort in its menu; the list is shown again in that order. */
    private static RecyclerView sort(Main main, int nav, int choice) {
        open(main, nav);
        selectMenuItem(main, R.id.action_sort_list);
        // choice is the position clicked in the sort dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
        RecyclerView list = main.findViewById(R.id.manga_list);
        idleUntil("the sorted titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
