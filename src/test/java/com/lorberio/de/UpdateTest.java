/*
 * Checks that a sync from the German settings starts MangaUpdateService, that the check flags only
 * the title whose newest chapter is behind, and that the Follow screen's filter then lists just
 * that title. storeTitle saves each followed title with a page URL and one chapter. The test takes
 * the recorded service intent, runs the service itself and waits until it stops itself. The follow
 * list is matched through texts, looking for the titles among every text the list shows.
 */
package com.lorberio.de;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.de.activity.Main;
import com.lorberio.de.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a title of mangaseite.example whose newest known chapter is the given one. */
    private static void storeTitle(String title, String id, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        // The id forms the title's page URL, so each stored title points at its own page.
        item.url = "https://mangaseite.example/manga/" + id;
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.title = lastChapter;
        // Only one chapter is stored, so it is the newest known chapter the check compares with.
        item.chapters.add(chapter);
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        storeTitle("Der Drachenberg", "der-drachenberg", "Kapitel 11");
        storeTitle("Schwert der Sieben", "schwert-der-sieben", "Kapitel 10");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Schwert der Sieben", "Der Drachenberg"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).edit().putString("Email", "leser@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        // Idling lets the settings screen come up before btn_sync is looked up and clicked.
        idle();
        main.findViewById(R.id.btn_sync).performClick();
        // Robolectric records started services without running them; the test waits until one is
        // recorded.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        // Only Der Drachenberg is flagged, so its stored chapter was behind and the other title's
        // was current.
        assertTrue(MangaParser.hasUpdate("Der Drachenberg"));
        assertFalse(MangaParser.hasUpdate("Schwert der Sieben"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.manga_list);
        // The list is matched through texts rather than rowTitles, so a title counts if any text
        // view in the list shows it.
        idleUntil("follow list", () -> texts(list).contains("Schwert der Sieben"));
        selectMenuItem(main, R.id.action_filter);
        idleUntil("updated only", () -> !texts(list).contains("Schwert der Sieben") && texts(list).contains("Der Drachenberg"));
    }
}
