/*
 * Covers the Thai variant's Favorites and Follow sections. open() taps a nav item, picks a sort
 * from action_sort_list and waits until stored rows appear. One test orders favorites by dates
 * kept in the MangaThaiInfo preferences, then removes a ticked row in edit mode. The other toggles
 * action_showupdate and reads the menu icon's alpha as its on or off state.
 */
package com.lorberio.th;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.th.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: stored titles, their sort, "show updates only", edit and remove. */
public class ListsTest extends AppTest {
    /** Opens the section and orders it by the word chosen in its menu (0 by title, 1 newest first). */
    private static RecyclerView open(Main main, int nav, int sort) {
        // idle() runs the pending work of switching sections before the sort menu is opened.
        main.findViewById(nav).performClick();
        idle();
        chooseFromMenu(main, R.id.action_sort_list, sort);
        RecyclerView list = main.findViewById(R.id.list_manga);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void favoritesSortedByStoredDateLoseTheTickedTitle() {
        // The stored order matches neither expected order, so the row order seen later can only
        // come from the chosen sort.
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("โรงเรียนเวทมนตร์", "ดาบแห่งสยาม", "นักล่าแห่งเงา"));
        // Each title is a preference key whose value is its date, and sort choice 1 orders the
        // rows from the latest of these dates to the earliest.
        MyApplication.getContext().getSharedPreferences("MangaThaiInfo", 0).edit()
                .putString("โรงเรียนเวทมนตร์", "Oct 05, 2026").putString("ดาบแห่งสยาม", "Dec 12, 2026").putString("นักล่าแห่งเงา", "Dec 11, 2026").commit();
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_favorites, 1);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("ดาบแห่งสยาม", "นักล่าแห่งเงา", "โรงเรียนเวทมนตร์"), rowTitles(list));

        // In edit mode a tap ticks a row; action_remove then drops the ticked second row, leaving
        // two rows.
        selectMenuItem(main, R.id.action_edit);
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_remove);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("ดาบแห่งสยาม", "โรงเรียนเวทมนตร์"), rowTitles(list));
        // Storage keeps its own order with the removed title gone; only the view is sorted.
        assertEquals(Arrays.asList("โรงเรียนเวทมนตร์", "ดาบแห่งสยาม"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followByTitleShowsUpdatesOnlyUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("แมวเหมียวนักสืบ", "นักรบแม่น้ำโขง"));
        // Only the first title is saved with true, and that is the one the updates-only filter
        // should keep.
        save("แมวเหมียวนักสืบ", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow, 0);
        // Sort choice 0 orders by title, which places the unsaved title first.
        assertEquals(Arrays.asList("นักรบแม่น้ำโขง", "แมวเหมียวนักสืบ"), rowTitles(list));

        selectMenuItem(main, R.id.action_showupdate);
        idleUntil("the updated only", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("แมวเหมียวนักสืบ"), rowTitles(list));
        // Icon alpha 255 marks the filter as on, and 100 marks it as off after the second toggle.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_showupdate);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(100, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate).getIcon().getAlpha());
    }
}
