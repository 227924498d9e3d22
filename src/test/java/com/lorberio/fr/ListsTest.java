/*
 * Drives Favorites and Follow in the French Main. Titles come from storage lists, the menu picks a
 * sort, edit mode ticks rows for removal, and a menu toggle hides titles without an update.
 * Helpers open a section by its navigation button and wait until fragment_main_list_manga holds
 * rows. The sort helper reads that list again after each choice.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: stored titles, their sort orders, "show updates only" and removing the ticked ones. */
public class ListsTest extends FrTest {
    @Test
    public void favoritesSortedByDateLoseTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Alpha", "Beta", "Gamma"));
        // Each favorite's date is stored under its own title in MangaFrenchInfo. Only the first
        // field differs, so newest first gives Beta, Gamma, Alpha.
        MyApplication.getContext().getSharedPreferences("MangaFrenchInfo", 0).edit()
                .putString("Alpha", "01/12/26, 10:00").putString("Beta", "03/12/26, 10:00").putString("Gamma", "02/12/26, 10:00").commit();
        Main main = start(Main.class);
        open(main, R.id.nav_favorites);
        RecyclerView list = sort(main, "Newest first");
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), rowTitles(list));
        assertEquals("Favorites", main.getTitle().toString());

        // In edit mode a row click ticks the row instead of opening it.
        selectMenuItem(main, R.id.action_edit);
        // Row 1 is Gamma in the date order.
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_delete);
        idleUntil("Gamma removed", () -> rowTitles(list).equals(Arrays.asList("Beta", "Alpha")));
        // The stored list keeps its own order, Alpha then Beta, not the shown order.
        assertEquals(Arrays.asList("Alpha", "Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsUpdatesOnlyUntilToggledOffInTitleOrder() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Zeta", "Alpha", "Beta"));
        // Only Beta remains in updates-only mode, so Beta's true is what that mode keeps.
        save("Beta", true);
        save("Zeta", false);
        Main main = start(Main.class);
        open(main, R.id.nav_follow);
        RecyclerView list = sort(main, "By title");
        // By title orders the stored Zeta, Alpha, Beta alphabetically.
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), rowTitles(list));

        selectMenuItem(main, R.id.action_showhide);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Beta")));
        // An alpha of 255 shows the toggle's icon fully opaque while the mode is on.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_showhide).getIcon().getAlpha());
        selectMenuItem(main, R.id.action_showhide);
        // A second toggle shows all three titles again.
        idleUntil("every title", () -> rowTitles(list).size() == 3);
    }

    /**
     * Returns only once the list has rows, so an empty section would time out in the wait.
     */
    private static RecyclerView open(Main main, int button) {
        main.findViewById(button).performClick();
        idle();
        return shown(main);
    }

    /** The list again in the order chosen in its menu. */
    private static RecyclerView sort(Main main, String word) {
        // Uses action_sort_list, the sections' own sort menu, not Home's action_sort.
        chooseFromMenu(main, R.id.action_sort_list, word);
        return shown(main);
    }

    private static RecyclerView shown(Main main) {
        RecyclerView list = main.findViewById(R.id.fragment_main_list_manga);
        // Waits until rows exist, then returns the same view.
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
