/*
 * Runs the Russian variant's update check from start to finish. Two titles are saved with a last
 * chapter and followed, and the sync button on Settings starts MangaUpdateService. The test then
 * runs that service by hand from the recorded intent. Finally it checks which title is marked
 * updated, and that Follow's menuShowUpdateOnly item narrows the list to that title.
 */
package com.lorberio.ru;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ru.activity.Main;
import com.lorberio.ru.service.MangaUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.util.MangaParser;

public class UpdateTest extends RuTest {
    private static final String A = SITE + "tikhiy-son", B = SITE + "sad-kamney";

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        // Both copies are stored with updated false, so any update mark found later can only come
        // from the service.
        store(A, "Глава 39", false);
        store(B, "Глава 9", false);
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList(B, A));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaRussianInfo", 0).edit().putString("Email", "chitatel@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(R.id.btnSync).performClick();
        // peekNextStartedService only looks at the recorded intent; getNextStartedService below
        // takes it, so the service can be built from the same intent.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services by itself, so the service is created and given
        // a start command with flags 0 and start id 1; the check counts as done once the service
        // has stopped itself.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate(A));
        assertFalse(MangaParser.hasUpdate(B));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        // B's link shows among the row texts before the filter is applied; after it, only A's link
        // may remain.
        idleUntil("follow list", () -> texts(list).contains(B));
        selectMenuItem(main, R.id.menuShowUpdateOnly);
        idleUntil("updated only", () -> !texts(list).contains(B) && texts(list).contains(A));
    }
}
