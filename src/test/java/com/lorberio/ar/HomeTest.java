package com.lorberio.ar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.ar.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HomeTest extends AppTest {
    private static RecyclerView home(Main main, int rows) {
        RecyclerView list = main.findViewById(R.id.list_mangas);
        // The count must match exactly, because rowTitles skips the loading row; if more rows than
        // expected load, this wait times out.
        idleUntil(rows + " rows", () -> rowTitles(list).size() == rows);
        return list;
    }

    private static String info(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.manga_info)).getText().toString();
    }

    @Test
    public void listsTheSitesLatestUpdatesPageByPage() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("قلعة الرمال"));
        // A BLOCK title is left out of Home, so only five of the site's first-page titles show.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("طباخ بغداد"));
        Main main = start(Main.class);
        RecyclerView list = home(main, 5);
        assertEquals("Home", main.getTitle().toString());
        assertEquals(Arrays.asList("ظل القمر", "سيف الصحراء", "قلعة الرمال", "المحقق الصغير", "حارس الواحة"), rowTitles(list));
        assertEquals("الفصل 9  2026-12-12", info(list, 0));
        // Row 2 holds the title stored in FAVORITES, so its favorite mark is visible.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.manga_favorite).getVisibility());

        // Scrolling to the last row asks for the next page, which adds two rows (five becomes
        // seven).
        list.scrollToPosition(list.getChildCount() - 1);
        home(main, 7);
        assertEquals(Arrays.asList("مدرسة الأبطال", "نجم البحر"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void aGenreAndASortChosenInTheMenuPickTheList() {
        Main main = start(Main.class);
        // Genre index 5 and sort index 0 together narrow the list to three rows, and the genre is
        // appended to the title.
        chooseFromMenu(main, R.id.action_filter_genre, 5);
        chooseFromMenu(main, R.id.action_sort, 0);
        RecyclerView list = home(main, 3);
        assertEquals("Home: Fantasy", main.getTitle().toString());
        assertEquals(Arrays.asList("حارس الواحة", "قلعة الرمال", "نجم البحر"), rowTitles(list));
    }

    @Test
    public void anUnknownStoredSortIsReplacedByLatestUpdate() {
        // MANGA_SORT is read from the MangaArabInfo preferences; "rating" is not a known sort
        // value.
        MyApplication.getContext().getSharedPreferences("MangaArabInfo", 0).edit().putString("MANGA_SORT", "rating").commit();
        RecyclerView list = home(start(Main.class), 5);
        assertEquals("ظل القمر", rowTitles(list).get(0));
        // The unknown value is replaced with "update" and written back.
        assertEquals("update", MyApplication.getContext().getSharedPreferences("MangaArabInfo", 0).getString("MANGA_SORT", ""));
    }

    @Test
    public void theServerAnswersFirstWhenTheApiIsOn() {
        AppCore.useApi = true;
        Main main = start(Main.class);
        RecyclerView list = home(main, 5);
        assertEquals("ظل القمر", rowTitles(list).get(0));
        // With the API on, the detail line shows status and genres instead of the chapter and
        // date.
        assertEquals("مستمرة  Mystery, Drama", info(list, 0));

        list.scrollToPosition(list.getChildCount() - 1);
        home(main, 8);
        assertEquals("طباخ بغداد", rowTitles(list).get(5));
    }
}
