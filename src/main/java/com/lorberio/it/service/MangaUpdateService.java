package com.lorberio.it.service;

import com.lorberio.DetailUpdateService;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server:
 * a stored title whose latest chapter changed is marked updated; a title not stored yet is stored.
 * Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaItaliano", true);
    }
}
