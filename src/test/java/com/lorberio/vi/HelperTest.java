/*
 * Calls MangaSourceHelper directly, without going through the screens. It covers the remote config
 * applied when Main starts, detail and chapter parsing for each site template, a moved title page,
 * the chapter page list, and the latest-titles pages gated by useHostUpdated. It also covers
 * checkUpToDate and an account sync through the backup. Items are built or saved through
 * MangaParser first, and the tests then read back the fields loadMangaInfo wrote and the lists the
 * other calls return.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.MangaParser;
import app.util.MangaSourceHelper;

/** MangaSourceHelper's public calls, against the stand-in sites. */
public class HelperTest extends ViTest {
    /**
     * One instance from getInstance() is used by every test in this class.
     */
    private final MangaSourceHelper helper = MangaSourceHelper.getInstance();

    private MangaItem load(String title, String url) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.url = url;
        // loadMangaInfo fills the passed item in place, and load returns that same item so the
        // assertions read what was written.
        helper.loadMangaInfo(title, item, url);
        return item;
    }

    @Test
    public void mainAppliesTheRemoteConfigAtStart() {
        // Only starting Main applies the remote config; the assertions then read the static flags
        // and tables it set.
        startMain();
        assertTrue(AppCore.useHostUpdated && AppCore.autoSync);
        assertFalse(AppCore.useHost || AppCore.useInfoHost || AppCore.useDetailHost);
        assertEquals("http://truyentranhtam.net", MangaSourceHelper.hostList[5]);
        // templateList must hold six entries, the last two 0 and 3.
        assertArrayEquals(new int[]{0, 1, 2, 3, 0, 3}, MangaSourceHelper.templateList);
    }

    @Test
    public void loadMangaInfoReadsDetailsAndChaptersOfEachSiteTemplate() {
        MangaItem blog = load("Thanh Kiếm Bóng Đêm", "https://blogtruyen.vn/manga/thanh-kiem-bong-dem");
        assertEquals("Nguyễn Văn An", blog.author);
        assertEquals("Action, Fantasy", blog.genres);
        assertEquals("Ongoing", blog.status);
        assertEquals("https://blogtruyen.vn/covers/thanh-kiem-bong-dem.png", blog.cover);
        assertEquals(12, blog.chapters.size());
        assertEquals("Chương 12", blog.lastChapter);
        assertEquals("https://blogtruyen.vn/manga/thanh-kiem-bong-dem/12", blog.lastChapterLink);
        assertEquals("15/12/2026 20:00", blog.lastUpdate);
        // Loading the details also stores the title, which MangaParser.exists then sees.
        assertTrue(MangaParser.exists("Thanh Kiếm Bóng Đêm"));

        MangaItem chon = load("Kiếm Khách Giang Hồ", "http://truyenchon.com/manga/kiem-khach-giang-ho");
        // Each site's fields are gathered into one list so a single assertEquals compares them
        // all. Views here use a dot as the thousands separator.
        assertEquals(Arrays.asList("4.7/5", "8.800", "Tô Hiền", "Chương 16", "http://truyenchon.com/manga/kiem-khach-giang-ho/16"),
                Arrays.asList(chon.rating, chon.views, chon.author, chon.lastChapter, chon.lastChapterLink));
        MangaItem tranh = load("Lưỡi Kiếm Băng", "http://truyentranh.net/manga/luoi-kiem-bang");
        // chapters.size() is boxed to Integer, so it equals the literal 13 inside the Object list.
        assertEquals(Arrays.asList("8.7/10", "6.700", "Fantasy", "Lưỡi kiếm làm từ băng không bao giờ tan.", "Chương 13", 13),
                Arrays.asList(tranh.rating, tranh.views, tranh.genres, tranh.description, tranh.lastChapter, tranh.chapters.size()));
        MangaItem tam = load("Kiếm Vương", "http://truyentranhtam.com/manga/kiem-vuong");
        assertEquals(Arrays.asList("9.1/10", "7.200", "Lâm Bảo", "Chương 19", "2026-12-13"),
                Arrays.asList(tam.rating, tam.views, tam.author, tam.lastChapter, tam.lastUpdate));
    }

    @Test
    public void aMovedTitlePageIsFollowedToItsAbsoluteLink() {
        // The URL under /r/ is not the title page itself, yet the author and the 8 chapters of the
        // linked page are expected.
        MangaItem moved = load("Chiến Binh Thép", "https://blogtruyen.vn/r/chien-binh-thep");
        assertEquals("Trịnh Dũng", moved.author);
        assertEquals(8, moved.chapters.size());
    }

    @Test
    public void getPageImagesListsTheChapterPagesWithoutTheBanner() {
        // Arguments are the title's folder name, the chapter title and the chapter URL. Two pages
        // come back, and the expected path turns "Chương 12" into "Chng12".
        List<MangaItem.MangaPage> pages = helper.getPageImages("thanh-kiem-bong-dem", "Chương 12", "https://blogtruyen.vn/manga/thanh-kiem-bong-dem/12");
        assertEquals(2, pages.size());
        assertEquals("http://i.blogtruyen.vn/thanh-kiem-bong-dem/12/1.png", pages.get(0).url);
        assertEquals("thanh-kiem-bong-dem/Chng12/2.jpg", pages.get(1).path);

        pages = helper.getPageImages("kiem-vuong", "Chương 3", "http://truyentranhtam.com/manga/kiem-vuong/3");
        assertEquals("http://truyentranhtam.com/uploads/kiem-vuong/3/1.png", pages.get(0).url);
    }

    @Test
    public void getLatestTitlesReadsTheTwoThumbPagesOnlyWhenTheConfigAsks() {
        // Nothing has set useHostUpdated yet in this test, and the list must then be empty.
        assertTrue(helper.getLatestTitles().isEmpty());
        AppCore.useHostUpdated = true;
        List<String> titles = helper.getLatestTitles();
        // With the flag on, 14 titles come back, starting with Thanh Kiếm Bóng Đêm and ending with
        // Mùa Xuân Năm Ấy at index 13.
        assertEquals(14, titles.size());
        assertEquals(Arrays.asList("Thanh Kiếm Bóng Đêm", "Kiếm Sĩ Cuối Cùng"), titles.subList(0, 2));
        assertEquals("Mùa Xuân Năm Ấy", titles.get(13));
    }

    @Test
    public void checkUpToDateAnswersFlaggedTitlesWithoutTheSiteAndUnknownOnesWithFalse() {
        MangaItem done = new MangaItem();
        done.title = "Mùa Xuân Năm Ấy";
        done.url = "https://blogtruyen.vn/manga/khong-co";
        // With completed set, checkUpToDate answers true for this title. An unknown title gets
        // false.
        done.completed = true;
        MangaParser.save(done);
        assertTrue(helper.checkUpToDate("Mùa Xuân Năm Ấy"));
        assertFalse(helper.checkUpToDate("Không Có"));

        // Stored at Chương 29; here checkUpToDate returns true and the title is also flagged as
        // updated.
        UpdateTest.storeTitle("Kiếm Sĩ Cuối Cùng", "kiem-si-cuoi-cung", "Chương 29");
        assertTrue(helper.checkUpToDate("Kiếm Sĩ Cuối Cùng"));
        assertTrue(MangaParser.hasUpdate("Kiếm Sĩ Cuối Cùng"));
    }

    @Test
    public void syncAccountImportsTheBackupAndUploadsItAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // The Email in MangaVietInfo is the account syncAccount works with.
        context.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putString("Email", "doc@mail.example").commit();
        UpdateTest.storeTitle("Kiếm Vương", "kiem-vuong", "Chương 19");
        AppCore.getInstance().getStorage().putList("FOLLOW", Collections.singletonList("Kiếm Vương"));
        // uploadBackup returns true once the backup is written for this account.
        assertTrue(AppCore.uploadBackup("MangaViet", "doc@mail.example"));
        // Clearing local storage leaves the backup as the only source of FOLLOW for the sync.
        AppCore.getInstance().getStorage().clear();

        helper.syncAccount(context);
        assertEquals(Collections.singletonList("Kiếm Vương"), AppCore.getInstance().getStorage().getList("FOLLOW"));
        // The saved chapter comes back with the title, not only the FOLLOW list.
        assertEquals("Chương 19", MangaParser.load("Kiếm Vương").chapters.get(0).title);
        // After the sync, the backup still holds FOLLOW, so syncAccount wrote it back.
        assertEquals(Collections.singletonList("Kiếm Vương"), AppCore.loadBackup("MangaViet", "doc@mail.example").get("FOLLOW"));
    }
}
