package com.lorberio.de.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import app.util.MangaParser;

/** Rows of Home, Search, Favorites and Follow; the last two list titles and show the stored copy. */
public class MangaAdap extends MangaListAdapter {
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /** Home's "latest chapter" mode; the row shows the item's details either way. */
    public boolean showChapter = false;

    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected MangaItem shown(MangaItem item) {
        MangaItem stored = favoriteMode || followMode ? MangaParser.load(item.title) : null;
        return stored != null ? stored : item;
    }
}
