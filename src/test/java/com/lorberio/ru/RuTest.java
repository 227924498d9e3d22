package com.lorberio.ru;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.module.MangaItem;

import org.junit.Before;

import app.util.CloudSync2;
import app.util.MangaParser;

/** Base of the Russian variant's tests: its source is the tiles site and no filter is set. */
public abstract class RuTest extends AppTest
{
    protected static final String SITE = "https://chitat-mangu.example/";

    @Before
    public void resetRussianState()
    {
        CloudSync2.sourceId = "0";
        AppCore.filterBaseUrl = "";
        AppCore.filterFullUrl = "";
        AppCore.searchAuthor = "";
    }

    protected static void setSort(String sort)
    {
        MyApplication.getContext().getSharedPreferences("MangaRussianInfo", 0).edit().putString("MANGA_SORT", sort).commit();
    }

    /** Stores the copy kept under a link, as the variant keys its lists. */
    protected static MangaItem store(String link, String lastChapter, boolean updated)
    {
        MangaItem item = new MangaItem();
        item.title = link;
        item.url = link;
        item.lastChapter = lastChapter;
        item.updated = updated;
        MangaParser.save(item);
        return item;
    }
}
