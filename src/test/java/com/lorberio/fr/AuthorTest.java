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
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class AuthorTest extends FrTest
{
    @Test
    public void theAuthorOfARowListsThatAuthorsTitles() throws Exception
    {
        useSource("4");
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaFrenchInfo", 0).edit().putString("MANGA_SORT", "alphabet").commit();
        Main main = start(Main.class);
        RecyclerView home = home(main);
        home.getChildAt(rowTitles(home).indexOf("La Forge des Rêves")).findViewById(R.id.manga_author).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchByAuthor.class.getName(), intent.getComponent().getClassName());
        assertEquals("Claire Dubois", AppCore.searchAuthor);

        SearchByAuthor author = Robolectric.buildActivity(SearchByAuthor.class, intent).setup().get();
        RecyclerView list = author.findViewById(R.id.recycler_view);
        idleUntil("the author's titles", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("La Forge des Rêves", "Nuit Blanche"), rowTitles(list));
        assertEquals("Author Claire Dubois", author.getActionBar().getTitle().toString());
        // Source 4's links resolve on source 4's site, and its sort stays one of source 4's.
        assertEquals("https://madara-fr.example/manga/nuit-blanche/", shown(author).get(1).url);
        assertEquals("alphabet", author.getSharedPreferences("MangaFrenchInfo", 0).getString("MANGA_SORT", ""));
    }

    @SuppressWarnings("unchecked")
    private static List<MangaItem> shown(SearchByAuthor activity) throws Exception
    {
        Field field = SearchByAuthor.class.getDeclaredField("arrManga");
        field.setAccessible(true);
        return (List<MangaItem>) field.get(activity);
    }
}
