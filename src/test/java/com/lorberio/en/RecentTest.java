/*
 * Covers the English recent section, which Main shows first: rows come from the "RECENT" list, and
 * a stored copy marked updated adds its last chapter with a "  • NEW" mark. The update-only item
 * filters to updated titles, and the clean item empties both the rows and the stored list. The
 * second test sends the clean action while a filter reload is still finishing, and checks that the
 * list ends up empty.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.en.activity.Main;
import com.lorberio.module.MangaItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;

public class RecentTest extends AppTest {
    @Test
    public void startsOnRecentFiltersUpdatedTitlesAndClearsTheList() {
        AppCore.getInstance().getStorage().putList("RECENT", Arrays.asList("Iron Harbor", "Rainbow Alley"));
        MangaItem item = new MangaItem();
        item.title = "Rainbow Alley";
        item.lastChapter = "Chapter 11";
        item.updated = true;
        // The row's chapter text comes from this stored copy, so its lastChapter and updated flag
        // together give "Chapter 11  • NEW", with two spaces before the bullet.
        MangaParser.save(item);
        Main main = start(Main.class);
        assertEquals("Recent", main.getTitle().toString());
        RecyclerView list = main.findViewById(R.id.listViewMangaRecent);
        idleUntil("the recent titles", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Iron Harbor", "Rainbow Alley"), rowTitles(list));
        assertTrue(texts(list).contains("Chapter 11  • NEW"));

        selectMenuItem(main, R.id.update_only);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Rainbow Alley")));

        selectMenuItem(main, R.id.clean_fav_recent);
        // The child count is checked right after the menu selection, so the clear has to take
        // effect on the rows at once.
        assertEquals(0, list.getChildCount());
        assertTrue(AppCore.getInstance().getStorage().getList("RECENT").isEmpty());
    }

    @Test
    public void clearingWhileTheListLoadsLeavesItEmpty() throws InterruptedException {
        AppCore.getInstance().getStorage().putList("RECENT", Arrays.asList("Iron Harbor", "Rainbow Alley"));
        save("Rainbow Alley", true);
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.listViewMangaRecent);
        idleUntil("the recent titles", () -> rowTitles(list).size() == 2);

        // The filter's reload runs to its end, and its rows wait on the main thread while the
        // list is cleared.
        main.invalidateOptionsMenu();
        // Rebuilding and idling the options menu lets shadowOf(main).getOptionsMenu() hand over
        // the items, which are then selected directly.
        idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        // The cast only holds while AppCore.executor is a ThreadPoolExecutor. Its completed-task
        // count is the marker for the moment the filter's background reload ends.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AppCore.executor;
        long done = executor.getCompletedTaskCount();
        // onMenuItemSelected is called directly and nothing is idled after it, so the reload's
        // results stay queued on the main thread.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.update_only));
        // The loop polls every 20 ms until the count rises by at least one, meaning the reload has
        // finished in the background.
        while (executor.getCompletedTaskCount() == done)
            Thread.sleep(20);
        // The clean action is sent while the reload's rows are still queued on the main thread.
        // settle then runs both, and the empty list and empty stored "RECENT" show that the clear
        // wins.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.clean_fav_recent));
        settle();

        assertEquals(0, list.getChildCount());
        assertTrue(AppCore.getInstance().getStorage().getList("RECENT").isEmpty());
    }
}
