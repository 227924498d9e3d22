package com.lorberio.zh.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.CloudSync5;

/** Start screen of the Chinese variant: Home, Favorites, Follow and Settings; it has no search. */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaChineseInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.search_text).setVisibility(View.GONE);
        findViewById(R.id.search_button).setVisibility(View.GONE);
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

    /** Never asked for: the search box is hidden. */
    @Override
    protected Fragment createSearch() {
        return null;
    }

    /** Home's tag and sort; Favorites and Follow share one menu, handled by the fragments, in place of BaseMain's Polish ones. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.zh_home_menu : section == 2 || section == 3 ? R.menu.zh_list_menu : 0;
    }

    /** Home's sort writes MANGA_SORT; its tag sets AppCore.tagId ("All" clears it). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(CloudSync5.sortValues, R.array.zh_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync5.tags, tag -> AppCore.tagId = tag);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected String homeFilters() {
        return AppCore.tagId;
    }
}
