/*
 * Runs the scheduled update check on a background thread. It syncs each FAVORITES and FOLLOW
 * title, schedules the next run, then reports the job finished.
 */
package com.lorberio.pl.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorberio.AppCore;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaScraper;

/** The scheduled update check: syncs every stored FAVORITES and FOLLOW title, then schedules the next run. */
public class MangaJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            // addAll keeps duplicates, so a title in both lists is synced twice.
            List<String> titles = new ArrayList<>(AppCore.getInstance().getStorage().getList("FAVORITES"));
            titles.addAll(AppCore.getInstance().getStorage().getList("FOLLOW"));
            for (String title : titles)
                MangaScraper.getInstance().syncManga(title);
            MangaScraper.getInstance().scheduleUpdateJob(this);
            jobFinished(params, false);
        }).start();
        // true keeps the job open until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
