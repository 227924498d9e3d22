/*
 * Opens the catalogue from Home's menu and checks its full list, its text filter and the merged
 * catalogue of source 9. The Search activity is built from the intent Main started, and its list
 * is awaited before any check. A recursive helper walks the window's view tree to reach the action
 * bar's SearchView, whose query drives the filter.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;
import com.lorberio.fr.activity.Search;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class CatalogueTest extends FrTest {
    @Test
    public void homeMenuOpensTheCatalogueWhichTheSearchBoxFilters() {
        Main main = start(Main.class);
        // Waits for Home's first rows so that the menu belongs to a loaded Home.
        home(main);
        selectMenuItem(main, R.id.action_catalogue);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());

        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.rc_manga_search);
        // Twelve rows for the default source, the same count AppCore.mangaList holds once loaded.
        idleUntil("the catalogue", () -> rowTitles(list).size() == 12);
        assertEquals(12, AppCore.mangaList.size());
        // Rows are in title order, so Académie des Sorciers comes first.
        assertEquals("Académie des Sorciers", rowTitles(list).get(0));

        SearchView box = find(search.getWindow().getDecorView());
        // setQuery with false only changes the text, and the filter reacts to that. The match
        // ignores case but not accents: "DE" keeps Le Dernier Samouraï de Nantes and drops Le
        // Détective Somnambule, whose é differs.
        box.setQuery("DE", false);
        idle();
        assertEquals(Arrays.asList("Académie des Sorciers", "Chroniques de Brume", "Cuisine de Minuit", "Le Dernier Samouraï de Nantes",
                "Le Jardin des Lucioles", "Les Ombres de Lyon"), rowTitles(list));
        // Clearing the query brings back all twelve rows.
        box.setQuery("", false);
        idle();
        assertEquals(12, rowTitles(list).size());
    }

    @Test
    public void theCatalogueOfSourceNineListsEverySitesTitles() {
        // Source 9 merges every site's titles into one catalogue.
        useSource("Every site (merged)");
        Main main = start(Main.class);
        home(main);
        selectMenuItem(main, R.id.action_catalogue);
        Search search = Robolectric.buildActivity(Search.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.rc_manga_search);
        idleUntil("the catalogue", () -> !rowTitles(list).isEmpty());
        // The merged catalogue holds 19 rows.
        assertEquals(19, rowTitles(list).size());
        assertEquals(Arrays.asList("Académie des Sorciers", "Café Lune", "Chroniques de Brume"), rowTitles(list).subList(0, 3));
    }

    /** The search box in the action bar. */
    private static SearchView find(View view) {
        // Returns the first SearchView met in a depth-first walk, testing the view itself before
        // its children.
        if (view instanceof SearchView)
            return (SearchView) view;
        // The loop condition also guards the cast, so a plain View runs no iteration. A matching
        // child is walked twice, once to test it and once to return it, and both walks give the
        // same view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i)) != null)
                return find(((ViewGroup) view).getChildAt(i));
        // null when no SearchView lies under the view; the caller's setQuery would then fail with
        // a NullPointerException.
        return null;
    }
}
