/*
 * Tests the author screen, SearchByAuthor, reached two ways. The first way taps the info area of a
 * Home row on the merged source, and the test replays the Intent that tap records. The second way
 * opens the screen directly with AppCore.searchAuthor set beforehand. Both ways end at the same
 * three titles; the direct way loads them in two pages as the list scrolls.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;
import com.lorberio.pt.activity.SearchByAuthor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class AuthorTest extends PtTest {
    /**
     * AppCore.searchAuthor is static, so it is reset after each test; otherwise one test's author
     * would reach the next test's screen.
     */
    @After
    public void noAuthor() {
        AppCore.searchAuthor = "";
    }

    private static RecyclerView author(Intent intent) {
        // Robolectric only records a started activity, so the Intent is built into a real
        // SearchByAuthor here and brought through its lifecycle with setup().
        SearchByAuthor activity = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        idle();
        assertEquals("Titles by Ana Souza", activity.getActionBar().getTitle().toString());
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void theAuthorOfAListRowOpensTheirTitles() {
        useSource("Every site (merged)");
        Main main = start(Main.class);
        RecyclerView home = main.findViewById(R.id.my_recycler_view);
        idleUntil("Home", () -> rowTitles(home).size() == 5);
        // The click goes to the manga_info view of the first row, not to the row itself, and this
        // is what must start the author screen.
        home.getChildAt(0).findViewById(R.id.manga_info).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchByAuthor.class.getName(), started.getComponent().getClassName());
        RecyclerView list = author(started);
        idleUntil("the author's titles", () -> rowTitles(list).size() == 3);
        assertEquals(Arrays.asList("Capoeira Celeste", "O Guardião da Floresta", "Samba das Sombras"), rowTitles(list));
    }

    @Test
    public void onTheSiteTheAuthorsPageIsReadPageByPage() {
        AppCore.searchAuthor = "Ana Souza";
        RecyclerView list = author(new Intent(MyApplication.getContext(), SearchByAuthor.class));
        idleUntil("the first page", () -> rowTitles(list).size() == 2);
        // Scrolling to the last shown row is what brings in the second page, taking the list from
        // two rows to three.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() == 3);
        assertEquals(Arrays.asList("Capoeira Celeste", "O Guardião da Floresta", "Samba das Sombras"), rowTitles(list));
    }
}
