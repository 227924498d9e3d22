/*
 * Tests the pt update check started from the Settings sync button. Saved records, FOLLOW and
 * FAVORITES lists and an Email are set up first, the queued MangaUpdateService is run by hand, and
 * the records are read back. A followed title whose last chapter changed is marked updated, while
 * one whose chapter is unchanged is not. A favorite with no earlier record gets its last chapter
 * filled in without being marked.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;
import com.lorberio.pt.service.MangaUpdateService;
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
     * Only title and lastChapter are set, and lastChapter is the value the check compares against.
     */
    private static void store(String title, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheCheckThatMarksTitlesWhoseLastChapterChanged() {
        store("Capoeira Celeste", "Capítulo 11");
        store("O Guardião da Floresta", "Capítulo 16");
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Capoeira Celeste", "O Guardião da Floresta"));
        // A Última Estação has no saved record, so the check meets it for the first time.
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("A Última Estação"));
        // commit() writes before Main is created, so Settings opens with this Email in place.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).edit().putString("Email", "leitor@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(R.id.btn_sync).performClick();
        // peek leaves the Intent queued for getNextStartedService to take on the next line.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records the start, so the service is built from that Intent and started
        // here with start id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Capoeira Celeste"));
        assertFalse(MangaParser.hasUpdate("O Guardião da Floresta"));
        // A title the check sees for the first time has its last chapter stored, as the next line
        // checks, but it is not flagged as updated.
        assertFalse(MangaParser.hasUpdate("A Última Estação"));
        assertEquals("Capítulo 14", MangaParser.load("A Última Estação").lastChapter);
    }
}
