package com.lorberio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorberio.module.MangaItem;

import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;

/**
 * The update check through the maker's detail server (AppCore.detailHostFormat): checks each FAVORITES
 * and FOLLOW key handed in the intent (a title, or what the variant stores its titles under) and stops
 * when done. By default a stored title whose newest chapter changed is saved with the new details and
 * marked updated, a title with no stored copy is stored as it is now; a variant whose check differs
 * overrides {@link #check(String)}, and one that asks the server by other parameters {@link #request}.
 */
public abstract class DetailUpdateService extends Service {
    private final String app;
    private final boolean keepStored;
    private volatile boolean stopped;

    /** The app name the detail server knows the variant by, e.g. "MangaIndo". */
    protected DetailUpdateService(String app) {
        this(app, false);
    }

    /**
     * With keepStored a stored title whose newest chapter changed keeps its stored details and takes only
     * the new chapter (lastChapter, lastChapterLink, lastUpdate); a title with no stored copy is stored with
     * the details as the server sends them.
     */
    protected DetailUpdateService(String app, boolean keepStored) {
        this.app = app;
        this.keepStored = keepStored;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> keys = new ArrayList<>();
        if (intent != null) {
            if (intent.getStringArrayListExtra("FAVORITES") != null)
                keys.addAll(intent.getStringArrayListExtra("FAVORITES"));
            if (intent.getStringArrayListExtra("FOLLOW") != null)
                keys.addAll(intent.getStringArrayListExtra("FOLLOW"));
        }
        new Thread(() -> {
            for (String key : keys)
                if (!stopped)
                    check(key);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    /** Checks one title (stored under key) and stores what changed. */
    protected void check(String key) {
        MangaItem stored = MangaParser.load(key);
        MangaItem fresh = request(key, stored);
        if (fresh == null || fresh.lastChapter.isEmpty() || (stored != null && fresh.lastChapter.equals(stored.lastChapter)))
            return;
        if (stored != null && keepStored) {
            MangaItem item = AppCore.getInstance().copyInfo(stored);
            item.lastChapter = fresh.lastChapter;
            item.lastChapterLink = fresh.lastChapterLink;
            item.lastUpdate = fresh.lastUpdate;
            item.updated = true;
            MangaParser.save(item);
            return;
        }
        fresh.title = key;
        if (!keepStored) {
            fresh.updated = stored != null;
            fresh.favorite = stored != null && stored.favorite;
        }
        MangaParser.save(fresh);
    }

    /**
     * A check that stores the server's details once they name a newest chapter (the first listed, else
     * lastChapter), keeping the stored favourite mark; a stored title is marked updated when that differs.
     */
    protected final void replaceByNewest(String key) {
        MangaItem stored = MangaParser.load(key);
        MangaItem fresh = request(key, stored);
        if (fresh == null || newest(fresh).isEmpty())
            return;
        replace(key, stored, fresh, stored != null && !newest(fresh).equals(newest(stored)));
    }

    /** A check that always stores the server's details; a stored title is marked updated when its known last chapter differs. */
    protected final void replaceByLastChapter(String key) {
        MangaItem stored = MangaParser.load(key);
        MangaItem fresh = request(key, stored);
        if (fresh == null)
            return;
        replace(key, stored, fresh, stored != null && !stored.lastChapter.isEmpty() && !stored.lastChapter.equals(fresh.lastChapter));
    }

    private static String newest(MangaItem item) {
        return item.chapters.isEmpty() ? item.lastChapter : item.chapters.get(0).title;
    }

    /** Stores fresh under key with the stored favourite mark; an updated mark stays, and changed sets it. */
    private static void replace(String key, MangaItem stored, MangaItem fresh, boolean changed) {
        fresh.title = key;
        if (stored != null) {
            fresh.favorite = stored.favorite;
            fresh.updated = stored.updated || changed;
        }
        MangaParser.save(fresh);
    }

    /** The server's details of the title stored under key (stored is its copy, or null), or null. */
    protected MangaItem request(String key, MangaItem stored) {
        return fetch(stored == null ? "" : stored.url, key);
    }

    /** The detail server's answer for a title's link and name, or null when there is none. */
    protected final MangaItem fetch(String link, String title) {
        String json = AppCore.fetchUrl(String.format(AppCore.detailHostFormat, app, AppCore.urlEncode(link), AppCore.urlEncode(title)), 20000);
        return json.isEmpty() ? null : MangaParser.parse(json);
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
