/*
 * Robolectric test of the Chinese app's update check, from the Settings sync button to Follow's
 * updated-only filter. Titles are saved with a last chapter and an e-mail is committed so sync can
 * run. The recorded MangaUpdateService intent is then run by hand, and the asserts read stored
 * chapters and update marks through MangaParser.
 */
package com.lorberio.zh;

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
import com.lorberio.zh.activity.Main;
import com.lorberio.zh.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a en.dm5.com title whose newest known chapter is the given one. */
    private static void storeTitle(String title, String slug, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.url = "http://en.dm5.com/manhua-" + slug + "/";
        // Here the last chapter is a field of the item, not a chapter entry as in the Vietnamese
        // test.
        item.lastChapter = lastChapter;
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckThatMarksTheTitleWithANewChapter() {
        storeTitle("仙门厨神", "xianmenchushen", "第5话");
        storeTitle("山海少年", "shanhaishaonian", "第15话");
        // 古董店奇谈 is followed but never stored, so the check meets it for the first time.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("山海少年", "仙门厨神", "古董店奇谈"));
        MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0).edit().putString("Email", "duzhe@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        main.findViewById(R.id.btn_sync).performClick();
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Running the service by hand from the recorded intent keeps the FOLLOW extra the app put
        // in it.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("仙门厨神"));
        // Along with the update mark, the stored last chapter moves from 第5话 to 第6话.
        assertEquals("第6话", MangaParser.load("仙门厨神").lastChapter);
        // The title stored at 第15话 must stay unmarked.
        assertFalse(MangaParser.hasUpdate("山海少年"));
        // a title checked for the first time is stored as it is now, not marked
        assertEquals("第7话", MangaParser.load("古董店奇谈").lastChapter);
        assertFalse(MangaParser.hasUpdate("古董店奇谈"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.recyclerViewContainer);
        idleUntil("follow list", () -> rowTitles(list).size() == 3);
        // The updated-only filter must then keep just the marked title.
        selectMenuItem(main, R.id.action_updated);
        idleUntil("updated only", () -> rowTitles(list).equals(Collections.singletonList("仙门厨神")));
    }
}
