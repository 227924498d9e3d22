/*
 * Stores two favourites and opens the favourites section. It selects the first row with the same
 * menu item, row click and second menu item sequence, then checks that both the shown rows and the
 * stored FAVORITES list drop Alpha and keep Beta.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class FavoritesTest extends AppTest {
    @Test
    public void listsStoredFavoritesAndRemovesTheSelectedOne() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Alpha", "Beta"));
        Main main = start(Main.class);
        main.findViewById(R.id.nav_favorites).performClick();
        RecyclerView list = main.findViewById(2131428020);
        // containsAll waits until both rows are bound, not just the first one.
        idleUntil("both rows", () -> texts(list).containsAll(Arrays.asList("Alpha", "Beta")));

        selectMenuItem(main, 2131427404);
        list.getChildAt(0).performClick();
        selectMenuItem(main, 2131427416);

        idleUntil("Alpha removed", () -> !texts(list).contains("Alpha") && texts(list).contains("Beta"));
        assertEquals(Collections.singletonList("Beta"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }
}
