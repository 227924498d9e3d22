/*
 * Robolectric tests of the chapter-update check on the pl screens, run once from Settings through
 * MangaUpdateService and once through MangaJobService. Each test first saves MangaItem records and
 * FOLLOW or FAVORITES lists, then runs the service, then reads the results back with
 * MangaParser.hasUpdate. The first test also checks that the Follow section's updates-only menu
 * item hides titles that have no update. The second test checks the delay of the job that Main
 * schedules, and that running the job leaves a job queued again.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.activity.Main;
import com.lorberio.pl.service.MangaJobService;
import com.lorberio.pl.service.MangaUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import app.util.MangaParser;

public class UpdateTest extends AppTest {
    /** Stores a MangaDex title whose newest known chapter is the given one. */
    private static void storeTitle(String title, String id, String lastChapter) {
        MangaItem item = new MangaItem();
        item.title = title;
        // The single chapter added below is the record's newest known chapter; the first test
        // relies on the check marking the title stored with 9 and not the one stored with 12.
        item.url = "https://mangadex.org/title/" + id;
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.title = lastChapter;
        item.chapters.add(chapter);
        MangaParser.save(item);
    }

    @Test
    public void syncStartsTheUpdateCheckAndShowUpdatesOnlyListsTheUpdatedTitle() {
        storeTitle("The One Sword", "b2e4d3c5-2f3c-4d4e-9f50-1b2c3d4e5f02", "9");
        storeTitle("Smocza Góra", "a1f3c2d4-1e2b-4c3d-8e4f-0a1b2c3d4e01", "12");
        // Both titles are followed, so both are candidates for the check and both rows show in
        // Follow before filtering.
        AppCore.getInstance().getStorage().putList("FOLLOW", Arrays.asList("Smocza Góra", "The One Sword"));
        // commit() writes synchronously, so the Email entry is on disk before Main is created
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit().putString("Email", "reader@mail.example").commit();
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        // The view is clicked by a raw numeric id; the next wait only passes if this click queues
        // a service.
        main.findViewById(2131427591).performClick();
        // Robolectric records a started service without running it; peek leaves the Intent queued
        // for getNextStartedService on the next line.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The recorded Intent is replayed into a real MangaUpdateService, with flags 0 and start
        // id 1.
        ServiceController<MangaUpdateService> service = Robolectric.buildService(MangaUpdateService.class, intent).create().startCommand(0, 1);
        // The check counts as done once the service stops itself, so the asserts below read the
        // records it saved.
        idleUntil("update check done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(MangaParser.hasUpdate("The One Sword"));
        assertFalse(MangaParser.hasUpdate("Smocza Góra"));

        main.findViewById(R.id.nav_follow).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Before filtering, both followed titles are on screen.
        idleUntil("follow list", () -> texts(list).contains("Smocza Góra"));
        selectMenuItem(main, R.id.action_showupdate_follow);
        // Both halves are needed: the updated title must stay while the other goes, so an empty
        // list would not pass.
        idleUntil("updated only", () -> !texts(list).contains("Smocza Góra") && texts(list).contains("The One Sword"));
    }

    @Test
    public void mainSchedulesTheJobInThreeHoursWhichRunsTheSameCheckAndSchedulesTheNextRun() {
        storeTitle("The One Sword", "b2e4d3c5-2f3c-4d4e-9f50-1b2c3d4e5f02", "9");
        AppCore.getInstance().getStorage().putList("FAVORITES", Collections.singletonList("The One Sword"));
        start(Main.class);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // 3 * 3600_000L is three hours in milliseconds, 10,800,000; starting Main alone must queue
        // job 0 with that minimum latency.
        assertEquals(3 * 3600_000L, scheduler.getPendingJob(0).getMinLatencyMillis());
        // Cancelling clears job 0, so the last assertion can only pass if the job run below
        // schedules a new one.
        scheduler.cancelAll();
        MangaJobService job = Robolectric.buildService(MangaJobService.class).create().get();

        // onStartJob returning true means the work goes on in the background until the job reports
        // it finished, which the next line waits for.
        assertTrue(job.onStartJob(new JobParameters(null, null, 0, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null)));
        idleUntil("job finished", () -> shadowOf(job).getIsJobFinished());

        assertTrue(MangaParser.hasUpdate("The One Sword"));
        // The pending job 0 must name MangaJobService again, which shows the run scheduled its
        // next one.
        assertEquals(MangaJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
    }
}
