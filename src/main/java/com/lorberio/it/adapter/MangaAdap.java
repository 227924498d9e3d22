/*
 * Extends the shared list adapter for the Italian variant: details prefers the item's info text,
 * and onBindViewHolder fills the author label after the base binding, a tap on it storing the name
 * in AppCore.searchAuthor and opening SearchByAuthor.
 */
package com.lorberio.it.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorberio.AppCore;
import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.it.activity.SearchByAuthor;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

/**
 * Rows of Home, Search, SearchByAuthor, Favorites and Follow; the last two list titles and show the
 * stored copy. A row's author opens SearchByAuthor for that author.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected String details(MangaItem item) {
        // Info wins over the base line; info "Shonen" with views "1200" gives "Shonen  • 1200",
        // and info alone gives "Shonen".
        return item.info.isEmpty() ? super.details(item) : item.info + (item.views.isEmpty() ? "" : "  • " + item.views);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Rows past the item list keep the base binding only.
        if (position >= items.size())
            return;
        String author = shown(items.get(position)).author;
        TextView view = holder.itemView.findViewById(R.id.manga_author);
        view.setText(author);
        view.setVisibility(author.isEmpty() ? View.GONE : View.VISIBLE);
        // An empty author leaves the label gone, so this listener gets no taps.
        view.setOnClickListener(v -> {
            AppCore.searchAuthor = author;
            activity.startActivity(new Intent(activity, SearchByAuthor.class));
        });
    }
}
