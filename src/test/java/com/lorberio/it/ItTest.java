package com.lorberio.it;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;

import org.junit.Before;

import app.util.CloudSync;

/** Base of the Italian variant's tests: its source is the mangaeden directory and no filter is set. */
public abstract class ItTest extends AppTest
{
    @Before
    public void resetItalianState()
    {
        CloudSync.sourceId = "0";
        CloudSync.edenFilter = "";
        AppCore.searchGenre = "";
        AppCore.searchStatus = "";
        AppCore.searchAuthor = "";
    }

    protected static void setSort(String sort)
    {
        MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", 0).edit().putString("MANGA_SORT", sort).commit();
    }
}
