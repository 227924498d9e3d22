/*
 * Tests the ru Downloads section on two titles saved as downloaded, each with one page file on
 * disk. It checks the chapter count in each row and that the updates-only item keeps just the
 * updated title. Ticking and removing that row must drop its link from DOWNLOAD, delete its page
 * file and reset its saved record, while the other title's file stays.
 */
package com.lorberio.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.ru.activity.Main;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class DownloadTest extends RuTest {
    /**
     * Both links are built on RuTest's SITE, and the links themselves serve as storage keys and
     * row titles.
     */
    private static final String A = SITE + "akademiya-snov", B = SITE + "kot-i-voin";

    /** A downloaded title: one chapter with pages on disk. */
    private static File download(String link, boolean updated) throws Exception {
        // The item returned by store is extended with a chapter and one page, then saved again.
        MangaItem item = store(link, "Глава 1", updated);
        item.downloaded = true;
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.downloadedPages = 2;
        chapter.pages.add(new MangaItem.MangaPage());
        item.chapters.add(chapter);
        MangaParser.save(item);
        // The folder name is the link with every colon removed, so a link beginning with https:
        // gives a folder beginning with https.
        File page = new File(AppCore.downloadDir + "/" + link.replace(":", ""), "1/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        return page;
    }

    @Test
    public void listsTheDownloadsFiltersTheUpdatedAndDeletesTheTickedOne() throws Exception {
        // Only B is marked updated, which the filter step below relies on.
        File pageA = download(A, false), pageB = download(B, true);
        AppCore.getInstance().getStorage().putList("DOWNLOAD", Arrays.asList(A, B));
        Main main = start(Main.class);
        main.findViewById(R.id.nav_download).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("the downloads", () -> rowTitles(list).size() == 2);
        // 1 / 1 counts the single downloaded chapter built by download.
        assertEquals("1 / 1 chapters", texts(list.getChildAt(0)).get(1));

        selectMenuItem(main, R.id.menuShowUpdateOnly);
        idleUntil("the updated download", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList(B), rowTitles(list));

        selectMenuItem(main, R.id.menuEdit);
        // After filtering only B is listed, so child 0 is B.
        list.getChildAt(0).performClick();
        selectMenuItem(main, R.id.menuRemove);
        idleUntil("the download removed", () -> AppCore.getInstance().getStorage().getList("DOWNLOAD").size() == 1);

        assertEquals(Collections.singletonList(A), AppCore.getInstance().getStorage().getList("DOWNLOAD"));
        assertFalse(pageB.exists());
        assertTrue(pageA.exists());
        // The removed title keeps its record and chapter, but reset: not downloaded, zero
        // downloaded pages and no pages.
        MangaItem reset = MangaParser.load(B);
        assertFalse(reset.downloaded);
        assertEquals(0, reset.chapters.get(0).downloadedPages);
        assertTrue(reset.chapters.get(0).pages.isEmpty());
    }
}
