package com.lorberio.fr.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;

import java.util.function.Consumer;

import app.util.Constants;

/**
 * Start screen of the French variant: reads the current source, offers Home's genre, status and sort
 * filters and the catalogue search (Search) in Home's menu, and the list menu on Favorites and Follow.
 */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaFrenchInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
        Constants.sourceId = source.isEmpty() ? Constants.defaultSource : source;
        AppCore.mangaSource = Constants.sourceId;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The author filter belongs to the author screen the user may have just left.
        AppCore.searchAuthor = "";
    }

    @Override
    protected Fragment createSection(int section)
    {
        switch (section)
        {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch()
    {
        return FragmentSearch.newInstance();
    }

    /** Home's filter menu, and the list menu on Favorites and Follow, in place of BaseMain's Polish ones. */
    @Override
    protected int menuFor(int section)
    {
        return section == 1 ? R.menu.home_menu_fr : section == 2 || section == 3 ? R.menu.list_menu_fr : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_catalogue)
            startActivity(new Intent(this, Search.class));
        else if (id == R.id.action_filter_genre)
            choose(R.string.filter_genre, Constants.genres, true, value -> AppCore.filterGenre = value);
        else if (id == R.id.action_filter_status)
            choose(R.string.filter_status, Constants.statuses, true, value -> AppCore.filterStatus = value);
        else if (id == R.id.action_sort)
            choose(R.string.filter_sort, sortValues(), false, value -> getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE).edit().putString("MANGA_SORT", value).commit());
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /** The sort values of the current source; MANGA_SORT holds one of them. */
    private static String[] sortValues()
    {
        if (Constants.sourceId.equalsIgnoreCase("9"))
            return Constants.sortUrls;
        return Constants.sourceId.equalsIgnoreCase("4") ? Constants.searchSortOrders : Constants.sortOrders;
    }

    /** Asks for one of the values (a filter's "All" clears it), stores it and reloads Home with it. */
    private void choose(int title, String[] values, boolean filter, Consumer<String> store)
    {
        String[] items = new String[values.length + (filter ? 1 : 0)];
        if (filter)
            items[0] = getString(R.string.filter_all);
        System.arraycopy(values, 0, items, filter ? 1 : 0, values.length);
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (dialog, which) -> {
            store.accept(filter && which == 0 ? "" : items[which]);
            reloadHome();
        }).show();
    }

    private void reloadHome()
    {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentHome.newInstance()).commit();
        String filters = (AppCore.filterGenre + " " + AppCore.filterStatus + " " + AppCore.filterType).trim();
        if (!filters.isEmpty())
            setTitle(getString(R.string.section_home) + ": " + filters);
    }
}
