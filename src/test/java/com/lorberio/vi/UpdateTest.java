/*
 * Robolectric tests for the Vietnamese app's background chapter-update check, reached two ways:
 * the Settings sync action starts MangaUpdateService, and Main schedules MangaJobService with
 * JobScheduler. Each test saves titles with a known last chapter, lists them in FOLLOW or
 * FAVORITES storage and commits an e-mail to the MangaVietInfo preferences. It then starts Main
 * through ViTest.startMain, which waits for viet.tvt to be applied. Robolectric only records the
 * started intent or pending job, so each test builds and runs the service by hand and waits for it
 * to stop before reading MangaParser.hasUpdate.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;
import com.lorberio.vi.activity.Main;
import com.lorberio.vi.service.MangaJobService;
import com.lorberio.vi.service.MangaUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends ViTest {
    /** Stores a blogtruyen.vn title whose newest known chapter is the given one. */
    static void storeTitle(String title, String id, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.url = "https://blogtruyen.vn/manga/" + id;
        // The single chapter added becomes the title's last known chapter, which is what the
        // update check's result below depends on.
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.title = lastChapter;
        item.chapters.add(chapter);
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckWhichMarksTheTitleWithANewChapter() {
        storeTitle("Thanh Kiếm Bóng Đêm", "thanh-kiem-bong-dem", "Chương 11");
        storeTitle("Kiếm Sĩ Cuối Cùng", "kiem-si-cuoi-cung", "Chương 30");
        // Both titles go into FOLLOW, giving the check two candidates: the asserts expect the one
        // stored at Chương 11 to gain an update and the one at Chương 30 not to.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Kiếm Sĩ Cuối Cùng", "Thanh Kiếm Bóng Đêm"));
        // commit() writes synchronously, so the e-mail is in place before Main starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putString("Email", "doc@mail.example").commit();
        Main main = startMain();
        main.findViewById(com.lorberio.R.id.nav_setting).performClick();
        idle();
        main.findViewById(2131427591).performClick();
        // peekNextStartedService leaves the intent queued, so getNextStartedService below still
        // returns it.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MangaUpdateService.class.getName(), intent.getComponent().getClassName());
        // Robolectric never runs a started service itself; building it from the recorded intent
        // makes onStartCommand see the same extras the app sent.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // isStoppedBySelf turns true only once the service calls stopSelf, so the service must
        // stop itself when its check ends.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("Thanh Kiếm Bóng Đêm"));
        assertFalse(MangaParser.hasUpdate("Kiếm Sĩ Cuối Cùng"));
    }

    @Test
    public void theJobThatMainSchedulesRunsTheSameCheckAndSchedulesItselfAgain() {
        storeTitle("Thanh Kiếm Bóng Đêm", "thanh-kiem-bong-dem", "Chương 11");
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("Thanh Kiếm Bóng Đêm"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putString("Email", "doc@mail.example").commit();
        startMain();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(MangaJobService.class.getName(), job.getService().getClassName());
        // 10800000 ms is three hours, the job's minimum delay.
        assertEquals(10800000L, job.getMinLatencyMillis());

        MangaJobService service = Robolectric.buildService(MangaJobService.class).create().get();
        // Returning true from onStartJob means the work goes on after the call and the service
        // must later call jobFinished. The parameters are built from nulls and empty bundles
        // because only the call matters here.
        assertTrue(service.onStartJob(new JobParameters(null, null, 0, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
        idleUntil("job finished", () -> shadowOf(service).getIsJobFinished());
        assertTrue(MangaParser.hasUpdate("Thanh Kiếm Bóng Đêm"));
        // After the run, a job with the same id must be pending again, so the check repeats.
        assertEquals(MangaJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
        // The run also uploads the lists: the backup stored for this e-mail must hold the
        // FAVORITES list.
        assertEquals(Collections.singletonList("Thanh Kiếm Bóng Đêm"), AppCore.loadBackup("MangaViet", "doc@mail.example").get("FAVORITES"));
    }
}
