/*
 * Robolectric tests of the Chinese app's Favorites and Follow sections. Each test seeds a storage
 * list, starts Main, and uses open() to switch section, pick a sort from the menu and wait for
 * rows. The first test ticks a row in remove mode and confirms. The second orders Follow by stored
 * timestamps and toggles the updated-only filter on and off.
 */
package com.lorberio.zh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.zh.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: stored lists, their sort, "show updates only", edit, select and remove. */
public class ListsTest extends AppTest {
    @Test
    public void favoritesSortedByNameRemoveTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("山海少年", "仙门厨神", "古董店奇谈"));
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_favorites, 0);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("仙门厨神", "古董店奇谈", "山海少年"), rowTitles(list));

        selectMenuItem(main, R.id.action_remove);
        // Row 1 of the name-sorted view is 古董店奇谈, so that is the title ticked and removed.
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_rd_db);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("仙门厨神", "山海少年"), rowTitles(list));
        // Storage keeps its insertion order, minus the removed title; the name sort only orders
        // the rows.
        assertEquals(Arrays.asList("山海少年", "仙门厨神"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followNewestFirstShowsOnlyUpdatedTitlesWhileToggledOn() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("仙门厨神", "山海少年", "古董店奇谈"));
        // Each title's stored timestamp sets the newest-first order: 山海少年 is newest, then 古董店奇谈,
        // then 仙门厨神, which is the order asserted below.
        MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0).edit()
                .putString("仙门厨神", "2026-01-01 10:00:00").putString("山海少年", "2026-03-15 10:00:00").putString("古董店奇谈", "2026-02-02 10:00:00").commit();
        // Only the title saved with true is expected in the updated-only view; 古董店奇谈 is not saved
        // at all.
        save("仙门厨神", true);
        save("山海少年", false);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow, 1);
        assertEquals(Arrays.asList("山海少年", "古董店奇谈", "仙门厨神"), rowTitles(list));

        selectMenuItem(main, R.id.action_updated);
        idleUntil("the updated title", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("仙门厨神"), rowTitles(list));
        // An alpha of 255 is full opacity, so the toggle's icon shows as on while the filter is
        // active.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_updated).getIcon().getAlpha());

        // Selecting the same item again turns the filter off, and all three rows return.
        selectMenuItem(main, R.id.action_updated);
        idleUntil("every row", () -> rowTitles(list).size() == 3);
    }

    /** Opens the section and orders it by the word chosen in its menu (0 by title, 1 newest first). */
    private static RecyclerView open(Main main, int button, int sort) {
        main.findViewById(button).performClick();
        idle();
        chooseFromMenu(main, R.id.action_sort_list, sort);
        RecyclerView list = main.findViewById(R.id.recyclerViewContainer);
        // Returns only once at least one row is shown, so callers can read titles at once.
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
