package com.lorberio.zh.service;

import com.lorberio.DetailUpdateService;

/** The Chinese variant's update check, through the maker's detail server. */
public class MangaUpdateService extends DetailUpdateService {
    public MangaUpdateService() {
        super("MangaChinese");
    }
}
