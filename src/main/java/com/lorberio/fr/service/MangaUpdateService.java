package com.lorberio.fr.service;

import com.lorberio.DetailUpdateService;
import com.lorberio.module.MangaItem;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for a new chapter through the maker's
 * detail server: a title whose latest chapter differs from the stored one is stored as updated, a
 * title not stored yet is stored as it is now. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaFrench");
    }

    @Override
    protected void check(String title) {
        MangaItem stored = MangaParser.load(title);
        MangaItem latest = request(title, stored);
        if (latest == null || latest.title.isEmpty())
            return;
        latest.title = title;
        latest.updated = stored != null && (stored.updated || !stored.lastChapter.equals(latest.lastChapter));
        MangaParser.save(latest);
    }
}
