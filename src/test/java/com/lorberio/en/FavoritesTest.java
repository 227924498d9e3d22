/*
 * Checks the Favorites screen of the English Main activity. Choosing sort entry 0 lists the stored
 * titles by name, and removing a row ticked in edit mode takes it out of both the list and the
 * FAVORITES storage. The sort dialog is clicked through Robolectric's shadow of the latest
 * AlertDialog, then the test idles and waits for all three rows.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.en.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class FavoritesTest extends AppTest {
    @Test
    public void listsFavoritesByTitleAndRemovesTheTickedOne() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Zeta", "Alpha", "Beta"));
        Main main = openSection(Main.class, R.id.nav_favorites);
        selectMenuItem(main, R.id.action_sort_list);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        RecyclerView list = main.findViewById(R.id.list_manga);
        idleUntil("the favourites", () -> rowTitles(list).size() == 3);
        assertEquals("Favorites", main.getTitle().toString());
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta"), rowTitles(list));

        selectMenuItem(main, R.id.action_edit);
        // Child 0 is Alpha after the name sort; after removal, storage keeps its stored order
        // without Alpha.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.action_remove);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Beta", "Zeta"), rowTitles(list));
        assertEquals(Arrays.asList("Zeta", "Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }
}
