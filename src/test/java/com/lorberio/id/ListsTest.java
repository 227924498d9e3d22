/*
 * Robolectric tests of the Favorites and Follow screens. Each test writes a stored list before
 * starting Main; the Follow test also writes per-title dates and update flags. It then opens the
 * section from the navigation, picks a sort by its position in the menu, and compares the
 * RecyclerView's row titles with an expected order. Both private helpers end by waiting until
 * rvList shows at least one row, so callers can read rowTitles right after them.
 */
package com.lorberio.id;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.id.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;


/** Favorites and Follow: stored lists, their sort, "show updates only", edit, select and remove. */
public class ListsTest extends AppTest {
    @Test
    public void favoritesSortedByTitleRemoveTheTickedTitle() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Robot Sawah", "Bintang Lapangan", "Penjaga Candi"));
        Main main = start(Main.class);
        open(main, R.id.nav_favorites);
        // Sort position 0 gives title order: the stored order Robot, Bintang, Penjaga is shown as
        // Bintang, Penjaga, Robot.
        RecyclerView list = sort(main, 0);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("Bintang Lapangan", "Penjaga Candi", "Robot Sawah"), rowTitles(list));

        selectMenuItem(main, R.id.action_more);
        // With edit mode on, clicking the second child ticks Penjaga Candi, the second row in the
        // sorted view.
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_more_delete);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Bintang Lapangan", "Robot Sawah"), rowTitles(list));
        // The stored list keeps its own insertion order minus the removed title, not the order
        // shown on screen.
        assertEquals(Arrays.asList("Robot Sawah", "Bintang Lapangan"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followNewestFirstShowsOnlyUpdatedTitlesWhileToggledOn() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Robot Sawah", "Penjaga Candi", "Bintang Lapangan"));
        // The per-title dates feed the newest-first sort at position 1; by these dates the
        // expected order is Penjaga, Bintang, Robot.
        MyApplication.getContext().getSharedPreferences("MangaIndoInfo", 0).edit()
                .putString("Robot Sawah", "01 Jan. 2026").putString("Penjaga Candi", "15 Mar. 2026").putString("Bintang Lapangan", "02 Feb. 2026").commit();
        // Only Robot Sawah is saved with the update flag set, so the updates-only filter should
        // leave just that row.
        save("Robot Sawah", true);
        save("Penjaga Candi", false);
        Main main = start(Main.class);
        open(main, R.id.nav_follow);
        RecyclerView list = sort(main, 1);
        assertEquals(Arrays.asList("Penjaga Candi", "Bintang Lapangan", "Robot Sawah"), rowTitles(list));

        selectMenuItem(main, R.id.action_update_only);
        idleUntil("the updated title", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("Robot Sawah"), rowTitles(list));
        // An icon alpha of 255 is how the toggled-on state of the filter is asserted.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_update_only).getIcon().getAlpha());

        // Selecting the same item again turns the filter off, and all three titles come back.
        selectMenuItem(main, R.id.action_update_only);
        idleUntil("every row", () -> rowTitles(list).size() == 3);
    }

    /**
     * The returned list is ignored by both tests, which fetch it again through sort.
     */
    private static RecyclerView open(Main main, int button) {
        main.findViewById(button).performClick();
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("the stored titles", () -> !rowTitles(list).isEmpty());
        return list;
    }

    /** Chooses the list's sort in its menu; the list shown again. */
    private static RecyclerView sort(Main main, int which) {
        // The sort is chosen by its position in the menu, not by its text, unlike the Italian
        // variant's helper.
        chooseFromMenu(main, R.id.action_sort_list, which);
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("the sorted titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
