/*
 * Runs title searches from the main screen. The query "o" returns a first page of five titles, and
 * scrolling to the last row loads the next page without the blocked title. A query with no hits
 * shows a toast and leaves the list empty. search types the query, taps the search button and
 * returns the result list.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchTest extends AppTest {
    @Test
    public void listsTheFirstPageAndLoadsTheNextAtTheEnd() {
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Zakazany Ogród"));
        RecyclerView list = search(start(Main.class), "o");
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Nocny Detektyw", "Ostatni Samuraj z Łodzi", "Smocza Góra", "Someone in the Rain", "Stalowy Mech"),
                rowTitles(list));

        // Scrolling to the last bound row is what makes the next page load.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 5);
        // Page 2 holds "The One Sword" and the blocked "Zakazany Ogród".
        assertEquals("The One Sword", rowTitles(list).get(5));
        // The blocked title is filtered out, so the second page adds only one row, giving six.
        assertEquals(6, rowTitles(list).size());
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        // When nothing matches, no row is bound.
        assertEquals(0, list.getChildCount());
    }

    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        // The list is looked up right after the click and may still be empty, so callers do their
        // own waiting.
        return main.findViewById(R.id.mangaList);
    }
}
