/*
 * Checks the vi home list. It covers the first page without blocked titles, the next page on
 * scroll, and a remote config entry that changes the home list and search. It also checks that a
 * sort and a genre chosen from the menu change the rows and the title. The home helper waits for
 * the first rows before returning.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.standin.StandInServer;
import com.lorberio.vi.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.MangaSourceHelper;

public class HomeTest extends ViTest {
    /**
     * Waits until at least one row is shown, so callers never assert on an empty list.
     */
    private static RecyclerView home(Main main) {
        RecyclerView list = main.findViewById(R.id.listview);
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void listsTheLatestTitlesAndTheNextPageOnScroll() {
        // The BLOCK entry must keep Chiến Binh Thép out of the rows.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Chiến Binh Thép"));
        Main main = startMain();
        RecyclerView list = home(main);
        List<String> first = rowTitles(list);
        assertEquals("Home", main.getTitle().toString());
        assertEquals(11, first.size());
        assertEquals(Arrays.asList("Thanh Kiếm Bóng Đêm", "Kiếm Sĩ Cuối Cùng", "Ngôi Trường Ma Thuật"), first.subList(0, 3));
        assertFalse(first.contains("Chiến Binh Thép"));
        // The second text of a row joins the chapter and the view count with two spaces.
        assertEquals("Chapter: Chương 12  154,300 views", texts(list.getChildAt(0)).get(1));

        list.scrollToPosition(list.getChildCount() - 1);
        // The page is treated as loaded once no loading_text view is left in the list.
        idleUntil("the second page", () -> list.findViewById(R.id.loading_text) == null);
        // The second page's first two titles sit right after the 11 first-page rows, at 11 and 12.
        assertEquals(Arrays.asList("Ngôi Nhà Bí Ẩn", "Mùa Xuân Năm Ấy"), rowTitles(list).subList(11, 13));
    }

    @Test
    public void theRemoteConfigTurnsOnTheMakersListServer() {
        // The entry is added before Main starts, so it is read at start, and useApi turns true
        // once it is applied.
        StandInServer.configAdded.put("viet.tvt", List.of("USE_HOME_HOST:YES"));
        Main main = startMain();
        idleUntil("viet.tvt applied", () -> AppCore.useApi);
        // Reopening home after the config changes the row order, with Kiếm Khách Giang Hồ now
        // second.
        main.findViewById(R.id.nav_home).performClick();
        idle();
        assertEquals(Arrays.asList("Thanh Kiếm Bóng Đêm", "Kiếm Khách Giang Hồ", "Kiếm Sĩ Cuối Cùng"), rowTitles(home(main)).subList(0, 3));

        ((EditText) main.findViewById(R.id.search_text)).setText("rồng");
        main.findViewById(R.id.search_button).performClick();
        RecyclerView found = main.findViewById(R.id.mangaList);
        idleUntil("the search", () -> !rowTitles(found).isEmpty());
        assertEquals(Arrays.asList("Rồng Lửa Phương Bắc"), rowTitles(found));
    }

    @Test
    public void aCategoryAndTheTitleSortFromHomesMenuGoIntoTheListUrl() {
        Main main = startMain();
        selectMenuItem(main, R.id.action_sort);
        pick(1);
        selectMenuItem(main, R.id.action_filter_genre);
        // The picked index is one more than the genre's position in genreNames, so the dialog's
        // first item is not one of those names.
        pick(1 + Arrays.asList(MangaSourceHelper.genreNames).indexOf("Fantasy"));
        assertEquals("Home: Fantasy", main.getTitle().toString());
        assertEquals(Arrays.asList("Kiếm Ma Truyền Kỳ", "Ngôi Trường Ma Thuật", "Rồng Lửa Phương Bắc", "Thanh Kiếm Bóng Đêm"),
                rowTitles(home(main)));
    }
}
