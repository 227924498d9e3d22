/*
 * Covers the Spanish favorites and follow sections, which both show their rows in lstManga; open
 * clicks a drawer entry, idles and returns that list. The first test sorts favorites by the first
 * menu option, then removes a row in edit mode and checks that the stored "FAVORITES" list keeps
 * its own order minus that title. The second shows a stored updated copy's chapter with "  • NEW"
 * and then filters to updated titles.
 */
package com.lorberio.es;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.es.activity.Main;
import com.lorberio.module.MangaItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class FavoritesTest extends AppTest {
    private static RecyclerView open(Main main, int section) {
        main.findViewById(section).performClick();
        idle();
        return main.findViewById(R.id.lstManga);
    }

    @Test
    public void favoritesAreSortedByKeyAndTheSelectedOneIsRemoved() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Arrays.asList("Luna Roja", "Cocina Celestial", "Café de Medianoche"));
        Main main = start(Main.class);
        open(main, R.id.nav_favorites);
        chooseFromMenu(main, R.id.action_sort_list, 0);
        RecyclerView list = main.findViewById(R.id.lstManga);
        idleUntil("the favorites", () -> rowTitles(list).size() == 3);
        // "Café" sorts before "Cocina" because their second letters compare 'a' < 'o'. The accent
        // only comes later in the word.
        assertEquals(Arrays.asList("Café de Medianoche", "Cocina Celestial", "Luna Roja"), rowTitles(list));

        selectMenuItem(main, R.id.action_edit);
        // In edit mode, a click on child 1 ("Cocina Celestial" after sorting) marks that row, and
        // action_DONE removes it.
        list.getChildAt(1).performClick();
        selectMenuItem(main, R.id.action_DONE);
        idleUntil("the row removed", () -> rowTitles(list).equals(Arrays.asList("Café de Medianoche", "Luna Roja")));
        // The stored list keeps its insertion order minus the removed title, so sorting only
        // changes what is shown.
        assertEquals(Arrays.asList("Luna Roja", "Café de Medianoche"), AppCore.getInstance().getStorage().getList("FAVORITES"));
    }

    @Test
    public void followShowsTheStoredCopyAndOnlyUpdatedTitlesOnRequest() {
        MangaItem updated = new MangaItem();
        updated.title = "Luna Roja";
        updated.lastChapter = "Capítulo 10";
        updated.updated = true;
        MangaParser.save(updated);
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Piratas del Viento", "Luna Roja"));
        Main main = start(Main.class);
        RecyclerView list = open(main, R.id.nav_follow);
        idleUntil("the follow list", () -> rowTitles(list).size() == 2);
        // Rows follow the "FOLLOW" order, so child 1 is "Luna Roja", and its second text is the
        // chapter line from the stored copy.
        assertEquals("Capítulo 10  • NEW", texts(list.getChildAt(1)).get(1));

        // action_mark_as_round is the item that keeps only updated titles, and only "Luna Roja"
        // has an updated copy.
        selectMenuItem(main, R.id.action_mark_as_round);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Luna Roja")));
    }
}
