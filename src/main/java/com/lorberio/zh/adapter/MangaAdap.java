package com.lorberio.zh.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

/** Rows of Home, Favorites and Follow; the last two list titles and show the stored copy. */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    /** The chapter line, with the serial/finished status where the list gave one. */
    @Override
    protected String details(MangaItem item) {
        String text = super.details(item);
        return item.status.isEmpty() ? text : text + " · " + item.status;
    }
}
