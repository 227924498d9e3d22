/*
 * Tests the ru Home list on its default source and on other sources picked with chooseSource,
 * finding the list by a raw view id. The default source lists every title at once, best rated
 * first, without titles named in BLOCK. Its menu can re-sort it or filter it by genre, choosing
 * items by position. Source 2 pages ten titles and then more on scroll, and source 1 takes its
 * covers from its own host.
 */
package com.lorberio.ru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ru.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HomeTest extends RuTest {
    /**
     * Used with findViewById on each Activity in this class to get the list that is checked.
     */
    private static final int LIST = 2131428020;

    @Test
    public void listsTheSiteBestRatedFirstWithEachTilesDetails() {
        // BLOCK holds titles, not links, and the blocked title is absent from the eleven rows
        // below.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Кот и воин"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Тихий сон", "Звёздный курьер", "Северный ветер", "Ночной патруль", "Академия снов", "Красная река",
                "Последний поезд", "Железный волк", "Сад камней", "Запретный лес", "Ледяная корона"), rowTitles(list));
        // Row 0's second text joins four fields with bullets: another name, a count, the rating
        // out of ten and the genres.
        assertEquals("Tikhiy Son  • 54,321  • 8.7/10  • Мистика, Драма", texts(list.getChildAt(0)).get(1));
    }

    /**
     * Returns only after at least one row is shown, so callers read a filled list.
     */
    private static RecyclerView home(Activity main) {
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void theSortChosenInHomesMenuOrdersTheList() {
        Main main = start(Main.class);
        // Menu choices here go by position, unlike the pt tests, which choose by word.
        chooseFromMenu(main, R.id.action_sort, 3);
        assertEquals(Arrays.asList("Железный волк", "Тихий сон", "Ледяная корона"), rowTitles(home(main)).subList(0, 3));
    }

    @Test
    public void theGenreChosenInHomesMenuFiltersTheList() {
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_filter_genre, 2);
        assertEquals(Arrays.asList("Тихий сон", "Красная река", "Последний поезд"), rowTitles(home(main)));
        // A genre filter puts the genre in the title; the other source's screen below shows plain
        // Home.
        assertEquals("Home: Драма", main.getTitle().toString());

        // Another source lists all its titles.
        Activity generic = chooseSource(2);
        RecyclerView all = generic.findViewById(LIST);
        idleUntil("the first page", () -> rowTitles(all).size() == 10);
        assertEquals("Home", generic.getTitle().toString());
    }

    @Test
    public void theMirrorChosenInSettingsListsItsTiles() {
        RecyclerView list = home(chooseSource(1));
        // The cover view's tag holds the image address, which must point at the mirror's host.
        assertEquals("https://zerkalo-mangi.example/covers/tikhiy-son.png", list.getChildAt(0).findViewById(R.id.manga_cover).getTag());
    }

    @Test
    public void theGenericListLoadsTheNextPageAtTheEnd() {
        RecyclerView list = chooseSource(2).findViewById(LIST);
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        assertEquals("Тихий сон", rowTitles(list).get(0));

        list.scrollToPosition(list.getChildCount() - 1);
        // Twelve rows means the second page added two after the first ten.
        idleUntil("the second page", () -> rowTitles(list).size() == 12);
        assertEquals(Arrays.asList("Последний поезд", "Сад камней"), rowTitles(list).subList(10, 12));
    }

    @Test
    public void theGenericListSortedByTitle() {
        Activity main = chooseSource(2);
        // Position 1 of the sort menu orders this source by title, so the list starts with
        // Академия снов.
        chooseFromMenu(main, R.id.action_sort, 1);
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        assertEquals(Arrays.asList("Академия снов", "Железный волк", "Запретный лес"), rowTitles(list).subList(0, 3));
    }
}
