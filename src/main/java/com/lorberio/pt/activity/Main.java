package com.lorberio.pt.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.SyncManager;

/** Start screen of the Portuguese variant: takes the stored source, then Home (with its sort and, on source "9", genre choices), Favorites, Follow, Settings and the search. */
public class Main extends BaseMain {
    /** Home's genre as chosen ("" for all); a new Main starts with none. */
    private String genre = "";

    @Override
    protected String infoName() {
        return "MangaBrasilInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
        AppCore.initSource(getApplicationContext(), source.toLowerCase());
        SyncManager.sourceId = source.equals("9") ? "9" : "0";
        AppCore.categoryUrl = "";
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

    /** Home's menu; Favorites and Follow share one menu: updates only, edit, done editing, delete. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.pt_home_menu : section == 2 || section == 3 ? R.menu.pt_list_menu : super.menuFor(section);
    }

    /** Only source "9" lists by genre. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem genres = menu.findItem(R.id.pt_action_genre);
        if (genres != null) {
            genres.setVisible(SyncManager.sourceId.equals("9"));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean merged = SyncManager.sourceId.equals("9");
        if (item.getItemId() == R.id.pt_action_genre) {
            filterHome(R.string.filter_genre, SyncManager.genres, value -> genre = value);
        } else if (item.getItemId() == R.id.action_sort) {
            sortHome(merged ? SyncManager.altSortUrls : SyncManager.sortUrls, merged ? R.array.pt_merged_sorts : R.array.pt_sorts);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Home with the genre chosen: its link is the sort link chosen with the genre before the page. */
    @Override
    protected void reloadHome() {
        String sort = info().getString("MANGA_SORT", SyncManager.altSortUrls[0]);
        AppCore.categoryUrl = genre.isEmpty() ? "" : sort.replace("&page=", "&genre=" + genre + "&page=");
        super.reloadHome();
    }

    @Override
    protected String homeFilters() {
        return genre;
    }
}
