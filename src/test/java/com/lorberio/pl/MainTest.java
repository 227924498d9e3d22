package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;

import org.junit.Test;

public class MainTest extends AppTest
{
    @Test
    public void startsOnHomeAndOpensEverySectionAndSearch()
    {
        Main main = start(Main.class);
        assertEquals("Home", main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.recycler_view));

        int[][] sections = {{R.id.nav_favorites, 2131428020}, {R.id.nav_follow, R.id.recycler_view},
                {R.id.nav_download, 2131428020}, {R.id.nav_comment, R.id.webView}, {R.id.nav_setting, 2131428007}};
        String[] titles = {"Favorites", "Follow", "Download", "Comment", "Settings"};
        for (int i = 0; i < sections.length; i++)
        {
            main.findViewById(sections[i][0]).performClick();
            idle();
            assertEquals(titles[i], main.getTitle().toString());
            assertNotNull(titles[i], main.findViewById(sections[i][1]));
        }

        ((EditText) main.findViewById(R.id.search_text)).setText("  one ");
        main.findViewById(R.id.search_button).performClick();
        idle();
        assertEquals("one", AppCore.searchQuery);
        assertEquals("Search: one", main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.mangaList));
    }
}
