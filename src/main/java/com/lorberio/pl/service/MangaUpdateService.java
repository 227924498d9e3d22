package com.lorberio.pl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaScraper;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for new chapters; MangaScraper.syncManga
 * marks each updated title in the store. Stops when done.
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
                    MangaScraper.getInstance().syncManga(title);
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
