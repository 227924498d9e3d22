package com.lorberio.it.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.CloudSync;

/**
 * Start screen of the Italian variant: reads the stored source, then Home (with its genre, status and
 * sort choices), Favorites, Follow and Settings; the search box opens FragmentSearch.
 */
public class Main extends BaseMain {
    /** Home's genre and status as chosen ("" for all); a new Main starts with none. */
    private String genre = "", status = "";

    @Override
    protected String infoName() {
        return "MangaItalianoInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String source = getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "");
        CloudSync.sourceId = source.isEmpty() ? "0" : source;
        AppCore.searchGenre = AppCore.searchStatus = "";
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

    /** Home's filter menu; Favorites and Follow share one menu, which their fragments handle. */
    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.it_home_menu : section == 2 || section == 3 ? R.menu.menu_list_edit : super.menuFor(section);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean eden = CloudSync.sourceId.equals("0"), lists = CloudSync.sourceId.equals("9");
        if (id == R.id.action_filter_genre) {
            filterHome(R.string.filter_genre, CloudSync.genres, value -> genre = value);
        } else if (id == R.id.action_filter_status) {
            filterHome(R.string.filter_status, CloudSync.statuses, value -> status = value);
        } else if (id == R.id.action_sort) {
            sortHome(lists ? CloudSync.sortUrls : eden ? CloudSync.directorySortOptions : CloudSync.sortOptions,
                    lists ? R.array.it_list_sorts : eden ? R.array.it_directory_sorts : R.array.it_world_sorts);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Home with the genre and status chosen, as the source takes them: query parts on the directory ("0"), a list address on "9", the values on mangaworld. */
    @Override
    protected void reloadHome() {
        boolean eden = CloudSync.sourceId.equals("0");
        AppCore.searchGenre = genre.isEmpty() ? "" : eden ? "&genre=" + genre : genre;
        AppCore.searchStatus = status.isEmpty() ? "" : eden ? "&status=" + status : status;
        if (CloudSync.sourceId.equals("9") && !(genre + status).isEmpty()) {
            AppCore.searchGenre = info().getString("MANGA_SORT", CloudSync.sortUrls[0]).replace("&page=", "&genre=" + genre + "&status=" + status + "&page=");
        }
        super.reloadHome();
    }

    @Override
    protected String homeFilters() {
        return genre + " " + status;
    }
}
