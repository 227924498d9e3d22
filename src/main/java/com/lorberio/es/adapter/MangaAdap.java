package com.lorberio.es.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import app.util.MangaParser;

/**
 * Rows of Home, Search, Favorites and Follow. Favorites and Follow rows carry only the stored key
 * (in url) and show the stored copy, or the key itself when nothing is stored; search rows show the
 * score, or the genres where no chapter is known.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected MangaItem shown(MangaItem item) {
        if (!favoriteMode && !followMode)
            return item;
        MangaItem stored = MangaParser.load(item.url);
        if (stored == null) {
            stored = new MangaItem();
            stored.title = item.url;
        }
        return stored;
    }

    @Override
    protected String details(MangaItem item) {
        if (!item.rating.isEmpty())
            return "★ " + item.rating;
        return item.lastChapter.isEmpty() && !item.genres.isEmpty() ? item.genres.trim() : super.details(item);
    }
}
