package com.lorberio.id.activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.id.R;

import app.util.CloudSync7;

/**
 * Start screen of the Indonesian variant: Home, Favorites, Follow, Settings and the search box. Home's menu filters it by
 * genre, status and type (primaryFilter, secondaryFilter, tertiaryFilter) and sorts it (MANGA_SORT).
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaIndoInfo";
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

    /** Home's filters and sort; Favorites and Follow share one menu, handled by the fragments, in place of BaseMain's Polish ones. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.id_home_menu : section == 2 || section == 3 ? R.menu.id_list_menu : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            sortHome(CloudSync7.sortOptions, R.array.id_sorts);
        } else if (id == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync7.genres, value -> AppCore.primaryFilter = value);
        } else if (id == R.id.action_filter_status) {
            filterHome(R.string.filter_status, CloudSync7.statuses, value -> AppCore.secondaryFilter = value);
        } else if (id == R.id.id_filter_type) {
            filterHome(R.string.id_filter_type, CloudSync7.types, value -> AppCore.tertiaryFilter = value);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void clearHomeFilters() {
        AppCore.primaryFilter = AppCore.secondaryFilter = AppCore.tertiaryFilter = "";
    }

    @Override
    protected String homeFilters() {
        return String.join(" ", AppCore.primaryFilter, AppCore.secondaryFilter, AppCore.tertiaryFilter);
    }
}
