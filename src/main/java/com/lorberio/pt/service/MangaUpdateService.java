package com.lorberio.pt.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server and
 * stores the fresh details; a stored title whose last chapter changed is marked updated. Stops when
 * done.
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

    private static void check(String title)
    {
        MangaItem stored = MangaParser.load(title);
        String link = stored == null ? "" : stored.url;
        MangaItem fresh = MangaParser.parse(AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaBrasil", AppCore.urlEncode(link), AppCore.urlEncode(title)), 20000));
        if (fresh == null)
            return;
        fresh.title = title;
        if (stored != null)
        {
            fresh.favorite = stored.favorite;
            fresh.updated = stored.updated || !stored.lastChapter.isEmpty() && !stored.lastChapter.equals(fresh.lastChapter);
        }
        MangaParser.save(fresh);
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
