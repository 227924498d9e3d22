/*
 * Starts the Polish variant's main screen. It loads the scraper config in the background and
 * schedules the update job. Home's genre choice is kept as a tag id in AppCore.tagFilter, which
 * homeFilters maps back to a name through the parallel genres and tagIds arrays.
 */
package com.lorberio.pl.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import java.util.Arrays;

import app.util.MangaScraper;

/**
 * Start screen of the Polish variant; loads the remote config and schedules the update check. Home's
 * menu filters it by a MangaDex genre (AppCore.tagFilter) and sorts it (MANGA_SORT).
 */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaPolishInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config loading runs off the main thread, and any Throwable is only printed, so a failed
        // load does not end the activity.
        new Thread(() -> {
            try {
                MangaScraper.getInstance().loadConfig();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }).start();
        MangaScraper.getInstance().scheduleUpdateJob(this);
    }

    @Override
    protected Fragment createSection(int section) {
        switch (section) {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 4: return FragmentDownload.newInstance();
            case 6: return FragmentSetting.newInstance();
            case 7: return FragmentComment.newInstance();
            // Other section numbers, such as 5, get no fragment.
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch() {
        return FragmentSearch.newInstance();
    }

    @Override
    protected int menuFor(int section) {
        return section == 1 ? R.menu.pl_home_menu : super.menuFor(section);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sort) {
            sortHome(MangaScraper.sortKeys, R.array.pl_sort_words);
        } else if (item.getItemId() == R.id.action_filter_genre) {
            // A genre name becomes the tag id at the same index, so genres and tagIds must stay
            // parallel: the genre at index 2 stores tagIds[2], and the empty choice stores "" to
            // clear the filter.
            filterHome(R.string.filter_genre, MangaScraper.genres,
                    genre -> AppCore.tagFilter = genre.isEmpty() ? "" : MangaScraper.tagIds[Arrays.asList(MangaScraper.genres).indexOf(genre)]);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The name of the genre Home is filtered by, or "". */
    @Override
    protected String homeFilters() {
        // A tagFilter not found in tagIds gives index -1, which shows as no filter.
        int i = Arrays.asList(MangaScraper.tagIds).indexOf(AppCore.tagFilter);
        return i < 0 ? "" : MangaScraper.genres[i];
    }
}
