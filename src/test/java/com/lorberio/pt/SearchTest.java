/*
 * Tests pt Main's search box. Each search starts a new Main, types the query, taps the button and
 * reads recyclerView. The tests cover the default source's two hits with their vote counts, the
 * merged source's paged results and the toast shown when nothing matches. They also check that
 * returning to Home after a search shows Home's list and title again.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends PtTest {
    private static RecyclerView search(String query) {
        // Each call starts its own Main, so in searchesTheCurrentSource the second search runs on
        // a screen opened after the source change.
        Main main = start(Main.class);
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void homeAfterASearchIsHomeAgain() {
        RecyclerView found = search("do");
        idleUntil("the site's answer", () -> rowTitles(found).size() == 2);
        // The list's context is the Activity holding it, which is how the test gets Main back from
        // the helper.
        Main main = (Main) found.getContext();
        main.findViewById(R.id.nav_home).performClick();
        idle();
        RecyclerView home = main.findViewById(R.id.my_recycler_view);
        idleUntil("Home's first page", () -> rowTitles(home).size() == 5);
        assertEquals("Home", main.getTitle().toString());
    }

    @Test
    public void searchesTheCurrentSource() {
        RecyclerView site = search("do");
        idleUntil("the site's answer", () -> rowTitles(site).size() == 2);
        assertEquals(Arrays.asList("Cozinha do Sertão", "Piratas do Amazonas"), rowTitles(site));
        // Here the second text is a vote count, not a chapter as on Home.
        assertEquals("91 votos", texts(site.getChildAt(0)).get(1));

        useSource("Every site (merged)");
        RecyclerView merged = search("a");
        idleUntil("the merged source's first page", () -> rowTitles(merged).size() == 5);
        merged.scrollToPosition(merged.getChildCount() - 1);
        // Seven means five rows on the first page and two more from the second.
        idleUntil("the second page", () -> rowTitles(merged).size() == 7);
        // Index 5 is the first row of the second page.
        assertEquals("Piratas do Amazonas", rowTitles(merged).get(5));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search("zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        // The list stays empty, and the toast is the only sign of the empty answer.
        assertEquals(0, rowTitles(list).size());
    }
}
