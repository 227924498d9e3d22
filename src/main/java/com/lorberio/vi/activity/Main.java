package com.lorberio.vi.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import java.util.Arrays;

import app.util.MangaSourceHelper;

/**
 * Start screen of the Vietnamese variant: Home, Favorites, Follow, Settings and the search box;
 * applies the remote config and schedules the sync job. Home's menu filters it by a category
 * (AppCore.selectedCategory, named in AppCore.filterTag) and sorts it (MANGA_SORT).
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaVietInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(() -> {
            try {
                MangaSourceHelper.getInstance().applyRemoteConfig();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }).start();
        MangaSourceHelper.getInstance().scheduleSync(this);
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

    /** Home's filter and sort; Favorites and Follow handle the same menu: updates only, edit, cancel, save. */
    @Override
    protected int menuFor(int section) {
        return section == 2 || section == 3 ? R.menu.vi_list_menu : section == 1 ? R.menu.vi_home_menu : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            choose(R.string.filter_sort, getResources().getStringArray(R.array.vi_sort_words), which -> {
                info().edit().putInt("MANGA_SORT", MangaSourceHelper.sortOrders[which]).commit();
                reloadHome();
            });
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, MangaSourceHelper.genreNames, genre -> {
                AppCore.selectedCategory = genre.isEmpty() ? "" : MangaSourceHelper.genreIds[Arrays.asList(MangaSourceHelper.genreNames).indexOf(genre)];
                AppCore.filterTag = genre;
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String homeFilters() {
        return AppCore.filterTag;
    }
}
