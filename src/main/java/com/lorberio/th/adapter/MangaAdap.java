package com.lorberio.th.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

/**
 * Rows of Home, Search, Favorites and Follow. Site rows name the newest chapter and the views;
 * Favorites and Follow list titles and show the stored copy.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected String details(MangaItem item) {
        return item.subtitle.isEmpty() ? super.details(item) : item.subtitle + "  " + item.views;
    }
}
