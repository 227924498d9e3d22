/*
 * Turns a list of manga items into RecyclerView rows, with one extra loading row after them while
 * isLoading is set. Binding a row picks the item to show through shown(), fills the title and
 * details text, ties the edit check box to editList by title, and starts loading the cover. Covers
 * are downloaded on a thread pool shared by all adapters and kept per adapter by URL until
 * release(). A downloaded cover is posted to the UI thread and set only if the ImageView still
 * carries that URL as its tag.
 */
package com.lorberio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.module.MangaItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.MangaParser;

/**
 * Rows of a manga list (title, cover, a line of details, favourite mark), a loading row at the end
 * while isLoading, and an edit mode whose ticked titles are collected in editList. The variants'
 * list adapters extend it.
 */
public class MangaListAdapter extends RecyclerView.Adapter<MangaListAdapter.Holder> {
    /**
     * Static, so every adapter shares these two threads, and no more than two covers download at
     * once across all lists.
     */
    private static final ExecutorService coverLoader = Executors.newFixedThreadPool(2);

    public boolean isLoading = true;
    public boolean editMode = false;
    /** Favorites and Follow list titles; their rows show the stored copy. */
    public boolean favoriteMode = false;
    public boolean followMode = false;
    public final ArrayList<String> editList = new ArrayList<>();
    protected final Activity activity;
    protected final List<MangaItem> items;
    /**
     * A concurrent map, because pool threads write covers while the UI thread reads them.
     */
    private final Map<String, Bitmap> covers = new ConcurrentHashMap<>();

    public MangaListAdapter(Activity activity, List<MangaItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /** The item a row shows; lists that hold only titles show the stored copy. */
    protected MangaItem shown(MangaItem item) {
        // The stored copy is looked up by title; when nothing is stored, the row falls back to the
        // list's own item.
        MangaItem stored = favoriteMode || followMode ? MangaParser.load(item.title) : null;
        return stored != null ? stored : item;
    }

    /** The row's second line. */
    protected String details(MangaItem item) {
        // Takes the first non-empty of lastChapter, views and description. For example, an empty
        // lastChapter with views "1.2k" gives "1.2k", and an updated item shows "1.2k  • NEW".
        String text = !item.lastChapter.isEmpty() ? item.lastChapter : !item.views.isEmpty() ? item.views : item.description;
        return item.updated ? text + "  • NEW" : text;
    }

    /** Clears the selection of edit mode. */
    public void cleanData() {
        editList.clear();
    }

    public void release() {
        covers.clear();
    }

    @Override
    public int getItemCount() {
        // For example, 20 items while loading give 21 rows; position 20 gets view type 1, the
        // loading row.
        return items.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.item_manga : R.layout.item_loading, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The loading row has no item to bind.
        if (position >= items.size())
            return;
        MangaItem item = shown(items.get(position));
        holder.title.setText(item.title);
        holder.details.setText(details(item));
        // The favourite mark comes from the list's item, not from the shown stored copy.
        holder.favorite.setVisibility(items.get(position).favorite ? View.VISIBLE : View.GONE);
        holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Drops the recycled holder's old listener first; otherwise setChecked would change
        // editList for the title this row showed before.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(editList.contains(item.title));
        holder.check.setOnCheckedChangeListener((box, checked) -> {
            // Removing before adding keeps each title in editList at most once.
            editList.remove(item.title);
            if (checked)
                editList.add(item.title);
        });
        holder.itemView.setOnClickListener(v -> {
            if (editMode)
                holder.check.toggle();
        });
        showCover(holder.cover, item.cover);
    }

    private void showCover(ImageView view, String url) {
        // The tag records which cover this view should show now, since a recycled view can be
        // bound again before its download ends.
        view.setTag(url);
        Bitmap bitmap = covers.get(url);
        if (bitmap != null)
            view.setImageBitmap(bitmap);
        else
            view.setImageResource(R.drawable.cover_placeholder);
        // A cover already cached needs no download, and an empty URL keeps the placeholder.
        if (bitmap != null || url.isEmpty())
            return;
        coverLoader.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap loaded = BitmapFactory.decodeStream(in);
                // An undecodable image is not cached, so a later bind tries the download again.
                if (loaded == null)
                    return;
                covers.put(url, loaded);
                activity.runOnUiThread(() -> {
                    // Skips the image when the view has been rebound to another cover meanwhile.
                    if (url.equals(view.getTag()))
                        view.setImageBitmap(loaded);
                });
            }
            catch (Exception e) {
                // A failed download is only logged, and the placeholder stays.
                e.printStackTrace();
            }
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title, details;
        final ImageView cover, favorite;
        final CheckBox check;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.manga_title);
            details = view.findViewById(R.id.manga_info);
            cover = view.findViewById(R.id.manga_cover);
            favorite = view.findViewById(R.id.manga_favorite);
            check = view.findViewById(R.id.manga_check);
        }
    }
}
