package com.lorberio.es.service;

import com.lorberio.DetailUpdateService;
import com.lorberio.module.MangaItem;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server and
 * stores the fresh details; a stored title whose last chapter changed is marked updated. Stops when
 * done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaSpanish");
    }

    @Override
    protected void check(String title) {
        MangaItem stored = MangaParser.load(title);
        MangaItem fresh = request(title, stored);
        if (fresh == null)
            return;
        fresh.title = title;
        if (stored != null) {
            fresh.favorite = stored.favorite;
            fresh.updated = stored.updated || !stored.lastChapter.isEmpty() && !stored.lastChapter.equals(fresh.lastChapter);
        }
        MangaParser.save(fresh);
    }
}
