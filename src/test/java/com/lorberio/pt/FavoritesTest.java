/*
 * Tests the Favorites and Follow sections of the pt Main screen against lists put straight into
 * storage. Favorites is sorted by title and then edited, and the tick and delete menu items drop
 * one row. The stored list must then keep its own order, minus that title. Follow must show a
 * saved record's last chapter with a NEW mark, and the filter item must show only the updated
 * title.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;
import com.lorberio.module.MangaItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class FavoritesTest extends PtTest {
    /**
     * Idles once after the tap before looking up listView, so the section's views are in place
     * when read.
     */
    private static RecyclerView open(Main main, int section) {
        main.findViewById(section).performClick();
        idle();
        return main.findViewById(R.id.listView);
    }

    @Test
    public void favoritesAreSortedByTitleAndTheSelectedOneIsRemoved() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Capoeira Celeste", "Amor em São Paulo", "A Última Estação"));
        Main main = start(Main.class);
        open(main, R.id.nav_favorites);
        chooseFromMenu(main, R.id.action_sort_list, "By title");
        RecyclerView list = main.findViewById(R.id.listView);
        idleUntil("the favorites", () -> rowTitles(list).size() == 3);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo", "Capoeira Celeste"), rowTitles(list));

        selectMenuItem(main, R.id.edit);
        // In the sorted list, row 1 is Amor em São Paulo, the title the next wait expects gone.
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.delete);
        idleUntil("the row removed", () -> rowTitles(list).equals(Arrays.asList("A Última Estação", "Capoeira Celeste")));
        // The stored list keeps its insertion order, not the on-screen sort; only the removed
        // title is missing.
        assertEquals(Arrays.asList("Capoeira Celeste", "A Última Estação"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsTheStoredCopyAndOnlyUpdatedTitlesOnRequest() {
        MangaItem updated = new MangaItem();
        updated.title = "Capoeira Celeste";
        // updated is set by hand, so the NEW mark below comes from this saved flag and not from
        // any check.
        updated.lastChapter = "Capítulo 12";
        updated.updated = true;
        MangaParser.save(updated);
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Piratas do Amazonas", "Capoeira Celeste"));
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);
        // Piratas do Amazonas has no saved record, yet it still gets a row, which makes two.
        idleUntil("the follow list", () -> rowTitles(list).size() == 2);
        // Row 1 is Capoeira Celeste in FOLLOW's order; its second text joins the last chapter and
        // the NEW mark with two spaces before the bullet.
        assertEquals("Capítulo 12  • NEW", texts(list.getChildAt(1)).get(1));

        selectMenuItem(main, R.id.filter);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Capoeira Celeste")));
    }
}
