/*
 * Runs the Thai variant's update check from start to finish. Titles are saved by title with a last
 * chapter and followed. The sync view on Settings starts MangaUpdateService, which the test runs
 * by hand from the recorded intent. The test then checks the stored chapters and update marks, and
 * that action_showupdate on Follow leaves only the updated title.
 */
package com.lorberio.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.th.activity.Main;
import com.lorberio.th.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /**
     * Only the title and the last chapter are set, so the check has the stored chapter to compare
     * against, keyed by title.
     */
    private static void store(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheCheckThatMarksTheTitleWithANewChapter() {
        // The first title is stored one chapter behind and the second is current; the third is
        // followed below but never saved.
        store("ดาบแห่งสยาม", "ตอนที่ 19");
        store("นักล่าแห่งเงา", "ตอนที่ 50");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("ดาบแห่งสยาม", "นักล่าแห่งเงา", "ราชาแห่งยุทธภพ"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaThaiInfo", 0).edit().putString("Email", "nakan@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        // The sync view is clicked by the same numeric id that the Settings sync test uses.
        main.findViewById(2131427591).performClick();
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and started with flags 0 and start id 1; it is done once it has stopped itself.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("ดาบแห่งสยาม"));
        // The newer chapter 20 replaces the stored 19 and marks the title, while the title stored
        // at 50 keeps no mark.
        assertEquals("ตอนที่ 20", MangaParser.load("ดาบแห่งสยาม").lastChapter);
        assertFalse(MangaParser.hasUpdate("นักล่าแห่งเงา"));
        // A title checked for the first time is kept as it is now, to compare with next time.
        assertEquals("ตอนที่ 80", MangaParser.load("ราชาแห่งยุทธภพ").lastChapter);
        assertFalse(MangaParser.hasUpdate("ราชาแห่งยุทธภพ"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.list_manga);
        // All three followed titles show before the filter; afterwards only the marked one is
        // left.
        idleUntil("follow list", () -> rowTitles(list).size() == 3);
        selectMenuItem(main, R.id.action_showupdate);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("ดาบแห่งสยาม")));
    }
}
