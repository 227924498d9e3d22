/*
 * Checks the English update check. storeTitle saves copies of english-reader.example titles whose
 * newest known chapter is given, then syncAndCheck signs in through the stored email, taps Sync in
 * Settings, takes the service start it queues and runs MangaUpdateService under Robolectric until
 * the service stops itself. MangaParser.hasUpdate then tells which followed titles were marked
 * updated. Titles and the "FOLLOW" list must be stored before syncAndCheck, because the check runs
 * inside it.
 */
package com.lorberio.en;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.en.activity.Main;
import com.lorberio.en.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a title of english-reader.example whose newest known chapter is the given one. */
    private static void storeTitle(String title, String id, String newestChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        // The url is built from the id in the site's /manga/<id>/ form, with a trailing slash.
        item.url = "https://english-reader.example/manga/" + id + "/";
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.title = newestChapter;
        // The copy gets a single chapter, so that chapter is its newest known one.
        item.chapters.add(chapter);
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        storeTitle("Iron Harbor", "iron-harbor", "Chapter 12");
        storeTitle("Rainbow Alley", "rainbow-alley", "Chapter 11");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Rainbow Alley", "Iron Harbor"));
        Main main = syncAndCheck();
        // Both titles are followed, but only the one stored with "Chapter 12" comes out updated;
        // the one stored with "Chapter 11" does not.
        assertTrue(MangaParser.hasUpdate("Iron Harbor"));
        assertFalse(MangaParser.hasUpdate("Rainbow Alley"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("follow list", () -> rowTitles(list).size() == 2);
        // The follow list then narrows to the single title the check marked.
        selectMenuItem(main, R.id.action_showupdate_follow);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Iron Harbor")));
    }

    @Test
    public void aFollowedTitleWithNoStoredCopyIsStoredAsTheBaseline() {
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Iron Harbor"));
        syncAndCheck();
        // With no stored copy beforehand, the check saves one with chapters, and that first save
        // is not counted as an update.
        assertFalse(MangaParser.load("Iron Harbor").chapters.isEmpty());
        assertFalse(MangaParser.hasUpdate("Iron Harbor"));
    }

    /** Signed in, taps Sync in Settings and runs the update check it starts to its end. */
    private static Main syncAndCheck() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        idle();
        main.findViewById(R.id.btn_sync).performClick();
        // peekNextStartedService looks without taking, so the intent is still there for
        // getNextStartedService below.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the same intent the app started. startCommand passes flags 0
        // and start id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // isStoppedBySelf turns true only once the service calls stopSelf, which marks the end of
        // the check.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        return main;
    }
}
