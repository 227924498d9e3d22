package com.lorberio.pt.adapter;

import android.app.Activity;
import android.content.Intent;

import com.lorberio.AppCore;
import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.pt.activity.SearchByAuthor;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

/**
 * Rows of Home, Search, SearchByAuthor, Favorites and Follow; the last two list titles and show the
 * stored copy. A row that names its author opens that author's titles when the author is tapped.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected String details(MangaItem item) {
        String text = super.details(item);
        if (text.isEmpty())
            text = !item.date.isEmpty() ? item.date : item.info;
        return item.author.isEmpty() ? text : text.isEmpty() ? item.author : item.author + " · " + text;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position >= items.size())
            return;
        String author = shown(items.get(position)).author;
        holder.itemView.findViewById(R.id.manga_info).setOnClickListener(author.isEmpty() || editMode ? null : v -> {
            AppCore.searchAuthor = author;
            activity.startActivity(new Intent(activity, SearchByAuthor.class));
        });
    }
}
