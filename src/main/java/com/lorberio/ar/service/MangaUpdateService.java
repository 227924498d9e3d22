package com.lorberio.ar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server: a
 * stored title whose newest chapter changed is saved as updated, one not stored yet is saved as it
 * is now. Stops when done.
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
        String json = AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaArab", AppCore.urlEncode(link), AppCore.urlEncode(title)), 20000);
        MangaItem current = json.isEmpty() ? null : MangaParser.parse(json);
        if (current == null || current.lastChapter.isEmpty())
            return;
        if (stored == null)
        {
            current.title = title;
            MangaParser.save(current);
        }
        else if (!current.lastChapter.equals(stored.lastChapter))
        {
            MangaItem updated = AppCore.getInstance().copyInfo(stored);
            updated.lastChapter = current.lastChapter;
            updated.lastChapterLink = current.lastChapterLink;
            updated.lastUpdate = current.lastUpdate;
            updated.updated = true;
            MangaParser.save(updated);
        }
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
