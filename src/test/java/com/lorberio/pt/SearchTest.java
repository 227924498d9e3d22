package com.lorberio.pt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.util.SyncManager;

public class SearchTest extends AppTest
{
    @After
    public void defaultSource()
    {
        SyncManager.sourceId = "0";
    }

    private static RecyclerView search(String source, String query)
    {
        MyApplication.getContext().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", source).commit();
        Main main = start(Main.class);
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void searchesTheCurrentSource()
    {
        RecyclerView site = search("0", "do");
        idleUntil("the site's answer", () -> rowTitles(site).size() == 2);
        assertEquals(Arrays.asList("Cozinha do Sertão", "Piratas do Amazonas"), rowTitles(site));
        assertEquals("91 votos", texts(site.getChildAt(0)).get(1));

        RecyclerView merged = search("9", "a");
        idleUntil("the merged source's first page", () -> rowTitles(merged).size() == 5);
        merged.scrollToPosition(merged.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(merged).size() == 7);
        assertEquals("Piratas do Amazonas", rowTitles(merged).get(5));
    }

    @Test
    public void saysSoWhenNothingMatches()
    {
        RecyclerView list = search("0", "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }
}
