package com.lorberio.id.service;

import com.lorberio.DetailUpdateService;

/** The Indonesian variant's update check, through the maker's detail server. */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaIndo");
    }
}
