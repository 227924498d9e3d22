package com.lorberio.ru;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.ru.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.util.CloudSync2;

public class HomeTest extends RuTest
{
    private static final int LIST = 2131428020;

    @Test
    public void listsTheSiteBestRatedFirstWithEachTilesDetails()
    {
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Кот и воин"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Тихий сон", "Звёздный курьер", "Северный ветер", "Ночной патруль", "Академия снов", "Красная река",
                "Последний поезд", "Железный волк", "Сад камней", "Запретный лес", "Ледяная корона"), rowTitles(list));
        assertEquals("Tikhiy Son  • 54,321  • 8.7/10  • Мистика, Драма", texts(list.getChildAt(0)).get(1));
    }

    @Test
    public void theStoredSortOrdersTheList()
    {
        setSort("sortType=views");
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the list", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Железный волк", "Тихий сон", "Ледяная корона"), rowTitles(list).subList(0, 3));
    }

    @Test
    public void theGenericListLoadsTheNextPageAtTheEnd()
    {
        CloudSync2.sourceId = "9";
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(LIST);
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        assertEquals("Тихий сон", rowTitles(list).get(0));

        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() == 12);
        assertEquals(Arrays.asList("Последний поезд", "Сад камней"), rowTitles(list).subList(10, 12));
    }

    @Test
    public void theGenericListSortedByTitle() {
        CloudSync2.sourceId = "9";
        setSort(CloudSync2.sortUrls[1]);
        RecyclerView list = start(Main.class).findViewById(LIST);
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        assertEquals(Arrays.asList("Академия снов", "Железный волк", "Запретный лес"), rowTitles(list).subList(0, 3));
    }
}
