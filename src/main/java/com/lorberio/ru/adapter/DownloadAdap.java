package com.lorberio.ru.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;

/** Rows of the Download list (links): the stored copy of each title with its downloaded chapters. */
public class DownloadAdap extends MangaListAdapter {
    public DownloadAdap(Activity activity, ArrayList<MangaItem> items, int selected) {
        super(activity, items);
    }

    @Override
    protected MangaItem shown(MangaItem item) {
        return MangaAdap.stored(item);
    }

    @Override
    protected String details(MangaItem item) {
        int downloaded = 0;
        for (MangaItem.MangaChapter chapter : item.chapters)
            if (chapter.downloadedPages > 0)
                downloaded++;
        return downloaded + " / " + item.chapters.size() + " chapters";
    }
}
