package com.lorberio.ru.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW links handed in the intent against the maker's detail server: a
 * copy stored under a link whose latest chapter changed is marked updated; a link with no copy yet
 * gets one. Stops when done.
 */
public class MangaUpdateService extends Service
{
    private volatile boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        List<String> links = new ArrayList<>();
        if (intent != null)
        {
            if (intent.getStringArrayListExtra("FAVORITES") != null)
                links.addAll(intent.getStringArrayListExtra("FAVORITES"));
            if (intent.getStringArrayListExtra("FOLLOW") != null)
                links.addAll(intent.getStringArrayListExtra("FOLLOW"));
        }
        new Thread(() -> {
            for (String link : links)
                if (!stopped)
                    check(link);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private static void check(String link)
    {
        MangaItem stored = MangaParser.load(link);
        MangaItem latest = MangaParser.parse(AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaRussian",
                AppCore.urlEncode(link), ""), 20000));
        if (latest == null || latest.lastChapter.isEmpty())
            return;
        if (stored == null)
        {
            latest.title = link;
            MangaParser.save(latest);
        }
        else if (!latest.lastChapter.equals(stored.lastChapter))
        {
            MangaItem item = AppCore.getInstance().copyInfo(stored);
            item.lastChapter = latest.lastChapter;
            item.lastChapterLink = latest.lastChapterLink;
            item.lastUpdate = latest.lastUpdate;
            item.updated = true;
            MangaParser.save(item);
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
