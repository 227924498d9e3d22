package com.lorberio.en.service;

import com.lorberio.DetailUpdateService;
import com.lorberio.module.MangaItem;

import app.util.MangaParser;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for a new chapter on the maker's detail
 * server and marks each stored title whose newest chapter changed as updated; a title with no stored
 * chapters is stored as the server has it, the baseline of the next check. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaOnline");
    }

    /** The stored copy's newest chapter (chapters are kept newest first) against the server's. */
    @Override
    protected void check(String title) {
        MangaItem stored = MangaParser.load(title);
        if (stored == null || stored.chapters.isEmpty()) {
            MangaItem baseline = request(title, stored);
            if (baseline != null && !baseline.chapters.isEmpty()) {
                baseline.title = title;
                baseline.favorite = stored != null && stored.favorite;
                MangaParser.save(baseline);
            }
            return;
        }
        if (stored.updated)
            return;
        MangaItem latest = request(title, stored);
        if (latest == null || latest.chapters.isEmpty() || latest.chapters.get(0).title.equalsIgnoreCase(stored.chapters.get(0).title))
            return;
        stored.updated = true;
        MangaParser.save(stored);
    }
}
