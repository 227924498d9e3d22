/*
 * Tests the ru Favorites and Follow sections, whose stored lists hold links, so each row shows a
 * link. Favorites first appear in stored order and are then sorted from the menu. One ticked row
 * is then removed, and the stored list keeps its own order minus that link. Follow's updates-only
 * toggle shows only the updated link and makes its icon fully opaque, and a second tap shows every
 * row again.
 */
package com.lorberio.ru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ru.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Favorites and Follow, which hold links. */
public class ListsTest extends RuTest {
    /**
     * The three links differ only after SITE, so sorting by link puts them as A, B, C.
     */
    private static final String A = SITE + "akademiya-snov", B = SITE + "kot-i-voin", C = SITE + "tikhiy-son";

    @Test
    public void favoritesListsLinksInOrderAndRemovesTheTickedOne() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList(C, A, B));
        Main main = start(Main.class);
        assertEquals(Arrays.asList(C, A, B), rowTitles(open(main, R.id.nav_favorites)));
        // The wait compares the whole list, so a partial reorder would not pass.
        chooseFromMenu(main, R.id.action_sort_list, 0);
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the sorted links", () -> rowTitles(list).equals(Arrays.asList(A, B, C)));

        selectMenuItem(main, R.id.menuEdit);
        // After sorting, child 0 is A, the link removed here.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.menuRemove);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList(B, C), rowTitles(list));
        // Storage keeps the original order C, A, B with A taken out, while the screen stays sorted
        // as B, C.
        assertEquals(Arrays.asList(C, B), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsUpdatesOnlyUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList(A, B));
        // Only B is saved as updated, so the filter keeps B alone.
        store(A, "Глава 17", false);
        store(B, "Глава 29", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);

        selectMenuItem(main, R.id.menuShowUpdateOnly);
        idleUntil("the filtered rows", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList(B), rowTitles(list));
        // 255 is full alpha, the icon's look while the filter is on.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.menuShowUpdateOnly).getIcon().getAlpha());

        selectMenuItem(main, R.id.menuShowUpdateOnly);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList(A, B), rowTitles(list));
    }

    /**
     * Unlike FavoritesTest's helper, this one waits for rows, so it suits only sections whose
     * stored list is not empty.
     */
    private static RecyclerView open(Main main, int section) {
        main.findViewById(section).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the stored links", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
