package com.lorberio.de.activity;

import android.net.Uri;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;

import app.util.CloudSync6;

/**
 * Start screen of the German variant: Home, Favorites, Follow and Settings, and the search box. Home's
 * menu shows a genre's list page (AppCore.customUrl, named in AppCore.customTitle) and sorts it (MANGA_SORT).
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaDeutschInfo";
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

    /** Home's genre and sort; Favorites and Follow handle the same menu: updates only, edit, cancel, remove. */
    @Override
    protected int menuFor(int section) {
        return section == 2 || section == 3 ? R.menu.de_list_menu : section == 1 ? R.menu.de_home_menu : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(CloudSync6.sortUrls, R.array.de_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync6.genres, genre -> {
                AppCore.customTitle = genre;
                AppCore.customUrl = genre.isEmpty() ? "" : String.format(CloudSync6.genreUrl, Uri.encode(genre));
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String homeFilters() {
        return AppCore.customTitle;
    }
}
