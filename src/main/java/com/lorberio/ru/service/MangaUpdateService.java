package com.lorberio.ru.service;

import com.lorberio.DetailUpdateService;
import com.lorberio.module.MangaItem;

/**
 * Checks the FAVORITES and FOLLOW links handed in the intent against the maker's detail server: a
 * copy stored under a link whose latest chapter changed is marked updated; a link with no copy yet
 * gets one. Stops when done.
 */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaRussian", true);
    }

    /** Titles are stored under their link, and the server is asked by the link alone. */
    @Override
    protected MangaItem request(String link, MangaItem stored) {
        return fetch(link, "");
    }
}
