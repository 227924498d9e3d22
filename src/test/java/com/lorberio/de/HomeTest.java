/*
 * Checks the home list of the German Main activity: paging, the block list, the sort and genre
 * chosen from the menu, and the list that comes from the API when useApi is set. The home helper
 * starts Main and waits until the first page is bound, so each test begins with a filled list. The
 * sort and genre choices are kept in preferences and in static fields (CloudSync6.sortUrls and
 * sortIndex, AppCore.customUrl and customTitle), which the tests read back to check what was kept.
 */
package com.lorberio.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.de.activity.Main;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.CloudSync6;

public class HomeTest extends AppTest {
    private static RecyclerView home() {
        RecyclerView list = start(Main.class).findViewById(R.id.manga_list);
        idleUntil("the first page", () -> !rowTitles(list).isEmpty());
        return list;
    }

    @Test
    public void listsTheLatestTitlesOfTheSortPageAndTheNextPageOnScroll() {
        // With one title blocked, the first page has 11 rows and that title is not among them.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Verbotener Garten"));
        RecyclerView list = home();
        List<String> first = rowTitles(list);
        assertEquals(11, first.size());
        assertEquals(Arrays.asList("Der Drachenberg", "Schwert der Sieben", "Nachtwächter von Köln"), first.subList(0, 3));
        assertFalse(first.contains("Verbotener Garten"));
        // A loading row sits at the end while more pages may follow; it is gone once the second
        // page is in.
        assertTrue(list.findViewById(R.id.loading_text) != null);

        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> list.findViewById(R.id.loading_text) == null);
        // Rows 11 to 13 are the first three titles of the second page.
        assertEquals(Arrays.asList("Schachklub der Schule", "Blaue Welle", "Drachenreiter"), rowTitles(list).subList(11, 14));
    }

    @Test
    public void theSortChosenInHomesMenuIsKeptOnlyWhenItIsOneOfTheSortUrls() {
        Main main = start(Main.class);
        selectMenuItem(main, R.id.action_sort);
        // pick(1) chooses the second entry of the sort dialog; the list then starts with the
        // titles ordered by name.
        pick(1);
        RecyclerView list = main.findViewById(R.id.manga_list);
        idleUntil("the titles by name", () -> rowTitles(list).size() > 2);
        assertEquals(Arrays.asList("Blaue Welle", "Der Drachenberg"), rowTitles(list).subList(0, 2));

        android.content.SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", 0);
        // A stored sort that is not one of sortUrls is replaced on the next start: home shows its
        // usual first title again, and MANGA_SORT then holds sortUrls[sortIndex].
        prefs.edit().putString("MANGA_SORT", "https://mangaseite.example/old-list?page=").commit();
        assertEquals("Der Drachenberg", rowTitles(home()).get(0));
        assertEquals(CloudSync6.sortUrls[CloudSync6.sortIndex], prefs.getString("MANGA_SORT", ""));
    }

    @Test
    public void aGenreFromHomesMenuShowsItsListPageUntilAllIsChosen() {
        Main main = start(Main.class);
        selectMenuItem(main, R.id.action_filter_genre);
        // Entry 0 of the genre dialog is the one that resets the filter, so a genre's entry is its
        // index in CloudSync6.genres plus one.
        pick(1 + Arrays.asList(CloudSync6.genres).indexOf("Sports"));
        RecyclerView list = main.findViewById(R.id.manga_list);
        idleUntil("the genre's titles", () -> !rowTitles(list).isEmpty());
        assertEquals("Home: Sports", main.getTitle().toString());
        assertEquals(Arrays.asList("Schachklub der Schule", "Blaue Welle"), rowTitles(list));

        selectMenuItem(main, R.id.action_filter_genre);
        pick(0);
        assertEquals("Home", main.getTitle().toString());
        // Choosing entry 0 resets the title to Home and empties both customUrl and customTitle,
        // since their concatenation is empty.
        assertEquals("", AppCore.customUrl + AppCore.customTitle);
    }

    @Test
    public void withTheServerOnTheListComesFromTheMakersApi() {
        AppCore.useApi = true;
        RecyclerView list = home();
        // The API lists every German title, ten a page, newest first.
        assertEquals(10, rowTitles(list).size());
        list.scrollToPosition(list.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(list).size() > 10);
        // The API pages hold ten titles each, so row 14 is the fifth title of the second page.
        assertEquals("Blaue Welle", rowTitles(list).get(14));
    }
}
