/*
 * Covers the followed-titles screen. The first choice of the sort dialog orders rows by name, and
 * the remove action drops the ticked row. The show-updates toggle shows only titles whose saved
 * record is updated, and its icon goes opaque when on and dimmed when off. openFollow opens the
 * section and waits for rows.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;


public class FollowTest extends AppTest {
    @Test
    public void listsFollowedTitlesByNameAndRemovesTheTickedOne() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Zeta", "Alpha", "Beta"));
        Main main = start(Main.class);
        openFollow(main);
        selectMenuItem(main, R.id.action_sort_list);
        // Picks the first entry of the sort dialog; idle lets the click's work finish before the
        // list is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the titles by name", () -> rowTitles(list).equals(Arrays.asList("Alpha", "Beta", "Zeta")));
        assertEquals("Follow", main.getTitle().toString());

        selectMenuItem(main, R.id.action_edit_follow);
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.action_remove_follow);

        idleUntil("the reloaded rows", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Beta", "Zeta"), rowTitles(list));
        // The screen shows the sorted order, but the stored FOLLOW list keeps insertion order
        // minus the removed title: Zeta, Alpha, Beta becomes Zeta, Beta.
        assertEquals(Arrays.asList("Zeta", "Beta"), AppCore.getInstance().getStorage().getList("FOLLOW"));
    }

    @Test
    public void showUpdatesOnlyListsTheUpdatedTitlesUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alpha", "Beta"));
        // Alpha is saved as not updated and Beta as updated, so the filter must keep Beta only.
        save("Alpha", false);
        save("Beta", true);
        Main main = start(Main.class);
        RecyclerView list = openFollow(main);

        selectMenuItem(main, R.id.action_showupdate_follow);
        idleUntil("the filtered rows", () -> !rowTitles(list).isEmpty());
        assertEquals(Collections.singletonList("Beta"), rowTitles(list));
        // An alpha of 255 is a fully opaque icon while the filter is on; toggling off drops it to
        // 100.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate_follow).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_showupdate_follow);
        // This wait only checks that rows exist; the exact rows are asserted next.
        idleUntil("every row", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Alpha", "Beta"), rowTitles(list));
        assertEquals(100, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate_follow).getIcon().getAlpha());
    }

    /**
     * Waits for at least one row, so callers must store followed titles first or the wait never
     * succeeds.
     */
    private static RecyclerView openFollow(Main main) {
        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the followed titles", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
