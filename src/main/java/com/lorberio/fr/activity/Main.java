package com.lorberio.fr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;

import app.util.Constants;

/**
 * Start screen of the French variant: reads the current source, offers Home's genre, status and sort
 * filters and the catalogue search (Search) in Home's menu, and the list menu on Favorites and Follow.
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaFrenchInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        Constants.sourceId = source.isEmpty() ? Constants.defaultSource : source;
        AppCore.mangaSource = Constants.sourceId;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The author filter belongs to the author screen the user may have just left.
        AppCore.searchAuthor = "";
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

    /** Home's filter menu, and the list menu on Favorites and Follow, in place of BaseMain's Polish ones. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.home_menu_fr : section == 2 || section == 3 ? R.menu.list_menu_fr : 0;
    }

    /** Source "9" lists a genre's address only, so its Home offers no status. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem status = menu.findItem(R.id.action_filter_status);
        if (status != null)
            status.setVisible(!Constants.sourceId.equals("9"));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_catalogue)
            startActivity(new Intent(this, Search.class));
        else if (id == R.id.action_filter_genre)
            filterHome(R.string.filter_genre, Constants.genres, value -> {
                AppCore.searchFilter = value;
                // Source "9" lists a genre from its full list address.
                AppCore.filterGenre = value.isEmpty() || !Constants.sourceId.equals("9") ? value : Constants.sortUrls[0].replace("page=", "genre=" + value + "&page=");
            });
        else if (id == R.id.action_filter_status)
            filterHome(R.string.filter_status, Constants.statuses, value -> AppCore.filterStatus = AppCore.searchOption = value);
        else if (id == R.id.action_sort)
            sortHome(sortValues(), Constants.sourceId.equalsIgnoreCase("9") ? R.array.fr_url_sorts : R.array.fr_sorts);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /** The sort values of the current source; MANGA_SORT holds one of them. */
    private static String[] sortValues() {
        if (Constants.sourceId.equalsIgnoreCase("9"))
            return Constants.sortUrls;
        return Constants.sourceId.equalsIgnoreCase("4") ? Constants.searchSortOrders : Constants.sortOrders;
    }

    @Override
    protected void clearHomeFilters() {
        AppCore.filterGenre = AppCore.searchFilter = AppCore.filterStatus = AppCore.searchOption = "";
    }

    @Override
    protected String homeFilters() {
        return AppCore.filterGenre.replaceAll(".*genre=|&.*", "") + " " + AppCore.filterStatus + " " + AppCore.filterType;
    }
}
