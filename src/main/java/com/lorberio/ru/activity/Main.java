package com.lorberio.ru.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.CloudSync2;

/**
 * Start screen of the Russian variant on the stored source: Home, Favorites, Follow, Download and Settings; the search
 * box opens FragmentSearch. Home's menu sorts it (MANGA_SORT) and filters it by a genre (filterExtra), whose list is
 * filterBaseUrl, or filterFullUrl on source 9.
 */
public class Main extends BaseMain {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CloudSync2.useSource(getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", ""));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String infoName() {
        return "MangaRussianInfo";
    }

    @Override
    protected Fragment createSection(int section) {
        switch (section) {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 4: return FragmentDownload.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch() {
        return FragmentSearch.newInstance();
    }

    /** Home's genre and sort; Favorites, Follow and Download share one menu, which their fragments handle. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.ru_home_menu : section >= 2 && section <= 4 ? R.menu.menu_list_links : super.menuFor(section);
    }

    /** Favorites, Follow and Download sort their links, not their titles. */
    @Override
    protected int listSorts() {
        return R.array.ru_list_sorts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean generic = CloudSync2.sourceId.equals("9");
        if (item.getItemId() == R.id.action_sort) {
            sortHome(generic ? CloudSync2.sortUrls : CloudSync2.sortParams, generic ? R.array.ru_generic_sorts : R.array.ru_sorts);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync2.genres, genre -> {
                AppCore.filterExtra = genre;
                String query = "genre=" + AppCore.urlEncode(genre) + "&";
                AppCore.filterBaseUrl = genre.isEmpty() || generic ? "" : CloudSync2.listUrl + query;
                AppCore.filterFullUrl = genre.isEmpty() || !generic ? "" : CloudSync2.sortUrls[0].replace("page=", query + "page=");
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void clearHomeFilters() {
        AppCore.filterExtra = AppCore.filterBaseUrl = AppCore.filterFullUrl = "";
    }

    @Override
    protected String homeFilters() {
        return AppCore.filterExtra;
    }
}
