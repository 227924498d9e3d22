package com.lorberio.fr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for a new chapter through the maker's
 * detail server: a title whose latest chapter differs from the stored one is stored as updated, a
 * title not stored yet is stored as it is now. Stops when done.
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
        String json = AppCore.fetchUrl(String.format(AppCore.detailHostFormat, "MangaFrench", AppCore.urlEncode(link), AppCore.urlEncode(title)), 20000);
        MangaItem latest = json.isEmpty() ? null : MangaParser.parse(json);
        if (latest == null || latest.title.isEmpty())
            return;
        latest.title = title;
        latest.updated = stored != null && (stored.updated || !stored.lastChapter.equals(latest.lastChapter));
        MangaParser.save(latest);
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
