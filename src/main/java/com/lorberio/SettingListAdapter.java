package com.lorberio;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.util.SettingItem;

/**
 * Draws settings rows (icon 0 = separator) and hands taps to onRowClick: rows 11, 12 and 16 run the
 * hooks the variant's settings fragment offers for them (clean data, reload, remove ads); row 1 chooses
 * the source in a variant that offers several.
 */
public abstract class SettingListAdapter extends RecyclerView.Adapter<SettingListAdapter.Holder> {
    private final int rowLayout;
    protected final List<SettingItem> items;
    private final Runnable row11, row12, row16;
    /** Row 1 of a variant with several sources: the Main that switches, the source ids and the words that name them. */
    private BaseMain main;
    private String[] sources;
    private int sourceWords;

    protected SettingListAdapter(int rowLayout, List<SettingItem> items, Runnable row11, Runnable row12, Runnable row16) {
        this.rowLayout = rowLayout;
        this.items = items;
        this.row11 = row11;
        this.row12 = row12;
        this.row16 = row16;
    }

    /** Makes row 1 the source choice. */
    protected void offerSources(Activity activity, String[] sources, int words) {
        this.main = (BaseMain) activity;
        this.sources = sources;
        this.sourceWords = words;
    }

    protected void onRowClick(int position) {
        if (position == 1 && sources != null)
            main.chooseSource(sources, sourceWords);
        else if (position == 11)
            row11.run();
        else if (position == 12)
            row12.run();
        else if (position == 16)
            row16.run();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SettingItem item = items.get(position);
        boolean separator = item.icon == 0;
        holder.icon.setVisibility(separator ? View.GONE : View.VISIBLE);
        if (!separator)
            holder.icon.setImageResource(item.icon);
        holder.title.setText(item.title);
        holder.value.setText(item.value);
        holder.summary.setText(item.summary);
        holder.summary.setVisibility(item.summary == null || item.summary.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(separator ? null : v -> onRowClick(position));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, value, summary;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.setting_icon);
            title = view.findViewById(R.id.setting_title);
            value = view.findViewById(R.id.setting_value);
            summary = view.findViewById(R.id.setting_summary);
        }
    }
}
