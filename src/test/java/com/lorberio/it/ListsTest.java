/*
 * Robolectric tests of the Favorites and Follow lists. Stored lists are written first, then Main
 * opens the section and, where needed, a sort picked by its menu word. The tests compare the row
 * titles of mangaListView with an expected order. open and sort both end in shown, which waits
 * until the list has rows, so assertions can read rowTitles at once.
 */
package com.lorberio.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.it.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow. */
public class ListsTest extends ItTest {
    @Test
    public void favoritesListsTitlesByNameAndRemovesTheTickedOne() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Zeta", "Alpha", "Beta"));
        Main main = start(Main.class);
        open(main, R.id.nav_favorites);
        RecyclerView list = sort(main, "By title");
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), rowTitles(list));

        selectMenuItem(main, R.id.menu_edit);
        // In edit mode, clicking the first child ticks Alpha, the first title by name.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.menu_edit_delete);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Beta", "Zeta"), rowTitles(list));
        // The stored list keeps its own order minus the removed title, not the sorted order.
        assertEquals(Arrays.asList("Zeta", "Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsUpdatesOnlyUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alpha", "Beta"));
        // Only Beta carries the update flag, so the filter should leave it alone.
        save("Alpha", false);
        save("Beta", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);

        selectMenuItem(main, R.id.action_update);
        idleUntil("the filtered rows", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("Beta"), rowTitles(list));
        // An icon alpha of 255 marks the filter as on.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_update).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_update);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), rowTitles(list));
    }

    @Test
    public void sortByDateListsTheNewestFirstAndUndatedTitlesAsNew() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Old", "Undated", "New"));
        // Dates are kept per title in the preferences; Undated gets none.
        MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", 0).edit()
                .putString("Old", "Jan 05, 2020").putString("New", "Nov 30, 2026").commit();
        Main main = start(Main.class);
        open(main, R.id.nav_follow);
        RecyclerView list = sort(main, "Newest first");
        // A title without a date sorts as the newest, ahead of New and Old.
        assertEquals(Arrays.asList("Undated", "New", "Old"), rowTitles(list));
    }

    private static RecyclerView open(Main main, int section) {
        main.findViewById(section).performClick();
        return shown(main);
    }

    /** The list again in the order chosen in its menu. */
    private static RecyclerView sort(Main main, String word) {
        chooseFromMenu(main, R.id.action_sort_list, word);
        return shown(main);
    }

    private static RecyclerView shown(Main main) {
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
