/*
 * Searches the vi app and follows the results through their stages. The first page of the site
 * search arrives, and scrolling to the end loads further pages and other sources until the adapter
 * stops loading. It checks the combined titles and how their chapter text differs between rows. A
 * query with no match anywhere ends in an empty list and a toast.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.vi.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends ViTest {
    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.mangaList);
    }

    /**
     * Reads the adapter's isLoading flag. The search is done once the flag is false after the last
     * stage.
     */
    private static boolean done(RecyclerView list) {
        return !((MangaListAdapter) list.getAdapter()).isLoading;
    }

    @Test
    public void searchesTheSitePageByPageThenTheOtherSourcesThenTheCatalogue() {
        RecyclerView list = search(startMain(), "kiếm");
        // The first page holds three titles.
        idleUntil("the first page", () -> rowTitles(list).size() == 3);
        assertEquals(Arrays.asList("Kiếm Ma Truyền Kỳ", "Kiếm Sĩ Cuối Cùng", "Lãng Kiếm Vô Danh"), rowTitles(list));

        // Reaching the last row starts the remaining stages, which append five more titles.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("every stage", () -> done(list));
        assertEquals(Arrays.asList("Kiếm Ma Truyền Kỳ", "Kiếm Sĩ Cuối Cùng", "Lãng Kiếm Vô Danh", "Thanh Kiếm Bóng Đêm",
                "Kiếm Khách Giang Hồ", "Lưỡi Kiếm Băng", "Kiếm Vương", "Kiếm Thần Huyền Thoại"), rowTitles(list));
        assertEquals("Chapter: Chương 50", texts(list.getChildAt(0)).get(1));
        // Row 0's chapter text carries a "Chapter: " prefix while row 4's shows the chapter alone.
        assertEquals("Chương 16", texts(list.getChildAt(4)).get(1));
    }

    @Test
    public void nothingFoundAnywhereSaysSo() {
        RecyclerView list = search(startMain(), "không có");
        // Waiting for the adapter to stop loading ensures every stage has answered before the
        // empty list and toast are checked.
        idleUntil("every stage", () -> done(list));
        assertTrue(rowTitles(list).isEmpty());
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }
}
