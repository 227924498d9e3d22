/*
 * Runs the French sync from Settings into MangaUpdateService, then checks Follow's updates-only
 * view. Two followed titles are stored with their last chapters and an email is committed. The
 * sync button's start request is replayed into a Robolectric service controller. Once the service
 * stops itself, the update flags and the filtered Follow list are read.
 */
package com.lorberio.fr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;
import com.lorberio.fr.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import app.util.MangaParser;

public class UpdateTest extends FrTest {
    /**
     * Saves a title with its last chapter so the check compares against it.
     */
    private static void store(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheCheckThatMarksFollowedTitlesWithANewChapter() {
        // Rose et Acier, stored at Chapitre 21, comes out flagged; Cuisine de Minuit keeps no
        // flag.
        store("Rose et Acier", "Chapitre 21");
        store("Cuisine de Minuit", "Chapitre 30");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Cuisine de Minuit", "Rose et Acier"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaFrenchInfo", 0).edit().putString("Email", "lecteur@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        // Lets Settings appear before its sync button is clicked.
        idle();
        main.findViewById(R.id.btnSync).performClick();
        // Robolectric only records the start; the service is run below from the captured intent.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // One start command with flags 0 and start id 1 delivers the captured intent.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // The service stopping itself marks the check as done.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Rose et Acier"));
        assertFalse(MangaParser.hasUpdate("Cuisine de Minuit"));

        main.findViewById(R.id.nav_follow).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.fragment_main_list_manga);
        // Both followed titles show before filtering.
        idleUntil("follow list", () -> rowTitles(list).size() == 2);
        selectMenuItem(main, R.id.action_showhide);
        // Updates-only mode keeps just the title the check flagged.
        idleUntil("updated only", () -> rowTitles(list).equals(java.util.Collections.singletonList("Rose et Acier")));
    }
}
