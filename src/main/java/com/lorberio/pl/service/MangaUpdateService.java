package com.lorberio.pl.service;

import com.lorberio.DetailUpdateService;

import app.util.MangaScraper;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for new chapters; MangaScraper.syncManga
 * marks each updated title in the store. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaPolish");
    }

    @Override
    protected void check(String title) {
        MangaScraper.getInstance().syncManga(title);
    }
}
