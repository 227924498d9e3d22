/*
 * Checks the Thai variant's search: the query goes through search_text and search_button, results
 * land in items_list, and the title becomes "Search: " plus the query. One test expects results
 * from several stages gathered in one list. The other expects the no-match toast and an empty
 * list.
 */
package com.lorberio.th;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.th.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {
    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.items_list);
    }

    @Test
    public void theSiteSearchThenEachCategoryThenTheCatalogue() {
        Main main = start(Main.class);
        RecyclerView list = search(main, "แห่ง");
        // The list is final only when it has rows and no loading row, since later stages keep
        // adding rows after the first ones appear.
        idleUntil("every stage", () -> list.getChildCount() > 0 && list.findViewById(R.id.loading_text) == null);
        assertEquals("Search: แห่ง", main.getTitle().toString());
        // Site search (Manga), then Manhwa and Manhua, then the catalogue's other titles.
        assertEquals(Arrays.asList("ดาบแห่งสยาม", "เจ้าหญิงแห่งทะเล", "นักล่าแห่งเงา", "ราชาแห่งยุทธภพ", "ตำนานแห่งดาบ"), rowTitles(list));
        // AppCore.mangaList is checked apart from the rows: it holds 9 entries while five rows
        // match the query.
        assertEquals(9, AppCore.mangaList.size());
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }
}
