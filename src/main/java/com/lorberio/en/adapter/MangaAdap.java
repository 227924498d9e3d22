package com.lorberio.en.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import app.util.MangaParser;

/** Rows of Recent, Search, Favorites and Follow; lists of stored titles show the stored copy. */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected MangaItem shown(MangaItem item) {
        MangaItem stored = item.url.isEmpty() ? MangaParser.load(item.title) : null;
        return stored != null ? stored : item;
    }
}
