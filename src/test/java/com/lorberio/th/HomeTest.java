/*
 * Checks the Thai variant's Home list, list_manga on Main. It covers the latest-updates page with
 * favorites marked and blocked titles left out, and a second page on scroll. It also covers the
 * sort and category menus and the title they set, a stored sort the variant does not know, and the
 * list served when AppCore.useApi is on. home() waits for an exact row count, so each step states
 * how many rows it expects.
 */
package com.lorberio.th;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.th.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HomeTest extends AppTest {
    /**
     * Waits for exactly the given count rather than any rows, so a half-filled page cannot pass; a
     * count that never arrives leaves idleUntil waiting on its message.
     */
    private static RecyclerView home(Main main, int rows) {
        RecyclerView list = main.findViewById(R.id.list_manga);
        idleUntil(rows + " rows", () -> rowTitles(list).size() == rows);
        return list;
    }

    /**
     * row is a child index among the laid-out views, not an adapter position.
     */
    private static String info(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.manga_info)).getText().toString();
    }

    @Test
    public void listsTheSitesLatestUpdatesPageByPage() {
        // The favorite should show its favorite mark in row 1, and the blocked title must not be
        // among the five rows.
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("ดาบแห่งสยาม"));
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("ร้านข้าวแกงยามดึก"));
        Main main = start(Main.class);
        RecyclerView list = home(main, 5);
        assertEquals("Home", main.getTitle().toString());
        assertEquals(Arrays.asList("นักล่าแห่งเงา", "ดาบแห่งสยาม", "ราชาแห่งยุทธภพ", "แมวเหมียวนักสืบ", "นักรบแม่น้ำโขง"), rowTitles(list));
        // The info line joins the latest chapter and the view count with two spaces.
        assertEquals("ตอนที่ 50  88,000 views", info(list, 0));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.manga_favorite).getVisibility());

        // Scrolling to the last child loads page two: 5 rows become 7.
        list.scrollToPosition(list.getChildCount() - 1);
        home(main, 7);
        assertEquals(Arrays.asList("เจ้าหญิงแห่งทะเล", "โรงเรียนเวทมนตร์"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void aSortAndACategoryChosenInTheMenuPickTheListUntilAllIsChosen() {
        Main main = start(Main.class);
        // Sort choice 0 gives the five titles in the listed order. Category choice 2 then leaves
        // one row and adds the category to the title as "Home: manhua".
        chooseFromMenu(main, R.id.action_sort, 0);
        assertEquals(Arrays.asList("ดาบแห่งสยาม", "นักรบแม่น้ำโขง", "นักล่าแห่งเงา", "ราชาแห่งยุทธภพ", "ร้านข้าวแกงยามดึก"), rowTitles(home(main, 5)));

        chooseFromMenu(main, R.id.action_filter_genre, 2);
        assertEquals(Collections.singletonList("ราชาแห่งยุทธภพ"), rowTitles(home(main, 1)));
        assertEquals("Home: manhua", main.getTitle().toString());

        // Category choice 0 lifts the filter, bringing back five rows and the plain "Home" title.
        chooseFromMenu(main, R.id.action_filter_genre, 0);
        home(main, 5);
        assertEquals("Home", main.getTitle().toString());
    }

    @Test
    public void anUnknownStoredSortIsReplacedByLatestUpdate() {
        // "rating" is not a sort this variant knows, so Home falls back to latest update and
        // writes "update" back to MANGA_SORT.
        MyApplication.getContext().getSharedPreferences("MangaThaiInfo", 0).edit().putString("MANGA_SORT", "rating").commit();
        RecyclerView list = home(start(Main.class), 5);
        assertEquals("นักล่าแห่งเงา", rowTitles(list).get(0));
        assertEquals("update", MyApplication.getContext().getSharedPreferences("MangaThaiInfo", 0).getString("MANGA_SORT", ""));
    }

    @Test
    public void theServerAnswersFirstWhenTheApiIsOn() {
        // With the API on, the info line holds the chapter alone with no view count, and the next
        // page adds three rows (5 to 8) instead of two.
        AppCore.useApi = true;
        Main main = start(Main.class);
        RecyclerView list = home(main, 5);
        assertEquals("นักล่าแห่งเงา", rowTitles(list).get(0));
        assertEquals("ตอนที่ 50", info(list, 0));

        list.scrollToPosition(list.getChildCount() - 1);
        home(main, 8);
        assertEquals("ร้านข้าวแกงยามดึก", rowTitles(list).get(6));
    }
}
