package com.lorberio.fr.adapter;

import android.app.Activity;

import com.lorberio.MangaListAdapter;
import com.lorberio.module.MangaItem;

import java.util.ArrayList;

/** Rows of the catalogue search (Search): the titles of the maker's list. */
public class SearchAdap extends MangaListAdapter {
    public SearchAdap(Activity activity, ArrayList<MangaItem> items, int selected) {
        super(activity, items);
    }
}
