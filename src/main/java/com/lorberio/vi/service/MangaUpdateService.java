package com.lorberio.vi.service;

import com.lorberio.DetailUpdateService;

import app.util.MangaSourceHelper;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent for new chapters;
 * MangaSourceHelper.checkUpToDate marks each updated title in the store. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaViet");
    }

    @Override
    protected void check(String title) {
        MangaSourceHelper.getInstance().checkUpToDate(title);
    }
}
