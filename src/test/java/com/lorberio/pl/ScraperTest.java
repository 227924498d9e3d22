/*
 * Calls MangaScraper directly instead of through screens. It covers remote config loading, a
 * refresh from each of three host kinds, the three-hour refresh guard, fetching updated titles,
 * and importing backups. The static hosts, links and types arrays and AppCore's useHost flags are
 * global, so each test's values are saved before it runs and put back after, and the first host's
 * cookie is dropped. Backup tests upload with AppCore.uploadBackup under an app key and email,
 * then clear the store to act as a second device before importing.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.module.MangaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.MangaParser;
import app.util.MangaScraper;

/** MangaScraper's public calls, against the stand-in servers. */
public class ScraperTest extends AppTest {
    private static final String EMAIL = "reader@example.com";
    private static final String ONE_SWORD = "https://mangadex.org/title/b2e4d3c5-2f3c-4d4e-9f50-1b2c3d4e5f02";
    /**
     * Both fields are set when the test instance is built. The scraper is a shared singleton, so
     * anything it changes carries over to later tests unless restored.
     */
    private final MangaScraper scraper = MangaScraper.getInstance();
    private final AppCore.Store store = AppCore.getInstance().getStorage();
    private String[] hosts, links;
    private int[] types;
    private boolean useHost, useHostUpdated;

    /**
     * Runs before each test. JUnit builds a fresh instance per test, so these fields hold that
     * test's starting values.
     */
    @Before
    public void keepConfig() {
        hosts = MangaScraper.hosts;
        links = MangaScraper.links;
        types = MangaScraper.types;
        useHost = AppCore.useHost;
        useHostUpdated = AppCore.useHostUpdated;
    }

    @After
    public void restoreConfig() {
        MangaScraper.hosts = hosts;
        MangaScraper.links = links;
        MangaScraper.types = types;
        AppCore.useHost = useHost;
        AppCore.useHostUpdated = useHostUpdated;
        // Drops any cookie a refresh stored for the first host, so later tests start without it.
        AppCore.cookies.remove("https://mangadex.org");
    }

    @Test
    public void loadConfigTakesTheRemoteSourcesAndFlagsAndBlocksTitlesOnce() {
        // Seeds values unlike any served ones, so the assertions prove loadConfig replaced them.
        MangaScraper.hosts = new String[]{"https://old.example"};
        MangaScraper.links = new String[]{"https://old.example/list"};
        MangaScraper.types = new int[]{1};
        AppCore.useHost = true;
        AppCore.useHostUpdated = false;
        store.putList("BLOCK", Collections.singletonList("Mój Tytuł"));

        scraper.loadConfig();
        // The second call checks that the config's blocked title is added only once.
        scraper.loadConfig();

        assertArrayEquals(new String[]{"https://mangadex.org", "https://bato.to", "http://polish-reader.example"}, MangaScraper.hosts);
        assertEquals(Arrays.asList("https://api.mangadex.org/chapter?limit=%d&offset=%d&translatedLanguage[]=pl&includes[]=manga&order[createdAt]=desc",
                "https://bato.to/browse?langs=pl&page="), Arrays.asList(MangaScraper.links).subList(0, 2));
        // types has one entry per host in host order, giving 8, 10 and 4 for the three hosts.
        assertArrayEquals(new int[]{8, 10, 4}, MangaScraper.types);
        // Config flips both seeded flags: useHost to false and useHostUpdated to true.
        assertFalse(AppCore.useHost);
        assertTrue(AppCore.useHostUpdated);
        // The local block stays first and the config's title is appended after it.
        assertEquals(Arrays.asList("Mój Tytuł", "Zakazany Ogród"), store.getList("BLOCK"));
    }

    @Test
    public void refreshesEachHostTypeNewestChapterFirstAndLoadsItsPages() {
        // Each refresh is checked on author, chapter count and newest chapter. refresh also checks
        // that the stored copy lists the newest chapter first, and assertPagesServed checks that
        // three pages of that chapter can be fetched.
        MangaItem dex = refresh("The One Sword", ONE_SWORD);
        assertEquals("Kenji Mori", dex.author);
        assertEquals(10, dex.chapters.size());
        assertEquals("10", dex.lastChapter);
        assertTrue(dex.lastChapterLink.startsWith("https://mangadex.org/chapter/"));
        assertPagesServed(dex, 3);

        MangaItem bato = refresh("Kucharz z Krakowa", "https://bato.to/title/kucharz-z-krakowa");
        assertEquals("Paweł Kos", bato.author);
        assertEquals(5, bato.chapters.size());
        assertEquals("https://bato.to/chapter/110005", bato.lastChapterLink);
        assertPagesServed(bato, 3);

        MangaItem reader = refresh("Wiedźma z Mazur", "http://polish-reader.example/manga/wiedzma-z-mazur");
        assertEquals("Zofia Mazur", reader.author);
        assertEquals(4, reader.chapters.size());
        assertEquals("Rozdział 4", reader.lastChapter);
        assertPagesServed(reader, 3);
    }

    @Test
    public void refreshLeavesACopyWithChaptersAloneForThreeHours() {
        MangaItem info = new MangaItem();
        info.title = "The One Sword";
        info.chapters.add(new MangaItem.MangaChapter());
        // Two hours since the last refresh is inside the three-hour window, so the single
        // placeholder chapter is left alone.
        info.lastRefresh = System.currentTimeMillis() - 2 * 3600_000L;
        scraper.refreshManga(info.title, info, ONE_SWORD);
        assertEquals(1, info.chapters.size());

        // Four hours is past the window, so the refresh replaces the chapters with the ten served
        // ones.
        info.lastRefresh = System.currentTimeMillis() - 4 * 3600_000L;
        scraper.refreshManga(info.title, info, ONE_SWORD);
        assertEquals(10, info.chapters.size());
    }

    @Test
    public void fetchUpdatedTitlesReadsTheTwoUpdatePagesOnlyWhenEnabled() {
        AppCore.useHostUpdated = false;
        // With the flag off the call returns an empty list.
        assertEquals(Collections.emptyList(), scraper.fetchUpdatedTitles());

        AppCore.useHostUpdated = true;
        // With the flag on, the two update pages together give these eight titles in page order.
        assertEquals(Arrays.asList("Smocza Góra", "Zakazany Ogród", "The One Sword", "Nocny Detektyw", "Akademia Magów",
                "Stalowy Mech", "Someone in the Rain", "Ostatni Samuraj z Łodzi"), scraper.fetchUpdatedTitles());
    }

    @Test
    public void importBackupRestoresListedMangaAndOnlyMissingKeys() {
        // What another device uploaded.
        store.putList("FAVORITES", Arrays.asList("Absent", "Present", "Downloaded"));
        // Absent has only a title, and Unlisted is in no list. Theme, OTHER_SORT and Night show
        // how plain settings merge, with string, int and boolean types.
        store.edit().putString("MANGA-Absent", "{\"title\":\"Absent\"}").putString("MANGA-Present", manga("Present", "backup"))
                .putString("MANGA-Downloaded", manga("Downloaded", "backup")).putString("MANGA-Unlisted", manga("Unlisted", "backup"))
                .putString("Theme", "dark").putInt("OTHER_SORT", 1).putBoolean("Night", true).commit();
        assertTrue(AppCore.uploadBackup("MangaPolish", EMAIL));
        // This device, never synced.
        store.clear();
        store.putList("FAVORITES", Collections.singletonList("Mine"));
        store.putList("DOWNLOAD", Collections.singletonList("Downloaded"));
        store.edit().putString("MANGA-Present", manga("Present", "local")).putString("MANGA-Downloaded", manga("Downloaded", "local"))
                .putString("Theme", "light").commit();

        // No LAST_SYNC is stored, so the backup's lists are merged into the local ones. The second
        // argument is null here.
        scraper.importBackup(AppCore.loadBackup("MangaPolish", EMAIL), null);

        // Backup favourites are appended after the local one, in backup order.
        assertEquals(Arrays.asList("Mine", "Absent", "Present", "Downloaded"), store.getList("FAVORITES"));
        assertEquals("{\"title\":\"Absent\"}", store.getString("MANGA-Absent", null));
        // Present is listed in the backup, so its backup record replaces the local one. Downloaded
        // is in the local DOWNLOAD list and keeps its local record.
        assertEquals("backup", MangaParser.load("Present").author);
        assertEquals("local", MangaParser.load("Downloaded").author);
        // A record whose title is in no backup list is not imported.
        assertFalse(MangaParser.exists("Unlisted"));
        // A local setting wins over the backup's. Settings missing locally, such as OTHER_SORT and
        // Night, come from the backup with their int and boolean types kept.
        assertEquals("light", store.getString("Theme", null));
        assertEquals(1, store.getAll().get("OTHER_SORT"));
        assertEquals(true, store.getAll().get("Night"));
    }

    @Test
    public void importBackupKeepsTheLocalListsOnceSynced() {
        store.putList("FAVORITES", Collections.singletonList("Remote"));
        assertTrue(AppCore.uploadBackup("MangaPolish", EMAIL));
        store.clear();
        store.putList("FAVORITES", Collections.singletonList("Mine"));
        // A stored LAST_SYNC marks this device as already synced, and then the import leaves the
        // local lists alone.
        store.edit().putString("LAST_SYNC", "01/12/26, 10:00").commit();
        // The test needs the device to count as signed in before importing.
        assertTrue(AppCore.getInstance().isSignedIn(MyApplication.getContext()));

        scraper.importBackup(AppCore.loadBackup("MangaPolish", EMAIL), null);

        assertEquals(Collections.singletonList("Mine"), store.getList("FAVORITES"));
    }

    @Test
    public void restoreFromAccountImportsTheAccountsBackupAndUploadsTheResult() {
        store.putList("FAVORITES", Collections.singletonList("Remote"));
        assertTrue(AppCore.uploadBackup("MangaPolish", EMAIL));
        store.clear();
        store.putList("FAVORITES", Collections.singletonList("Local"));
        Context context = MyApplication.getContext();
        // restoreFromAccount reads the account email from the MangaPolishInfo preferences.
        context.getSharedPreferences("MangaPolishInfo", 0).edit().putString("Email", EMAIL).commit();

        scraper.restoreFromAccount(context);

        // The merged list, local first, is both stored and uploaded back under the same email.
        assertEquals(Arrays.asList("Local", "Remote"), store.getList("FAVORITES"));
        assertEquals(Arrays.asList("Local", "Remote"), AppCore.loadBackup("MangaPolish", EMAIL).get("FAVORITES"));
    }

    /** A fresh copy refreshed from its site; it is stored under its title too. */
    private MangaItem refresh(String title, String url) {
        MangaItem info = new MangaItem();
        info.title = title;
        info.url = url;
        scraper.refreshManga(title, info, url);
        // The stored copy's first chapter must be the newest one, so chapters are saved newest
        // first.
        assertEquals(info.lastChapterLink, MangaParser.load(title).chapters.get(0).link);
        return info;
    }

    /** The newest chapter's pages, each of which the server serves. */
    private void assertPagesServed(MangaItem manga, int count) {
        // Pages are loaded for the newest chapter only, using the title, name and link that the
        // refresh set.
        List<MangaItem.MangaPage> pages = scraper.loadChapterPages(manga.title, manga.lastChapter, manga.lastChapterLink);
        assertEquals(count, pages.size());
        // Every page URL must return a non-empty body within a 5000 ms timeout; the URL is used as
        // the failure message.
        for (MangaItem.MangaPage page : pages)
            assertFalse(page.url, AppCore.fetchUrl(page.url, 5000).isEmpty());
    }

    /**
     * Serializes a minimal record with only a title and the author field that the backup
     * assertions read.
     */
    private static String manga(String title, String author) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.author = author;
        return MangaParser.toJson(item);
    }
}
