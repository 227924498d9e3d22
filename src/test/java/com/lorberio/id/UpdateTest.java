/*
 * Runs the update check end to end. Stored titles with a known last chapter are put in place,
 * along with a Follow list and a stored email. The Settings refresh button starts
 * MangaUpdateService, and the test runs that service itself from the captured intent. Once the
 * service stops itself, it checks the records and update flags in MangaParser. Finally the Follow
 * screen's updates-only filter should show only the title that gained a chapter.
 */
package com.lorberio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.id.activity.Main;
import com.lorberio.id.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a komik-id.example title whose newest known chapter is the given one. */
    private static void storeTitle(String title, String slug, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.url = "https://komik-id.example/komik/" + slug + "/";
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckThatMarksTheTitleWithANewChapter() {
        storeTitle("Robot Sawah", "robot-sawah", "Chapter 3");
        storeTitle("Penjaga Candi", "penjaga-candi", "Chapter 5");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Penjaga Candi", "Robot Sawah", "Bintang Lapangan"));
        // The stored email makes Settings offer btn_refresh, which the test clicks.
        MyApplication.getContext().getSharedPreferences("MangaIndoInfo", 0).edit().putString("Email", "pembaca@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(R.id.btn_refresh).performClick();
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and calls onCreate and onStartCommand itself.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        // Robot Sawah was stored at chapter 3 and is expected at chapter 4, so it is flagged;
        // Penjaga Candi, stored at chapter 5, stays unflagged.
        assertTrue(MangaParser.hasUpdate("Robot Sawah"));
        assertEquals("Chapter 4", MangaParser.load("Robot Sawah").lastChapter);
        assertFalse(MangaParser.hasUpdate("Penjaga Candi"));
        // a title checked for the first time is stored as it is now, not marked
        assertEquals("Chapter 7", MangaParser.load("Bintang Lapangan").lastChapter);
        assertFalse(MangaParser.hasUpdate("Bintang Lapangan"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.rvList);
        idleUntil("follow list", () -> rowTitles(list).size() == 3);
        // The filter reads the flags the service set, so it keeps one of the three followed
        // titles.
        selectMenuItem(main, R.id.action_update_only);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("Robot Sawah")));
    }
}
