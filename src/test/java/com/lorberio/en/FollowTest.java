/*
 * Checks the English follow section: three titles are seeded into the "FOLLOW" list, two get dates
 * in the "MangaOnlineInfo" preferences and Beta gets an updated copy, all before the activity
 * opens so the first load reads them. It then picks the second sort option and expects newest
 * first, and toggles the show-updates item on and off to compare the filtered and full lists.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.en.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;


public class FollowTest extends AppTest {
    @Test
    public void listsNewestFirstAndShowsUpdatesOnlyUntilToggledOff() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Alpha", "Beta", "Gamma"));
        // Dates are kept under each title; one that is missing or unreadable counts as now.
        MyApplication.getContext().getSharedPreferences("MangaOnlineInfo", 0).edit()
                .putString("Alpha", "Jan 05, 2026").putString("Beta", "Nov 20, 2026").commit();
        // Beta has to be stored as updated before the section loads, because it is the one row the
        // updates-only filter keeps later.
        save("Beta", true);
        Main main = openSection(Main.class, R.id.nav_follow);
        selectMenuItem(main, R.id.action_sort_list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the followed titles", () -> rowTitles(list).size() == 3);
        // Gamma has no stored date, so it counts as now and comes first; Beta's November date then
        // ranks ahead of Alpha's January one.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), rowTitles(list));

        selectMenuItem(main, R.id.action_showupdate_follow);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Beta")));
        // While the filter is on, the menu icon is fully opaque, an alpha of 255 out of 255.
        assertEquals(255, shadowOf(main).getOptionsMenu().findItem(R.id.action_showupdate_follow).getIcon().getAlpha());

        selectMenuItem(main, R.id.action_showupdate_follow);
        // A second selection of the same item turns the filter off, so all three rows come back.
        idleUntil("every row", () -> rowTitles(list).size() == 3);
    }
}
