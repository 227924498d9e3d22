/*
 * Exercises the Polish app's home list against served data. It covers four cases: the default
 * latest-chapter listing paged to its end, and the title sort, which lists the whole catalogue and
 * stores its key in preferences. It also covers a remote config line that turns on AppCore.useApi,
 * and a genre filter that retitles the screen and is cleared by the first choice. Favourites carry
 * a mark on their row, and a BLOCK entry keeps a title out of the listings. marked reads each
 * bound row's favourite mark.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;
import com.lorberio.standin.StandInServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.MangaScraper;

public class HomeTest extends AppTest {
    @Test
    public void listsTheLatestPolishChaptersTitlesPageByPage() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("The One Sword"));
        // Blocking this title keeps it out of the expected rows below.
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Zakazany Ogród"));
        Main main = start(Main.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The loading footer goes away only after the last page loads, so its absence means every
        // page was fetched.
        idleUntil("the empty last page", () -> list.findViewById(R.id.loading_text) == null);

        assertEquals(Arrays.asList("Smocza Góra", "The One Sword", "Nocny Detektyw", "Akademia Magów", "Stalowy Mech",
                "Someone in the Rain", "Ostatni Samuraj z Łodzi"), rowTitles(list));
        assertEquals(Collections.singletonList("The One Sword"), marked(list));
    }

    @Test
    public void sortedByTitleListsTheWholeCatalogue() {
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("Kucharz z Krakowa"));
        AppCore.getInstance().getStorage().putList("BLOCK", Collections.singletonList("Zakazany Ogród"));
        Main main = start(Main.class);
        selectMenuItem(main, R.id.action_sort);
        // Choice 0 of the sort dialog must store MangaScraper.sortKeys[0] under MANGA_SORT in the
        // MangaPolishInfo preferences.
        pick(0);
        assertEquals(MangaScraper.sortKeys[0], main.getSharedPreferences("MangaPolishInfo", 0).getString("MANGA_SORT", ""));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the catalogue", () -> list.findViewById(R.id.loading_text) == null);

        assertEquals(Arrays.asList("Akademia Magów", "Czerwony Lis", "Kucharz z Krakowa", "Miasto Duchów", "Nocny Detektyw",
                "Ostatni Samuraj z Łodzi", "Smocza Góra", "Someone in the Rain", "Stalowy Mech", "The One Sword"), rowTitles(list));
        assertEquals(Collections.singletonList("Kucharz z Krakowa"), marked(list));
    }

    @Test
    public void theRemoteConfigTurnsOnTheMakersListServer() {
        // Adds a line to the polish.tvt config entry. Applying it sets AppCore.useApi, which the
        // next wait polls.
        StandInServer.configAdded.put("polish.tvt", List.of("USE_HOME_HOST:YES"));
        Main main = start(Main.class);
        idleUntil("polish.tvt applied", () -> AppCore.useApi);
        // Reopening home after the flag flips makes the list load again with the flag on.
        main.findViewById(R.id.nav_home).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the server's list", () -> !rowTitles(list).isEmpty());
        // Only the first three rows are compared.
        assertEquals(Arrays.asList("Smocza Góra", "Zakazany Ogród", "The One Sword"), rowTitles(list).subList(0, 3));
    }

    @Test
    public void aGenreFromHomesMenuListsItsTitlesUntilAllIsChosen() {
        Main main = start(Main.class);
        selectMenuItem(main, R.id.action_filter_genre);
        // Entry 0 of the genre dialog is the all choice, so a genre's dialog index is its index in
        // MangaScraper.genres plus one.
        pick(1 + Arrays.asList(MangaScraper.genres).indexOf("Action"));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("the genre's titles", () -> list.findViewById(R.id.loading_text) == null);
        assertEquals("Home: Action", main.getTitle().toString());
        assertEquals(Arrays.asList("The One Sword", "Stalowy Mech", "Ostatni Samuraj z Łodzi"), rowTitles(list));

        selectMenuItem(main, R.id.action_filter_genre);
        pick(0);
        assertEquals("Home", main.getTitle().toString());
        // Choosing entry 0 resets the title and clears AppCore.tagFilter to an empty string.
        assertEquals("", AppCore.tagFilter);
    }

    /** Titles of the rows that show the favourite mark. */
    private static List<String> marked(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i), mark = row.findViewById(R.id.manga_favorite);
            // A row counts only if it has a mark view and that view is VISIBLE. Only bound
            // children are read, so rows that are not on screen are not seen.
            if (mark != null && mark.getVisibility() == View.VISIBLE)
                out.add(((TextView) row.findViewById(R.id.manga_title)).getText().toString());
        }
        return out;
    }
}
