/*
 * Drives the Spanish app's sync from Settings through the update service and checks which stored
 * titles end up flagged as updated. Two followed titles and one favorite are prepared, and an
 * email is stored before Main starts. The clicks request a service start, and the captured intent
 * is replayed into a Robolectric service controller. The test waits until the service stops itself
 * before it reads any update flag, so every assertion sees the finished check.
 */
package com.lorberio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.es.activity.Main;
import com.lorberio.es.service.MangaUpdateService;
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
     * Saves a title with a known last chapter through MangaParser, so the check has a stored
     * chapter to compare against.
     */
    private static void store(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheCheckThatMarksTitlesWhoseLastChapterChanged() {
        store("Luna Roja", "Capítulo 9");
        store("La Espada del Alba", "Capítulo 14");
        // Both stored titles are followed; only Luna Roja, stored at Capítulo 9, is expected to
        // come out flagged.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Luna Roja", "La Espada del Alba"));
        // The favorite is never stored beforehand, yet after the check it loads with Capítulo 12
        // and no update flag.
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("Noches de Tango"));
        // The email is committed to MangaSpanishInfo before Main starts, so Settings opens with it
        // already present.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).edit().putString("Email", "lector@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        // The click on this view is what the next wait expects to start the service.
        main.findViewById(2131427591).performClick();
        // Robolectric only records a started service, so this wait sees the start request, not a
        // running check.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from the captured intent and delivers one start command with flags 0
        // and start id 1, so it receives the same extras Settings sent.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // The service stopping itself marks the end of the check; flags read earlier could still
        // be unset.
        idleUntil("check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Luna Roja"));
        assertFalse(MangaParser.hasUpdate("La Espada del Alba"));
        assertFalse(MangaParser.hasUpdate("Noches de Tango"));
        // The favorite's chapter shows that the check wrote it, even though the favorite gets no
        // update flag.
        assertEquals("Capítulo 12", MangaParser.load("Noches de Tango").lastChapter);
    }
}
