package com.lorberio.en.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for a new chapter on the maker's detail
 * server and marks each stored title whose newest chapter changed as updated. Stops when done.
 */
public class MangaUpdateService extends Service
{
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        List<String> titles = new ArrayList<>();
        if (intent != null)
        {
            if (intent.getStringArrayListExtra("FAVORITES") != null)
                titles.addAll(intent.getStringArrayListExtra("FAVORITES"));
            if (intent.getStringArrayListExtra("FOLLOW") != null)
                titles.addAll(intent.getStringArrayListExtra("FOLLOW"));
        }
        new Thread(() -> {
            for (String title : titles)
                if (!stopped)
                    check(title);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /** The stored copy's newest chapter (chapters are kept newest first) against the server's. */
    private static void check(String title)
    {
        MangaItem stored = MangaParser.load(title);
        if (stored == null || stored.updated || stored.chapters.isEmpty())
            return;
        String json = AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaOnline", AppCore.urlEncode(stored.url), AppCore.urlEncode(title)), 20000);
        MangaItem latest = json.isEmpty() ? null : MangaParser.parse(json);
        if (latest == null || latest.chapters.isEmpty() || latest.chapters.get(0).title.equalsIgnoreCase(stored.chapters.get(0).title))
            return;
        stored.updated = true;
        MangaParser.save(stored);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
