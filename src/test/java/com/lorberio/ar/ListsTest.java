/*
 * Tests the Arabic variant's Favorites and Follow sections using titles put into the store before
 * Main starts. The helper open taps a navigation button, picks a sort in the section's menu and
 * waits for the stored rows. The tests check sorting by stored date or by title, deletion in edit
 * mode, and the updates-only toggle, whose state shows in the menu icon's alpha.
 */
package com.lorberio.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.ar.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: stored titles, their sort, "show updates only", edit and remove. */
public class ListsTest extends AppTest {
    /** Opens the section and orders it by the word chosen in its menu (0 by title, 1 newest first). */
    private static RecyclerView open(Main main, int nav, int sort) {
        main.findViewById(nav).performClick();
        idle();
        // The list sort chooser only opens once the section is showing, so the tap and idle must
        // come first.
        chooseFromMenu(main, R.id.action_sort_list, sort);
        RecyclerView list = main.findViewById(R.id.list_mangas);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void favoritesSortedByStoredDateLoseTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("نجم البحر", "ظل القمر", "سيف الصحراء"));
        // Each title's stored date sits in the preferences under the title itself; newest first
        // gives Dec 12, Dec 10, then Sep 15.
        MyApplication.getContext().getSharedPreferences("MangaArabInfo", 0).edit()
                .putString("نجم البحر", "2026 ,Sep 15").putString("ظل القمر", "2026 ,Dec 12").putString("سيف الصحراء", "2026 ,Dec 10").commit();
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_favorites, 1);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("ظل القمر", "سيف الصحراء", "نجم البحر"), rowTitles(list));

        // In edit mode a tap marks a row instead of opening it, and delete removes the marked row.
        selectMenuItem(main, R.id.action_edit);
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_delete);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("ظل القمر", "نجم البحر"), rowTitles(list));
        // The store keeps its own order, minus the deleted title, not the order shown on screen.
        assertEquals(Arrays.asList("نجم البحر", "ظل القمر"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followByTitleShowsUpdatesOnlyUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("قلعة الرمال", "المحقق الصغير"));
        // Only this title is flagged updated, so "show updates only" leaves one row.
        save("قلعة الرمال", true);
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow, 0);
        assertEquals(Arrays.asList("المحقق الصغير", "قلعة الرمال"), rowTitles(list));

        selectMenuItem(main, R.id.action_show_update);
        idleUntil("the updated only", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("قلعة الرمال"), rowTitles(list));
        // The icon is fully opaque (255) while the filter is on and drops to 100 when it is off.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_show_update).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_show_update);
        idleUntil("every row", () -> rowTitles(list).size() == 2);
        assertEquals(100, shadowOf(main).getOptionsMenu().findItem(R.id.action_show_update).getIcon().getAlpha());
    }
}
