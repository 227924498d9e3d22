/*
 * Tests pt Home's list on the default source and on the merged one, changing the order through the
 * action_sort menu by the word shown. Every title loads five titles and then two more on scroll,
 * while By title and Latest chapters load all seven at once. The merged source pages by title,
 * five and then two. It can also be narrowed to a genre, which changes the screen title too.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.Test;

import java.util.Arrays;

public class HomeTest extends PtTest {
    /** Home on the stored source, sorted by the word chosen in its menu. */
    private static RecyclerView sorted(Main main, String word) {
        chooseFromMenu(main, R.id.action_sort, word);
        return main.findViewById(R.id.my_recycler_view);
    }

    @Test
    public void listsTheSitesTitlesPageByPageWithoutItsNotice() {
        // The default source is the one PtTest's @After restores, sourceId 0.
        RecyclerView list = sorted(start(Main.class), "Every title");
        idleUntil("the first page", () -> rowTitles(list).size() == 5);
        assertEquals(Arrays.asList("O Guardião da Floresta", "Capoeira Celeste", "Amor em São Paulo", "Cozinha do Sertão", "Piratas do Amazonas"), rowTitles(list));
        // On this sort, row 0's second text holds its chapter label.
        assertEquals("Cap. 16", texts(list.getChildAt(0)).get(1));

        list.scrollToPosition(list.getChildCount() - 1);
        // Seven means the second page added two rows rather than replacing the first five.
        idleUntil("the second page", () -> rowTitles(list).size() == 7);
        assertEquals(Arrays.asList("Samba das Sombras", "A Última Estação"), rowTitles(list).subList(5, 7));
    }

    @Test
    public void theTitleSortShowsEveryTitleOnItsOnePage() {
        RecyclerView list = sorted(start(Main.class), "By title");
        idleUntil("the titles", () -> rowTitles(list).size() == 7);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo", "Capoeira Celeste", "Cozinha do Sertão", "O Guardião da Floresta",
                "Piratas do Amazonas", "Samba das Sombras"), rowTitles(list));
    }

    @Test
    public void theLatestChaptersPageIsOnePageAndTheMergedSourceIsPagedAndListsAGenre() {
        RecyclerView latest = sorted(start(Main.class), "Latest chapters");
        idleUntil("the latest chapters", () -> rowTitles(latest).size() == 7);
        // Under this sort the second text is a day/month/year date instead of a chapter.
        assertEquals("30/11/2026", texts(latest.getChildAt(1)).get(1));
        // Scrolling and then idling once must not add rows, since this sort has only one page.
        latest.scrollToPosition(latest.getChildCount() - 1);
        idle();
        assertEquals(7, rowTitles(latest).size());

        useSource("Every site (merged)");
        // A fresh Main is taken after the source change; the earlier list belongs to the old
        // source.
        Main main = start(Main.class);
        RecyclerView merged = sorted(main, "By title");
        idleUntil("the merged source's first page", () -> rowTitles(merged).size() == 5);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo", "Capoeira Celeste", "Cozinha do Sertão", "O Guardião da Floresta"), rowTitles(merged));
        // On the merged source the second text joins an author and a chapter with a middle dot.
        assertEquals("Fernanda Alves · Capítulo 14", texts(merged.getChildAt(0)).get(1));
        merged.scrollToPosition(merged.getChildCount() - 1);
        idleUntil("the second page", () -> rowTitles(merged).size() == 7);

        chooseFromMenu(main, R.id.pt_action_genre, "Drama");
        RecyclerView drama = main.findViewById(R.id.my_recycler_view);
        idleUntil("the genre's titles", () -> rowTitles(drama).size() == 2);
        assertEquals(Arrays.asList("A Última Estação", "Amor em São Paulo"), rowTitles(drama));
        // Choosing a genre also renames the screen to Home: followed by the genre.
        assertEquals("Home: Drama", main.getTitle().toString());
    }
}
