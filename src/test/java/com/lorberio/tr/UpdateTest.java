/*
 * Checks the tr update flow end to end. Two titles are saved through MangaParser with a last known
 * chapter and followed, and a signed-in sync then starts MangaUpdateService. The service is built
 * and run by hand from the captured start intent. After it stops itself, only one title is flagged
 * as updated, and the Follow screen's filter leaves only that one.
 */
package com.lorberio.tr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.tr.activity.Main;
import com.lorberio.tr.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a title of mangaoku.example whose newest known chapter is the given one. */
    private static void storeTitle(String title, String id, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.url = "https://mangaoku.example/manga/" + id;
        // The item holds exactly one chapter, so that chapter is both the newest and the only one
        // known.
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.title = lastChapter;
        item.chapters.add(chapter);
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        // Saved at different last chapters. After the check, Ejderha Dağı is expected to report an
        // update and Yedi Kılıç not.
        storeTitle("Ejderha Dağı", "ejderha-dagi", "Bölüm 11");
        storeTitle("Yedi Kılıç", "yedi-kilic", "Bölüm 10");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Yedi Kılıç", "Ejderha Dağı"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).edit().putString("Email", "okur@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        idle();
        main.findViewById(R.id.btnSync).performClick();
        // Robolectric records a started service's intent but does not run it, so the test only
        // waits for the intent to be queued.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created and given the captured intent with flags 0 and start id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // The check is treated as finished once the service has stopped itself.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Ejderha Dağı"));
        assertFalse(MangaParser.hasUpdate("Yedi Kılıç"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        idleUntil("follow list", () -> texts(list).contains("Yedi Kılıç"));
        // After the filter is chosen, Yedi Kılıç must be gone while Ejderha Dağı stays.
        selectMenuItem(main, R.id.iconFilter);
        idleUntil("updated only", () -> !texts(list).contains("Yedi Kılıç") && texts(list).contains("Ejderha Dağı"));
    }
}
