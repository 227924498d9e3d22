package com.lorberio.it.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server:
 * a stored title whose latest chapter changed is marked updated; a title not stored yet is stored.
 * Stops when done.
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
        MangaItem latest = MangaParser.parse(AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaItaliano",
                AppCore.urlEncode(link), AppCore.urlEncode(title)), 20000));
        if (latest == null || latest.lastChapter.isEmpty())
            return;
        if (stored == null)
        {
            latest.title = title;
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
