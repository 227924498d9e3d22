package com.lorberio.vi.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lorberio.AppCore;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaSourceHelper;

/**
 * The scheduled check: syncs the account when the remote config asks for it (AUTO_SYNC), checks every
 * stored FAVORITES and FOLLOW title for new chapters, then schedules the next run.
 */
public class MangaJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            if (AppCore.autoSync)
                MangaSourceHelper.getInstance().syncAccount(this);
            List<String> titles = new ArrayList<>(AppCore.getInstance().getStorage().getList("FAVORITES"));
            titles.addAll(AppCore.getInstance().getStorage().getList("FOLLOW"));
            for (String title : titles)
                MangaSourceHelper.getInstance().checkUpToDate(title);
            MangaSourceHelper.getInstance().scheduleSync(this);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
