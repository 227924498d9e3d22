/*
 * Drives the search box of the Arabic Main activity and checks what the result list shows. The
 * search helper types a query, clicks the search button and returns the result RecyclerView. Each
 * test first fills storage or sets flags, then starts Main, then searches, then waits on rowTitles
 * before asserting, because rows arrive only after idling. The tests cover paging, an empty result
 * with its toast, a genre filter set from the home menu, and the API path together with the block
 * list.
 */
package com.lorberio.ar;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.ar.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends AppTest {
    /**
     * Sets the text before the click so the click handler reads this query; the list is looked up
     * after the click and may still be empty when returned.
     */
    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void findsTitlesByTheQueryPageByPage() {
        // This stored title also contains the query, yet it is missing from the expected first
        // page, so BLOCK entries are left out of the results.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("قلعة الرمال"));
        Main main = start(Main.class);
        RecyclerView list = search(main, "ال");
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals("Search: ال", main.getTitle().toString());
        assertEquals(Arrays.asList("ظل القمر", "سيف الصحراء", "المحقق الصغير", "حارس الواحة"), rowTitles(list));
        assertEquals("مستمرة  Mystery, Drama", ((TextView) list.getChildAt(0).findViewById(R.id.manga_info)).getText().toString());

        // Scrolling to the last bound row asks for the next page; the first four titles stay and
        // the next two follow at positions 4 and 5.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 4);
        assertEquals(Arrays.asList("مدرسة الأبطال", "نجم البحر"), rowTitles(list).subList(4, 6));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        // No rows are bound when nothing matches.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aGenreChosenInHomesMenuNarrowsTheSearch() {
        Main main = start(Main.class);
        // Picks entry 6 of the home screen's genre menu before searching; the same query then
        // yields two of the four titles seen without the filter.
        chooseFromMenu(main, R.id.action_filter_genre, 6);
        RecyclerView list = search(main, "ال");
        idleUntil("the results", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("ظل القمر", "المحقق الصغير"), rowTitles(list));
    }

    @Test
    public void theServerAnswersFirstWhenTheApiIsOnAndItsRowsPassTheBlockList() {
        // useApi is a static flag on AppCore; with it set, the title stays in the results even
        // though it is on the BLOCK list, as the assertion below expects.
        AppCore.useApi = true;
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("ظل القمر"));
        RecyclerView list = search(start(Main.class), "ظل");
        idleUntil("the results", () -> !rowTitles(list).isEmpty());
        assertEquals(Collections.singletonList("ظل القمر"), rowTitles(list));
    }
}
