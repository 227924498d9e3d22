/*
 * Shows the user's favorite titles in a RecyclerView. FavoritesLoadTask reads the names stored
 * under the FAVORITES key on AppCore.executor, optionally keeps only updated titles, and sorts
 * them by a stored preference. It then hands the result back, and the fragment copies it into the
 * list the adapter draws from. Menu actions toggle the update filter and the adapter's edit mode;
 * the done action deletes the edited names from storage and reloads. loadDataAsync holds the
 * newest task, and only that task's result reaches the screen.
 */
package com.lorberio.de.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.de.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class FragmentFavorites extends Fragment {
    /**
     * Backing list shared with mangaAdapter; showData and showUpdateOnly change it in place, and
     * it is only reassigned in onCreateView, so the adapter keeps reading the same instance.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    /**
     * When true, the load keeps only names for which MangaParser.hasUpdate returns true.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Newest task created by loadData; onPostExecute compares itself to this field to ignore older
     * tasks, and onDetach cancels it.
     */
    private FavoritesLoadTask loadDataAsync;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        //Drop queued load tasks
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = view.findViewById(R.id.manga_list);
        arrManga = new ArrayList<>();
        // The adapter wraps arrManga itself, starting out of edit mode and with favoriteMode on.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mangaListView.setLayoutManager(linearLayoutManager);
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return view;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask does not run onPostExecute, so no result is delivered after
        // detaching.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            // Each tap flips the filter; the icon is drawn fully opaque (255) while the filter is
            // on and dimmed to 100 while it is off, matching onPrepareOptionsMenu.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }
        if (id == R.id.action_done) {
            // Removes one occurrence of each name the adapter collected in editList from the
            // stored FAVORITES list and writes it back. It flags the data as changed, leaves edit
            // mode and reloads; the rows on screen are replaced only when that task finishes.
            ArrayList<String> arrRemove = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");
            for (String name : mangaAdapter.editList) arrRemove.remove(name);
            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", arrRemove);
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            loadData().executeOnExecutor(AppCore.executor);
        }

        // Runs for every menu item, so switching edit mode redraws the rows at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_filter);
        if (item != null) {
            // Reapplies the filter icon's alpha whenever the menu is rebuilt, so the icon reflects
            // isShowUpdateOnly.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty: the first resume after onCreateView starts the load,
        // later resumes reuse the rows, and an empty favorites list is reloaded on every resume.
        if (arrManga.size() == 0) loadData().executeOnExecutor(AppCore.executor);
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private FavoritesLoadTask loadData() {
        // A new task is created and recorded on each call, which makes every earlier task's result
        // stale; the caller still has to execute it.
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    private void showData(ArrayList<MangaItem> chList) {
        arrManga.clear();
        arrManga.addAll(chList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // Clears the list and adapter data first so the old rows disappear while the filtered load
        // runs.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * Static task holding the fragment only weakly, so a running load does not keep a destroyed
     * fragment alive.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFavorites> fragmentRef;

        private FavoritesLoadTask(FragmentFavorites fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> arrItem = new ArrayList<>();

            try {
                ArrayList<String> names = AppCore.getInstance().getStorage().getList("FAVORITES");
                for (String name : names) {
                    // Names longer than 150 characters are skipped and never listed.
                    if (name.length() > 150) continue;
                    MangaItem item = new MangaItem();
                    item.title = name;
                    // The filter flag is read from the fragment during the load; if the fragment
                    // has been collected, the exception is caught below and the names gathered so
                    // far are returned unsorted.
                    if (!fragmentRef.get().isShowUpdateOnly || MangaParser.hasUpdate(name))
                        arrItem.add(item);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", 0);
                // OTHER_SORT picks the order: 1 sorts by title, 2 by a date stored under each
                // title in the same preferences, and any other value, including the default 3,
                // keeps storage order.
                int iSrt = prefs.getInt("OTHER_SORT", 3);
                switch (iSrt) {
                    case 1:
                        Collections.sort(arrItem, (o1, o2) -> o1.title.compareTo(o2.title));
                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(arrItem, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem o1, MangaItem o2) {
                                Date dStart, dEnd;

                                // Dates are parsed as "MMM dd, yyyy" from a preference keyed by
                                // the title; a missing entry (read as an empty string) or
                                // unparsable text counts as the current time. Comparing dEnd to
                                // dStart puts newer dates first, so undated titles come before
                                // titles with past dates.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                String date1 = prefs.getString(o1.title, "");
                                String date2 = prefs.getString(o2.title, "");
                                try {
                                    dStart = sdf.parse(date1);
                                } catch (ParseException e) {
                                    dStart = now;
                                    e.printStackTrace();
                                }
                                try {
                                    dEnd = sdf.parse(date2);
                                } catch (ParseException e) {
                                    dEnd = now;
                                    e.printStackTrace();
                                }
                                if (dEnd != null && dStart != null) {
                                    return dEnd.compareTo(dStart);
                                }
                                return 0;
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arrItem;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> chList) {
            FragmentFavorites fragment = fragmentRef.get();
            // Drops the result if the fragment is gone or loadData has since started a newer task.
            if (fragment == null || fragment.loadDataAsync != this) return;
            fragment.showData(chList);
        }
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

}
