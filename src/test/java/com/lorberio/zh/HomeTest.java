/*
 * Robolectric tests of the Chinese app's Home list in Main: the first page of latest updates,
 * loading the next page when the list reaches its end, the sort and genre-tag menus, and a stored
 * sort that is no longer offered. Each test starts Main, waits until the loading row is gone from
 * the RecyclerView, then reads row titles and the window title.
 */
package com.lorberio.zh;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.zh.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.util.CloudSync5;

public class HomeTest extends AppTest {
    @Test
    public void listsTheLatestUpdatesAndLoadsTheNextPageAtTheEnd() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("机甲少女"));
        // The blocked title must be absent from the four rows asserted below, and the favorite
        // must show its favorite icon in row 1.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("江湖夜雨"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recyclerViewContainer);
        idleUntil("the first page", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Home", main.getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.search_text).getVisibility());
        assertEquals(Arrays.asList("山海少年", "机甲少女", "古董店奇谈", "篮球之魂"), rowTitles(list));
        assertEquals("第10话 · Ongoing", ((TextView) list.getChildAt(1).findViewById(R.id.manga_info)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.manga_favorite).getVisibility());

        // In the stub RecyclerView, scrolling to the last row calls the scroll listeners, and that
        // is expected to request the second page.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 4);
        assertEquals(Arrays.asList("仙门厨神", "月下咖啡馆"), rowTitles(list).subList(4, 6));
        assertEquals("第9话 · Finished", ((TextView) list.getChildAt(5).findViewById(R.id.manga_info)).getText().toString());
    }

    @Test
    public void aSortAndATagChosenInTheMenuPickTheListUntilAllIsChosen() {
        Main main = start(Main.class);
        // Menu entries are chosen by position (the third sort, the sixth genre); that tag is
        // expected to give the window title Home: Fantasy and two rows.
        chooseFromMenu(main, R.id.action_sort, 2);
        chooseFromMenu(main, R.id.action_filter_genre, 5);
        RecyclerView list = main.findViewById(R.id.recyclerViewContainer);
        idleUntil("the tag's titles", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Home: Fantasy", main.getTitle().toString());
        assertEquals(Arrays.asList("仙门厨神", "山海少年"), rowTitles(list));

        // Position 0 of the genre menu clears the tag, and the title falls back to plain Home.
        chooseFromMenu(main, R.id.action_filter_genre, 0);
        assertEquals("Home", main.getTitle().toString());
    }

    @Test
    public void aStoredSortThatIsNoLongerOfferedFallsBackToTheLatestUpdates() {
        // The stored sort value is not among CloudSync5.sortValues; the app must list by the first
        // offered sort and overwrite the stored value with it.
        MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0).edit().putString("MANGA_SORT", "rank").commit();
        RecyclerView list = start(Main.class).findViewById(R.id.recyclerViewContainer);
        idleUntil("the first page", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("山海少年", rowTitles(list).get(0));
        assertEquals(CloudSync5.sortValues[0], MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0).getString("MANGA_SORT", ""));
    }
}
