package com.lorberio.th.activity;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.CloudSync3;

/** Start screen of the Thai variant; its Favorites and Follow share the list menu. */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaThaiInfo";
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

    /** Home's category and sort; Favorites and Follow share the list menu. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.th_home_menu : section == 2 || section == 3 ? R.menu.list_menu : super.menuFor(section);
    }

    /** Home's sort writes MANGA_SORT; its category sets AppCore.listUrl to that category's list ("All" clears it). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(CloudSync3.sortOptions, R.array.th_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync3.sources, category -> AppCore.listUrl = category.isEmpty() ? "" : CloudSync3.genreUrl + category);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void clearHomeFilters() {
        AppCore.listUrl = "";
    }

    @Override
    protected String homeFilters() {
        return AppCore.listUrl.replace(CloudSync3.genreUrl, "");
    }
}
