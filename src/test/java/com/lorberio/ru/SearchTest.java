/*
 * Exercises search in the Russian variant's Main: a query typed into search_text is sent with
 * search_button, and the rows of the result list are checked. One test follows a row's author link
 * into SearchByAuthor and checks that screen's own list. Another switches the source with
 * AppCore.applySource and scrolls to pull a second page. The last checks the answer when nothing
 * matches. Every test goes through the private search helper, which returns the list the results
 * appear in.
 */
package com.lorberio.ru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ru.activity.Main;
import com.lorberio.ru.activity.SearchByAuthor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SearchTest extends RuTest {
    @Test
    public void searchesTheSiteAndTheRowsAuthorListsTheAuthorsTitles() {
        Main main = start(Main.class);
        RecyclerView list = search(main, "ный");
        idleUntil("the answer", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Железный волк", "Запретный лес", "Звёздный курьер", "Северный ветер"), rowTitles(list));
        // The first row's texts come in order as title, view count and author, so index 0 of the
        // row is the author view that is clicked next.
        assertEquals(Arrays.asList("Железный волк", "87,000", "Иван Петров"), texts(list.getChildAt(0)));

        list.getChildAt(0).findViewById(R.id.manga_author).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is read
        // from the shadow and the author screen is then built by hand with
        // Robolectric.buildActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SITE + "list/person/%D0%98%D0%B2%D0%B0%D0%BD+%D0%9F%D0%B5%D1%82%D1%80%D0%BE%D0%B2", intent.getStringExtra("AuthorLink"));
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView titles = author.findViewById(R.id.list);
        // The author's titles are complete once the list no longer holds a loading_text row;
        // checking for just any row could catch the loading placeholder.
        idleUntil("the author's titles", () -> titles.findViewById(R.id.loading_text) == null);
        assertEquals("Author: Иван Петров", author.getActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Железный волк", "Тихий сон"), rowTitles(titles));
    }

    @Test
    public void theGenericSearchLoadsTheNextPageAtTheEnd() {
        // Source "9" is applied before Main starts, so the search runs against that source, whose
        // first page holds exactly 10 titles.
        AppCore.applySource("9");
        RecyclerView list = search(start(Main.class), "н");
        idleUntil("the first page", () -> rowTitles(list).size() == 10);
        assertEquals("Академия снов", rowTitles(list).get(0));

        // Scrolling to the last laid-out child reaches the end of the list, which makes it fetch
        // the next page: 10 rows become 12, with the two new titles at indexes 10 and 11.
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() == 12);
        assertEquals(Arrays.asList("Северный ветер", "Тихий сон"), rowTitles(list).subList(10, 12));
    }

    @Test
    public void saysSoWhenNothingMatches() {
        RecyclerView list = search(start(Main.class), "zzzz");
        // The wait ends when any toast shows; the assertions then require that toast to be the
        // no-match message and the list to have no rows.
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowTitles(list).size());
    }

    /**
     * Sets the query, taps the button and returns the list right away; each caller waits for its
     * own condition because the rows arrive later.
     */
    private static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        return main.findViewById(R.id.list);
    }
}
