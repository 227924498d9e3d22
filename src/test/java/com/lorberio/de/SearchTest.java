/*
 * Checks search in the German Main activity: a query goes through several sources in stages, the
 * list grows as the user scrolls, and an empty result shows a toast. The search helper starts a
 * fresh Main for each query, types the query, clicks search and idles once before returning the
 * result list.
 */
package com.lorberio.de;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.de.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends AppTest {
    private static RecyclerView search(String query) {
        Main main = start(Main.class);
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.recycler);
    }

    @Test
    public void searchesTheSiteThenTheOtherSourcesThenTheCatalogue() {
        RecyclerView list = search("drachen");
        idleUntil("the site's page", () -> rowTitles(list).size() == 2);
        assertEquals(Arrays.asList("Der Drachenberg", "Drachenreiter"), rowTitles(list));

        // The empty second page ends the site; comicwelt's copy of "Der Drachenberg" is left out.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("every stage", () -> list.findViewById(R.id.loading_text) == null);
        // The three titles after the site's two come from the later stages; the loading row stays
        // at the end until every stage is done.
        assertEquals(Arrays.asList("Der Drachenberg", "Drachenreiter", "Drachenfeuer", "Drachenherz", "Drachenwächter"), rowTitles(list));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search("zzzz");
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }
}
