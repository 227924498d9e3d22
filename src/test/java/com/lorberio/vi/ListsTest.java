/*
 * Checks the Favorites and Follow screens of the vi app. It seeds their titles in storage and
 * sorts them by name or by a per-title value in MangaVietInfo. It toggles the updates-only filter,
 * then ticks a row in edit mode and either saves or cancels. It compares the rows shown against
 * the stored list, which keeps its own order.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.vi.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: the stored titles, sorted, filtered to updates, edited. */
public class ListsTest extends ViTest {
    /**
     * Clicks the nav item, then waits until the stored titles appear as rows before returning the
     * list.
     */
    private static RecyclerView open(Main main, int nav) {
        main.findViewById(nav).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.listview);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void favoritesSortByNameShowUpdatesOnlyAndRemoveTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Mùa Xuân Năm Ấy", "Bóng Đá Mùa Hè", "Cô Gái Bán Hoa"));
        // Only this title is saved with true, and it is the one the updates-only filter keeps.
        save("Cô Gái Bán Hoa", true);
        Main main = startMain();
        open(main, R.id.nav_favorites);
        selectMenuItem(main, R.id.action_sort_list);
        // Item 0 of the sort dialog orders the rows by name.
        pick(0);
        RecyclerView list = main.findViewById(R.id.listview);
        idleUntil("the titles by name", () -> rowTitles(list).equals(Arrays.asList("Bóng Đá Mùa Hè", "Cô Gái Bán Hoa", "Mùa Xuân Năm Ấy")));
        assertEquals("Favorites", main.getTitle().toString());

        selectMenuItem(main, R.id.action_showupdate);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Cô Gái Bán Hoa")));
        // While the filter is on, its menu icon is fully opaque (alpha 255).
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate).getIcon().getAlpha());
        selectMenuItem(main, R.id.action_showupdate);
        idleUntil("every row", () -> rowTitles(list).size() == 3);

        selectMenuItem(main, R.id.action_edit);
        // In edit mode, clicking the first row, Bóng Đá Mùa Hè, ticks it. Saving then removes it.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.action_save);
        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Cô Gái Bán Hoa", "Mùa Xuân Năm Ấy"), rowTitles(list));
        // Storage keeps its original order minus the removed title, even though the rows are shown
        // sorted by name.
        assertEquals(Arrays.asList("Mùa Xuân Năm Ấy", "Cô Gái Bán Hoa"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followSortsByTheSavedDateNewestFirstAndCancelKeepsEveryTitle() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Cũ", "Mới", "Giữa"));
        // Each title's value in MangaVietInfo is a saved date and time, and item 1 of the sort
        // dialog puts the latest first: Mới, Giữa, Cũ.
        MyApplication.getContext().getSharedPreferences("MangaVietInfo", 0).edit()
                .putString("Cũ", "01/02/2025 08:00").putString("Mới", "10/12/2026 21:30").putString("Giữa", "15/06/2026 12:00").commit();
        Main main = startMain();
        open(main, R.id.nav_follow);
        selectMenuItem(main, R.id.action_sort_list);
        pick(1);
        RecyclerView list = main.findViewById(R.id.listview);
        idleUntil("the newest first", () -> rowTitles(list).equals(Arrays.asList("Mới", "Giữa", "Cũ")));

        selectMenuItem(main, R.id.action_edit);
        list.getChildAt(0).performClick();
        // Cancel drops the tick, so the stored order and all three rows stay.
        selectMenuItem(main, R.id.action_cancel);
        assertEquals(Arrays.asList("Cũ", "Mới", "Giữa"), AppCore.getInstance().getStorage().getList("FOLLOW"));
        assertEquals(3, rowTitles(list).size());
    }
}
