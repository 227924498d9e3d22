package com.lorberio.pt.service;

import com.lorberio.DetailUpdateService;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server and
 * stores the fresh details; a stored title whose last chapter changed is marked updated. Stops when
 * done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaBrasil");
    }

    @Override
    protected void check(String title) {
        replaceByLastChapter(title);
    }
}
