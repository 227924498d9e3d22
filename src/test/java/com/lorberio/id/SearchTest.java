/*
 * Robolectric tests of the search box. The search helper types the query, clicks the button and
 * returns the results list without waiting, so each test waits for its own sign of completion. One
 * test checks a title-sorted first page of five rows, then checks that more rows are appended
 * after scrolling to the last child. The other checks the toast and the empty list when nothing
 * matches.
 */
package com.lorberio.id;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.id.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {
    @Test
    public void searchesTheSiteForTheQueryAndLoadsTheNextPageAtTheEnd() {
        Main main = start(Main.class);
        chooseFromMenu(main, R.id.action_sort, "By title");
        RecyclerView list = search(main, "a");
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Bintang Lapangan", "Cinta di Ujung Senja", "Pendekar Rajawali", "Penjaga Candi", "Raja Naga Terakhir"),
                rowTitles(list));

        // Scrolling to the last shown child is what brings the next page; its rows are expected
        // from index 5 on.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 5);
        assertEquals(Arrays.asList("Robot Sawah", "Sekolah Hantu Jakarta"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        // A toast, not a row count, is the sign that the search ended, since no rows ever appear.
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getChildCount());
    }

    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recycle_view_list);
    }
}
