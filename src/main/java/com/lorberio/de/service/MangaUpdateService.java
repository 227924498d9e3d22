package com.lorberio.de.service;

import com.lorberio.DetailUpdateService;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server and
 * marks each stored title whose newest chapter changed as updated. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaDeutsch");
    }

    /** A title stored before gets the fresh details, marked updated when its newest chapter differs. */
    @Override
    protected void check(String title) {
        replaceByNewest(title);
    }
}
