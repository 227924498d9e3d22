package com.lorberio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * The update check of the variants that have no check of their own: for each FAVORITES and FOLLOW
 * title handed in the intent it asks the maker's detail server (AppCore.detailHostFormat); a stored
 * title whose newest chapter changed is saved with the new details and marked updated, a title with
 * no stored copy is stored as it is now. Stops when done.
 */
public abstract class DetailUpdateService extends Service
{
    private final String app;
    private volatile boolean stopped;

    /** The app name the detail server knows the variant by, e.g. "MangaIndo". */
    protected DetailUpdateService(String app)
    {
        this.app = app;
    }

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

    private void check(String title)
    {
        MangaItem stored = MangaParser.load(title);
        String url = String.format(AppCore.detailHostFormat, app, AppCore.urlEncode(stored == null ? "" : stored.url), AppCore.urlEncode(title));
        MangaItem fresh = MangaParser.parse(AppCore.fetchUrl(url, 20000));
        if (fresh == null || fresh.lastChapter.isEmpty() || (stored != null && fresh.lastChapter.equals(stored.lastChapter)))
            return;
        fresh.title = title;
        fresh.updated = stored != null;
        fresh.favorite = stored != null && stored.favorite;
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
