package com.lorberio.de.service;

import com.lorberio.DetailUpdateService;
import com.lorberio.module.MangaItem;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server and
 * marks each stored title whose newest chapter changed as updated. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaDeutsch");
    }

    private static String newest(MangaItem item) {
        return item.chapters.isEmpty() ? item.lastChapter : item.chapters.get(0).title;
    }

    /** A title stored before gets the fresh details, marked updated when its newest chapter differs. */
    @Override
    protected void check(String title) {
        MangaItem stored = MangaParser.load(title);
        MangaItem fresh = request(title, stored);
        if (fresh == null || newest(fresh).isEmpty())
            return;
        fresh.title = title;
        if (stored != null) {
            fresh.favorite = stored.favorite;
            fresh.updated = stored.updated || !newest(fresh).equals(newest(stored));
        }
        MangaParser.save(fresh);
    }
}
