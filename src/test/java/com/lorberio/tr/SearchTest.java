/*
 * Drives the tr Main screen's search through Robolectric and checks what the result list shows.
 * The shared search helper types a query, clicks the search button and returns the result list.
 * Each test then waits for rows or a toast before asserting. One test checks that scrolling to the
 * last row appends a second page. The other checks that a query with no match leaves the list
 * empty and shows a toast.
 */
package com.lorberio.tr;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.tr.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {
    /**
     * Starts a new Main on every call, so each test searches in its own activity. The single
     * idle() after the click is not relied on to deliver rows, which is why every caller waits
     * with idleUntil.
     */
    private static RecyclerView search(String query) {
        Main main = start(Main.class);
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.lst_manga);
    }

    @Test
    public void listsTheFirstPageAndLoadsTheNextAtTheEnd() {
        RecyclerView list = search("a");
        // Rows arrive after the click has been handled, so asserting before any row exists would
        // see an empty list.
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Aşçı Kemal", "Büyü Akademisi", "Ejderha Dağı", "Hayalet Kasaba", "İstanbul'da Yağmur"), rowTitles(list));
        // Index 1 of the first row's texts is its second text view, the view count, written with a
        // thousands comma.
        assertEquals("12,000 views", texts(list.getChildAt(0)).get(1));

        // With the five first-page rows attached, this scrolls to child 4, the last one, and
        // reaching the end asks for the next page.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() == 10);
        // Only positions 5 to 9 are compared, so the first page must stay in place ahead of the
        // five appended titles.
        assertEquals(Arrays.asList("Karadeniz Cadısı", "Mavi Dalga", "Son Samuray", "Yasak Bahçe", "Çelik Kalp"), rowTitles(list).subList(5, 10));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search("zzzz");
        // An empty result adds no rows, so the test waits for a toast instead; the latest toast is
        // null until one is shown.
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }
}
