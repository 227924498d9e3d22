package com.lorberio.ar.activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;

import app.util.UrlConstants;

/** Start screen of the Arabic variant; its Favorites and Follow share one options menu. */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaArabInfo";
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

    /** Home's genre and sort; Favorites and Follow share one options menu. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.ar_home_menu : section == 2 || section == 3 ? R.menu.ar_list_menu : super.menuFor(section);
    }

    /** Home's sort writes MANGA_SORT (Search reads it too); its genre narrows Home and the searches ("All" clears it). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(UrlConstants.sortOptions, R.array.ar_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, UrlConstants.genres, genre -> AppCore.genreFilter = AppCore.searchFilter = genre);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String homeFilters() {
        return AppCore.genreFilter;
    }
}
