package com.lorberio.es.activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.es.R;

import util.SourceConfig;

/** Start screen of the Spanish variant: Home, Favorites, Follow and Settings, and the search. */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaSpanishInfo";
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

    /** Home's genre and sort; Favorites and Follow share one menu: updates only, edit, cancel, done. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.es_home_menu : section == 2 || section == 3 ? R.menu.es_list_menu : super.menuFor(section);
    }

    /** Home's sort writes MANGA_SORT; its genre sets AppCore.listUrl to that genre's list ("All" clears it). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(SourceConfig.sortUrls, R.array.es_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, SourceConfig.genres, genre -> AppCore.listUrl = genre.isEmpty() ? "" : String.format(SourceConfig.genreUrl, genre));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The genre of the list Home shows, or "" for the plain list. */
    @Override
    protected String homeFilters() {
        return AppCore.listUrl.replaceAll(".*genre=|&.*", "");
    }
}
