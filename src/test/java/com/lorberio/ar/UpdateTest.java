/*
 * Checks that a sync from settings starts MangaUpdateService, and that its chapter check flags
 * only titles whose newest chapter moved on. Titles are saved through MangaParser with a
 * lastChapter and followed through the FOLLOW list. Robolectric records the started service's
 * intent, and the test then builds and runs the service itself, waiting until the service stops
 * itself. Finally the follow screen's show-update item narrows the list to the flagged title.
 */
package com.lorberio.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.ar.activity.Main;
import com.lorberio.ar.service.MangaUpdateService;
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
     * Saves a MangaItem holding only a title and its lastChapter, the value the update check
     * compares against.
     */
    private static void store(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheCheckThatMarksTheTitleWithANewChapter() {
        store("سيف الصحراء", "الفصل 23");
        store("ظل القمر", "الفصل 9");
        // The third followed title has no saved MangaItem, so it is checked for the first time.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("سيف الصحراء", "ظل القمر", "حارس الواحة"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaArabInfo", 0).edit().putString("Email", "qari@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(2131427591).performClick();
        // Robolectric records started services without running them; the test waits until an
        // intent is recorded and then builds the service from it.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        // Chapter 23 was stored and 24 was found, so the title is flagged and its lastChapter is
        // updated; the title stored at chapter 9 stays unflagged.
        assertTrue(MangaParser.hasUpdate("سيف الصحراء"));
        assertEquals("الفصل 24", MangaParser.load("سيف الصحراء").lastChapter);
        assertFalse(MangaParser.hasUpdate("ظل القمر"));
        // A title checked for the first time is kept as it is now, to compare with next time.
        assertEquals("الفصل 11", MangaParser.load("حارس الواحة").lastChapter);
        assertFalse(MangaParser.hasUpdate("حارس الواحة"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.list_mangas);
        idleUntil("follow list", () -> rowTitles(list).size() == 3);
        // The show-update item limits the follow list to titles flagged with an update, leaving
        // one of the three rows.
        selectMenuItem(main, R.id.action_show_update);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("سيف الصحراء")));
    }
}
