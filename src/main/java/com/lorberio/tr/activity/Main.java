package com.lorberio.tr.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.CloudSync4;

/**
 * Start screen of the Turkish variant: Home on the current source, Favorites, Follow, Settings and search. Home's menu
 * filters it by genre or status (filterKey, filterValue) and sorts it (MANGA_SORT).
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaTurkishInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CloudSync4.useSource(getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", ""));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createSection(int section) {
        switch (section) {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch() {
        return FragmentSearch.newInstance();
    }

    /** Home's filters and sort; Favorites and Follow handle the same menu: updates only, edit, done, remove. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.tr_home_menu : section == 2 || section == 3 ? R.menu.tr_list_menu : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean genre = item.getItemId() == R.id.action_filter_genre;
        if (item.getItemId() == R.id.action_sort) {
            sortHome(CloudSync4.sortOptions, R.array.tr_sorts);
        } else if (genre || item.getItemId() == R.id.action_filter_status) {
            filterHome(genre ? R.string.filter_genre : R.string.filter_status, genre ? CloudSync4.genres : CloudSync4.statuses, value -> {
                AppCore.filterKey = value.isEmpty() ? "" : genre ? "genre" : "status";
                AppCore.filterValue = value;
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void clearHomeFilters() {
        AppCore.filterKey = AppCore.filterValue = "";
    }

    @Override
    protected String homeFilters() {
        return AppCore.filterValue;
    }
}
