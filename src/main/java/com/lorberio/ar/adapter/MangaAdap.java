package com.lorberio.ar.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

/**
 * Rows of Home, Search, Favorites and Follow. Home rows name a chapter and its date, Search rows a
 * status and genres; Favorites and Follow list titles and show the stored copy.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected String details(MangaItem item) {
        if (!item.chapterName.isEmpty())
            return item.chapterName + "  " + item.lastUpdate;
        if (!item.genres.isEmpty())
            return item.status + "  " + item.genres;
        return super.details(item);
    }
}
