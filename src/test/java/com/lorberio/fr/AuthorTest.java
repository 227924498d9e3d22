/*
 * Follows the author link on a source 4 search row into SearchByAuthor and checks the titles it
 * lists, first unfiltered and then narrowed by Home's genre. The author name reaches the new
 * activity both through the static AppCore.searchAuthor and through the started intent, and each
 * SearchByAuthor here is built from that intent. A private reflective reader returns the
 * activity's arrManga list so that a row's URL can be checked.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;
import com.lorberio.fr.activity.SearchByAuthor;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class AuthorTest extends FrTest {
    @Test
    public void theAuthorOfARowListsThatAuthorsTitles() throws Exception {
        // Switches to source 4 before Main starts; the sort chosen next is stored for that source.
        useSource("Madara FR");
        Main main = start(Main.class);
        // Sorting by title here is why the stored sort reads alphabet further down.
        chooseFromMenu(main, R.id.action_sort, "By title");
        RecyclerView found = search(main, "forge");
        // The search answers in the background, so rows appear only after it returns.
        idleUntil("the search", () -> !rowTitles(found).isEmpty());
        // Clicking the author view of the first row starts SearchByAuthor instead of opening the
        // title.
        found.getChildAt(0).findViewById(R.id.manga_author).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchByAuthor.class.getName(), intent.getComponent().getClassName());
        // The author is handed over in a static field as well as in the intent.
        assertEquals("Claire Dubois", AppCore.searchAuthor);

        // The activity is built from the captured intent because Robolectric only records the
        // start.
        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = author.findViewById(R.id.recycler_view);
        idleUntil("the author's titles", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("La Forge des Rêves", "Nuit Blanche"), rowTitles(list));
        // The action bar title is the word Author followed by the name.
        assertEquals("Author Claire Dubois", author.getActionBar().getTitle().toString());
        // The last search does not narrow the author's titles; source 4's links resolve on its site, and its sort stays one of its own.
        assertEquals("https://madara-fr.example/manga/nuit-blanche/", shown(author).get(1).url);
        assertEquals("alphabet", author.getSharedPreferences("MangaFrenchInfo", 0).getString("MANGA_SORT", ""));

        // Home's genre narrows them to that genre.
        main.findViewById(R.id.nav_home).performClick();
        // The genre picked on Home applies to the next author list.
        chooseFromMenu(main, R.id.action_filter_genre, "aventure");
        home(main).getChildAt(0).findViewById(R.id.manga_author).performClick();
        // Home's first row carries the same author, and its click starts a second SearchByAuthor.
        SearchByAuthor again = Robolectric.buildActivity(SearchByAuthor.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView narrowed = again.findViewById(R.id.recycler_view);
        idleUntil("the author's titles in that genre", () -> !rowTitles(narrowed).isEmpty());
        // Only La Forge des Rêves is in that genre, so Nuit Blanche drops out.
        assertEquals(Arrays.asList("La Forge des Rêves"), rowTitles(narrowed));
    }

    @SuppressWarnings("unchecked")
    private static List<MangaItem> shown(SearchByAuthor activity) throws Exception {
        // Reads the private arrManga field by reflection; the cast is unchecked, so a field of
        // another element type would fail only where items are used.
        Field field = SearchByAuthor.class.getDeclaredField("arrManga");
        field.setAccessible(true);
        return (List<MangaItem>) field.get(activity);
    }
}
