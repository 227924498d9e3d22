package com.lorberio.ru.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorberio.AppCore;
import com.lorberio.MangaListAdapter;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.ru.activity.SearchByAuthor;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

import app.util.CloudSync2;
import app.util.MangaParser;

/**
 * Rows of Home, Search, SearchByAuthor, Favorites and Follow. The last two hold links: a row shows
 * the copy stored under its link, or the link itself. A row's author opens SearchByAuthor.
 */
public class MangaAdap extends MangaListAdapter {
    public MangaAdap(Activity activity, ArrayList<MangaItem> items, int selected, ToolTipRelativeLayout toolTipLayout) {
        super(activity, items);
    }

    @Override
    protected MangaItem shown(MangaItem item) {
        return favoriteMode || followMode ? stored(item) : item;
    }

    /** The copy stored under the row's link, or an item titled with the link. */
    static MangaItem stored(MangaItem item) {
        MangaItem stored = MangaParser.load(item.url);
        if (stored != null)
            return stored;
        MangaItem link = new MangaItem();
        link.title = item.url;
        link.url = item.url;
        return link;
    }

    @Override
    protected String details(MangaItem item) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{item.originalTitle, item.count, item.rating, item.info})
            if (!part.isEmpty())
                text.append(text.length() == 0 ? "" : "  • ").append(part);
        return text.length() == 0 ? super.details(item) : text.toString();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position >= items.size())
            return;
        String author = shown(items.get(position)).author;
        TextView view = holder.itemView.findViewById(R.id.manga_author);
        view.setText(author);
        view.setVisibility(author.isEmpty() ? View.GONE : View.VISIBLE);
        view.setOnClickListener(v -> {
            AppCore.searchAuthor = author;
            activity.startActivity(new Intent(activity, SearchByAuthor.class).putExtra("AuthorLink", CloudSync2.authorUrl + AppCore.urlEncode(author)));
        });
    }
}
