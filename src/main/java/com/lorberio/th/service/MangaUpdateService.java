package com.lorberio.th.service;

import com.lorberio.DetailUpdateService;

/**
 * Checks the FAVORITES and FOLLOW titles handed in the intent against the maker's detail server: a
 * stored title whose newest chapter changed is saved as updated, one not stored yet is saved as it
 * is now. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaThai", true);
    }
}
