/*
 * Checks Home's list in the French app for each source. It covers the default source by update
 * date with paging, genre, status and sort, and source 4 with paging, also under a locale whose
 * digits differ. It also covers the switch to the default source when a filter leaves nothing, and
 * the merged source 9. Each test starts Main, waits through FrTest.home for the first rows,
 * scrolls to the last row to load the next page and picks filters from the options menu.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeTest extends FrTest {
    @Test
    public void defaultSourceListsByUpdatePageByPageThenByGenreStatusAndSort() {
        // Blocking Marée Haute keeps it out of every page below.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Marée Haute"));
        Main main = start(Main.class);
        RecyclerView list = home(main);
        // The first page holds nine titles, ordered by update.
        assertEquals(Arrays.asList("L'Épée du Nord", "Cuisine de Minuit", "Les Ombres de Lyon", "Pirates du Ciel", "Académie des Sorciers",
                "Rose et Acier", "Chroniques de Brume", "Le Détective Somnambule", "Le Jardin des Lucioles"), rowTitles(list));

        // Scrolling to the last row is what requests the next page.
        list.scrollToPosition(list.getChildCount() - 1);
        // Page 2 adds two titles: 9 + 2 = 11.
        idleUntil("page 2", () -> rowTitles(list).size() == 11);
        assertEquals(Arrays.asList("Le Dernier Samouraï de Nantes", "Un Été à Marseille"), rowTitles(list).subList(9, 11));

        chooseFromMenu(main, R.id.action_filter_genre, "romance");
        chooseFromMenu(main, R.id.action_filter_status, "termine");
        // The three choices combine, leaving two finished romance titles in title order.
        chooseFromMenu(main, R.id.action_sort, "By title");
        // home is called again because the filtered list is loaded anew.
        RecyclerView filtered = home(main);
        assertEquals(Arrays.asList("Le Jardin des Lucioles", "Un Été à Marseille"), rowTitles(filtered));
        // The title names the genre, then the status.
        assertEquals("Home: romance termine", main.getTitle().toString());
    }

    @Test
    public void sourceFourListsItsTitlesWithoutAdultGenresAndPagesOnScroll() {
        useSource("Madara FR");
        Main main = start(Main.class);
        RecyclerView list = home(main);
        // Source 4's first page has four titles, none from an adult genre.
        assertEquals(Arrays.asList("La Forge des Rêves", "Le Roi des Rats", "Tempête sur Brest", "Café Lune"), rowTitles(list));
        // Source 4's rows also show the author.
        assertTrue(texts(list).contains("Claire Dubois"));

        list.scrollToPosition(list.getChildCount() - 1);
        // 4 + 2 = 6 rows after page 2.
        idleUntil("page 2", () -> rowTitles(list).size() == 6);
        assertEquals(Arrays.asList("Le Labyrinthe Vert", "Nuit Blanche"), rowTitles(list).subList(4, 6));
    }

    @Test
    public void sourceFourPagesOnADeviceWhoseLocaleWritesOtherDigits() {
        useSource("Madara FR");
        Locale before = Locale.getDefault();
        // Switches the default locale to Arabic, whose digits differ, so paging runs with numbers
        // written under that locale.
        Locale.setDefault(new Locale("ar"));
        try {
            Main main = start(Main.class);
            RecyclerView list = home(main);
            assertEquals(Arrays.asList("La Forge des Rêves", "Le Roi des Rats", "Tempête sur Brest", "Café Lune"), rowTitles(list));

            list.scrollToPosition(list.getChildCount() - 1);
            // Reaching six rows shows that page 2 loaded under that locale.
            idleUntil("page 2", () -> rowTitles(list).size() == 6);
        } finally {
            // Restores the locale in finally, so later tests keep theirs even when an assertion
            // fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void aSourceThatGivesNothingSwitchesToTheDefaultSource() {
        useSource("Madara FR");
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_filter_genre, "action");
        // Picking the status after the genre leaves no title on source 4.
        chooseFromMenu(main, R.id.action_filter_status, "termine");
        // Madara has no finished action title: Home switches to the default source and the activity restarts.
        idleUntil("the switch", () -> "1".equals(AppCore.mangaSource));
        // A new Main is built to stand for the restarted one, and it reads the default source.
        Main restarted = org.robolectric.Robolectric.buildActivity(Main.class).setup().get();
        List<String> rows = rowTitles(home(restarted));
        // One row shows, so the genre and status still apply after the switch.
        assertEquals(Collections.singletonList("Le Dernier Samouraï de Nantes"), rows);
    }

    @Test
    public void sourceNineListsTheMergedTitlesPageByPage() {
        useSource("Every site (merged)");
        Main main = start(Main.class);
        // Rebuilds the options menu so that its item visibility reflects source 9.
        main.invalidateOptionsMenu();
        // Source 9 offers no status filter.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_filter_status).isVisible());
        RecyclerView list = home(main);
        // The merged first page opens with source 4's titles, then the default source's.
        assertEquals(Arrays.asList("La Forge des Rêves", "Le Roi des Rats", "L'Épée du Nord"), rowTitles(list).subList(0, 3));
        // Ten rows on page one; page 2 brings the total to 19.
        assertEquals(10, rowTitles(list).size());

        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("page 2", () -> rowTitles(list).size() == 19);

        chooseFromMenu(main, R.id.action_sort, "By title");
        // By title re-sorts the whole merged list.
        assertEquals(Arrays.asList("Académie des Sorciers", "Café Lune", "Chroniques de Brume"), rowTitles(home(main)).subList(0, 3));
    }
}
