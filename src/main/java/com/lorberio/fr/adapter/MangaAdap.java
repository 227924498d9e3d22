/*
 * Extends the shared list adapter with two French touches: details builds the row's info line from
 * whichever fields are filled, and onBindViewHolder adds the author label, whose tap sets
 * AppCore.searchAuthor and opens SearchByAuthor.
 */
package com.lorberio.fr.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorberio.AppCore;
import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.fr.activity.SearchByAuthor;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of Home, FragmentSearch, SearchByAuthor, Favorites and Follow: the last two list titles and show
 * the stored copy. A row's author opens that author's titles (SearchByAuthor).
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected String details(MangaItem item) {
        List<String> parts = new ArrayList<>();
        // This array fixes the order; e.g. lastChapter "Ch 12" and rating "4.5" with the rest
        // empty give "Ch 12 · 4.5".
        for (String part : new String[]{item.lastChapter, item.chapter, item.rating, item.info, item.type, item.status, item.date, item.releaseDate})
            if (!part.isEmpty())
                parts.add(part);
        String text = String.join(" · ", parts);
        return item.updated ? text + "  • NEW" : text;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        TextView author = holder.itemView.findViewById(R.id.manga_author);
        // Row layouts without the author view keep the base binding only.
        if (author == null)
            return;
        // Reads the author from shown(), the copy the row displays; a position past items yields
        // no name.
        String name = position < items.size() ? shown(items.get(position)).author : "";
        author.setText(name);
        author.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        // Setting null removes a listener left from an earlier binding of this recycled view.
        author.setOnClickListener(name.isEmpty() ? null : v -> {
            AppCore.searchAuthor = name;
            AppCore.searchQuery = "";
            activity.startActivity(new Intent(activity, SearchByAuthor.class));
        });
    }
}
