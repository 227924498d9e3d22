/*
 * Shows the titles stored in the "FAVORITES" storage list. A nested AsyncTask loads them off the
 * UI thread and sorts them by the "OTHER_SORT" preference. The fragment builds arrManga, passes it
 * to the adapter's constructor, and later refills that same list in place through showData.
 * loadData records the newest task in loadDataAsync, and a finished task applies its result only
 * if it is still that newest task, so a slower, older load cannot overwrite a newer one. Menu
 * actions toggle an updates-only filter, switch the adapter's edit mode, or remove checked titles
 * from storage and reload.
 */
package com.lorberio.it.activity;

import android.app.Activity;
import android.content.Context;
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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.it.adapter.MangaAdap;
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

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaItem> arrManga;
    private boolean isShowUpdateOnly = false;

    /**
     * Refills the existing list instead of assigning a new one, because this list object is the
     * one handed to the adapter; the adapter's loading flag is cleared before notifying.
     */
    private void showData(ArrayList<MangaItem> result) {
        arrManga.clear();
        arrManga.addAll(result);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the rows and the adapter's data so the view is blank while a new load runs; the task
     * reads isShowUpdateOnly while it works, so the flag must already be toggled before this is
     * called.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * Assumes the host is Main, since any other activity throws ClassCastException here; this
     * screen reports section 2.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_favorites, container, false);
        // The statement after this one discards work still queued on the shared AppCore executor,
        // which only works if that executor is a ThreadPoolExecutor; tasks already running are not
        // affected.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = rootView.findViewById(R.id.mangaListView);
        arrManga = new ArrayList<>();
        // The adapter starts over an empty list, which stays empty until the first load completes;
        // -1 and null are passed as they stand.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
    }

    @Override
    public void onDestroy() {
        RecyclerView.Adapter adapter = mangaListView.getAdapter();
        RecyclerHelper.releaseAdapter(adapter);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        RecyclerView.Adapter adapter = mangaListView.getAdapter();
        RecyclerHelper.releaseAdapter(adapter);
        super.onDestroyView();
    }

    /**
     * Holds the most recently created load task; onPostExecute compares itself against this to
     * drop stale results, and onDetach cancels it.
     */
    private FavoritesLoadTask loadDataAsync;

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result reaches a
        // detached fragment, though doInBackground may still run to its end.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            // Alpha 255 means the filter is on and 100 means it is off, the same mapping that
            // onPrepareOptionsMenu reapplies.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        // The edit and close branches only set flags; the shared notifyDataSetChanged at the end
        // of the method redraws the rows.
        if (id == R.id.menu_edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.menu_close) {
            mangaAdapter.editMode = false;
        }

        if (id == R.id.menu_edit_delete) {
            // Removes each title checked in editList from the stored list and writes the list
            // back. remove(Object) drops only the first equal entry, so a stored [A, B, A] with A
            // checked becomes [B, A].
            ArrayList<String> favoritesList = AppCore.getInstance().getStorage(getActivity())
                    .getList("FAVORITES");
            for (String fileName : mangaAdapter.editList) {
                favoritesList.remove(fileName);
            }
            AppCore.getInstance().getStorage(getActivity())
                    .putList("FAVORITES", favoritesList);

            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            // The old rows stay visible until this reload finishes and showData replaces them.
            loadData().executeOnExecutor(AppCore.executor);
        }
        // Runs for every selected item, including ids none of the branches handle.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem dr = menu.findItem(R.id.action_update);
        if (dr != null) {
            // Sets the icon alpha each time the menu is prepared to match what isShowUpdateOnly
            // currently holds.
            dr.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so coming back to the screen keeps the current rows,
        // while an empty previous result triggers a fresh load.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor);
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * An AsyncTask runs only once, so each call builds a new task and makes it the only one whose
     * result will be shown.
     */
    private FavoritesLoadTask loadData() {
        this.loadDataAsync = new FavoritesLoadTask(this);
        return this.loadDataAsync;
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        /**
         * A weak reference, so a pending task does not keep a closed fragment in memory.
         */
        private WeakReference<FragmentFavorites> activityRef;

        @Override
        protected ArrayList<MangaItem> doInBackground(String... name) {
            // Any failure, including a NullPointerException from a cleared fragment reference, is
            // caught below, and the titles collected so far are returned.
            ArrayList<MangaItem> arrManga = new ArrayList<>();
            try {
                final ArrayList<String> favoritesMangaList = AppCore.getInstance().getStorage()
                        .getList("FAVORITES");
                for (String manga : favoritesMangaList) {
                    // Entries longer than 150 characters are left out of the list.
                    if (manga.length() > 150) {
                        continue;
                    }
                    MangaItem m = new MangaItem();
                    m.title = manga;
                    // With the filter off, every remaining title is kept; with it on, only titles
                    // for which MangaParser.hasUpdate returns true are kept.
                    if (!activityRef.get().isShowUpdateOnly || MangaParser.hasUpdate(manga)) {
                        arrManga.add(m);
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                // The sort mode defaults to 3. Mode 1 sorts by title, mode 2 by stored date, and
                // any other value keeps the storage order.
                int sortOrder = prefs.getInt("OTHER_SORT", 3);

                if (sortOrder == 1) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                    // uppercase code points are lower.
                    Collections.sort(arrManga, (left , right) -> compareByKey(left, right));
                } else if (sortOrder == 2) {
                    final Date now = new Date();
                    // Dates are read from the same preferences, keyed by title, and parsed with
                    // "MMM dd, yyyy" in the default locale. A missing key gives "", which fails to
                    // parse and becomes now, so undated titles sort ahead of dated ones. Comparing
                    // right to left puts the later date first.
                    Collections.sort(arrManga, new Comparator<MangaItem>() {
                        public int compare(MangaItem left, MangaItem right) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            String leftUpdateDate =
                                    prefs.getString(left.title, "");
                            String rightUpdateDate =
                                    prefs.getString(right.title, "");
                            Date leftDate;
                            try {
                                leftDate = simpleDateFormat.parse(leftUpdateDate);
                            } catch (ParseException e) {
                                leftDate = now;
                                e.printStackTrace();
                            }
                            Date rightDate;
                            try {
                                rightDate = simpleDateFormat.parse(rightUpdateDate);
                            } catch (ParseException e) {
                                rightDate = now;
                                e.printStackTrace();
                            }
                            if (rightDate != null && leftDate != null) {
                                return rightDate.compareTo(leftDate);
                            }
                            return 0;
                        }
                    });
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return arrManga;
        }

        private FavoritesLoadTask(FragmentFavorites activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private static int compareByKey(MangaItem left, MangaItem right) {
            return left.title.compareTo(right.title);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Runs on the main thread and ignores the result if the fragment is gone or a newer
            // loadData call has replaced this task.
            FragmentFavorites fragment = activityRef.get();
            if (fragment != null && fragment.loadDataAsync == this) {
                fragment.showData(result);
            }
        }
    }

}
