package com.lorberio.vi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaSourceHelper;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for new chapters;
 * MangaSourceHelper.checkUpToDate marks each updated title in the store. Stops when done.
 */
public class MangaUpdateService extends Service {
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> titles = new ArrayList<>();
        if (intent != null) {
            if (intent.getStringArrayListExtra("FAVORITES") != null)
                titles.addAll(intent.getStringArrayListExtra("FAVORITES"));
            if (intent.getStringArrayListExtra("FOLLOW") != null)
                titles.addAll(intent.getStringArrayListExtra("FOLLOW"));
        }
        new Thread(() -> {
            for (String title : titles)
                if (!stopped)
                    MangaSourceHelper.getInstance().checkUpToDate(title);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
