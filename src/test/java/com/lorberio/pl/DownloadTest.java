/*
 * Seeds two downloaded titles in the DOWNLOAD list, each with one page file on disk, but saves a
 * record only for Alpha. It then opens the downloads section, selects the first row and deletes
 * it. Afterwards the list and the stored DOWNLOAD list hold only Beta, Alpha's folder is empty or
 * gone, and Beta's file remains. Alpha's saved record is kept but reset.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.activity.Main;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class DownloadTest extends AppTest {
    @Test
    public void listsDownloadsAndDeletesTheSelectedOneWithItsFiles() throws Exception {
        AppCore.getInstance().getStorage().putList("DOWNLOAD", Arrays.asList("Alpha", "Beta"));
        MangaParser.save(downloaded("Alpha"));
        File alpha = new File(AppCore.downloadDir, "Alpha"), beta = new File(AppCore.downloadDir, "Beta");
        FileUtils.writeByteArrayToFile(new File(alpha, "1/1.jpg"), new byte[10]);
        FileUtils.writeByteArrayToFile(new File(beta, "1/1.jpg"), new byte[10]);
        Main main = start(Main.class);
        main.findViewById(R.id.nav_download).performClick();
        RecyclerView list = main.findViewById(2131428020);
        // The list fills asynchronously, so rows must appear before the order is compared.
        idleUntil("the downloads", () -> !rowTitles(list).isEmpty());
        assertEquals(Arrays.asList("Alpha", "Beta"), rowTitles(list));

        // The menu item, the row click and the second menu item must run in this order to select
        // the first row and then delete it.
        selectMenuItem(main, 2131427404);
        list.getChildAt(0).performClick();
        selectMenuItem(main, 2131427416);

        idleUntil("the reloaded rows", () -> rowTitles(list).size() == 1);
        assertEquals(Collections.singletonList("Beta"), rowTitles(list));
        assertEquals(Collections.singletonList("Beta"), AppCore.getInstance().getStorage().getList("DOWNLOAD"));
        // alpha.list() returns null when the folder no longer exists, so both a removed folder and
        // an emptied folder pass.
        assertTrue(alpha.list() == null || alpha.list().length == 0);
        assertTrue(new File(beta, "1/1.jpg").exists());
        // Deletion resets the record instead of removing it: not updated, an empty last chapter,
        // and every chapter with zero downloaded pages and no pages.
        MangaItem reset = MangaParser.load("Alpha");
        assertFalse(reset.updated);
        assertEquals("", reset.lastChapter);
        for (MangaItem.MangaChapter chapter : reset.chapters) {
            assertEquals(0, chapter.downloadedPages);
            assertTrue(chapter.pages.isEmpty());
        }
    }

    /**
     * Builds a record that looks fully downloaded: chapters "1" and "2", each with one page and
     * downloadedPages equal to totalPages of 1, flagged updated with last chapter "2". That makes
     * every field the deletion resets visibly different beforehand.
     */
    private static MangaItem downloaded(String title) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.updated = true;
        item.lastChapter = "2";
        for (int n = 1; n <= 2; n++) {
            MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
            chapter.title = "" + n;
            chapter.pages.add(new MangaItem.MangaPage());
            chapter.downloadedPages = chapter.totalPages = 1;
            item.chapters.add(chapter);
        }
        return item;
    }
}
