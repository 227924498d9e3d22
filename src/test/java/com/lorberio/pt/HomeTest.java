package com.lorberio.pt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import app.util.SyncManager;

public class HomeTest extends AppTest
{
    @After
    public void defaultSource()
    {
        SyncManager.sourceId = "0";
    }

    private static RecyclerView home(String source, String sort)
    {
        MyApplication.getContext().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", source).commit();
        MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).edit().putString("MANGA_SORT", sort).commit();
        return start(Main.class).findViewById(R.id.my_recycler_view);
    }

    @Test
    public void listsTheSitesTitlesPageByPageWithoutItsNotice()
    {
        RecyclerView list = home("0", SyncManager.sortUrls[0]);
        idleUntil("the first page", () -> rowTitles(list).size() == 5);
        assertEquals(Arrays.asList("O Guardião da Floresta", "Capoeira Celeste", "Amor em São Paulo", "Cozinha do Sertão", "Piratas do Amazonas"), rowTitles(list));
        assertEquals("Cap. 16", texts(list.getChildAt(0)).get(1));

        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() == 7);
        assertEquals(Arrays.asList("Samba das Sombras", "A Última Estação"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void theTitleSortShowsEveryTitleOnItsOnePage() {
        RecyclerView list = home("0", SyncManager.sortUrls[2]);
        idleUntil("the titles", () -> rowTitles(list).size() == 7);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo", "Capoeira Celeste", "Cozinha do Sertão", "O Guardião da Floresta",
                "Piratas do Amazonas", "Samba das Sombras"), rowTitles(list));
    }

    @Test
    public void theLatestChaptersPageIsOnePageAndTheMergedSourceIsPaged()
    {
        RecyclerView latest = home("0", SyncManager.sortUrls[1]);
        idleUntil("the latest chapters", () -> rowTitles(latest).size() == 7);
        assertEquals("30/11/2026", texts(latest.getChildAt(1)).get(1));
        latest.scrollToPosition(latest.getChildCount() - 1);
        idle();
        assertEquals(7, rowTitles(latest).size());

        RecyclerView merged = home("9", SyncManager.altSortUrls[1]);
        idleUntil("the merged source's first page", () -> rowTitles(merged).size() == 5);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo", "Capoeira Celeste", "Cozinha do Sertão", "O Guardião da Floresta"), rowTitles(merged));
        assertEquals("Fernanda Alves · Capítulo 14", texts(merged.getChildAt(0)).get(1));
        merged.scrollToPosition(merged.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(merged).size() == 7);
    }
}
