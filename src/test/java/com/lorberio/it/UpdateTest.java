/*
 * Drives the update flow end to end. Two stored titles are followed and an account email is set,
 * then the settings sync button is tapped. The service start it requests is captured and run by
 * hand through a ServiceController. Once the service stops itself, the test checks the update
 * flags and that the follow screen's show-updates item narrows the list to the updated title. Each
 * step waits on the effect of the one before, so the order cannot change.
 */
package com.lorberio.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.it.activity.Main;
import com.lorberio.it.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.util.MangaParser;

public class UpdateTest extends ItTest {
    /**
     * Saves a MangaItem holding only a title and a last chapter through MangaParser, which gives
     * the update check a stored chapter to compare against.
     */
    private static void storeTitle(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        storeTitle("Ombre di Roma", "Capitolo 17");
        storeTitle("Il Mare Blu", "Capitolo 22");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Il Mare Blu", "Ombre di Roma"));
        // commit writes the email synchronously, so it is present before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaItalianoInfo", 0).edit().putString("Email", "lettore@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(R.id.btnSync).performClick();
        // Robolectric does not run started services on its own. The wait only peeks until a start
        // intent is queued, and the intent is taken off the queue on the next line.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from the captured intent and delivers one start command, with flags 0
        // and start id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // The check counts as done only when the service calls stopSelf, so the assertions below
        // must wait for it.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Ombre di Roma"));
        assertFalse(MangaParser.hasUpdate("Il Mare Blu"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.mangaListView);
        // Waiting first for the unfiltered list to show the non-updated title means its later
        // absence proves the filter, not a list that never loaded.
        idleUntil("follow list", () -> texts(list).contains("Il Mare Blu"));
        selectMenuItem(main, R.id.action_update);
        idleUntil("updated only", () -> !texts(list).contains("Il Mare Blu") && texts(list).contains("Ombre di Roma"));
    }
}
