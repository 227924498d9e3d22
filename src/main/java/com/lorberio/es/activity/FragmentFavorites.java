/*
 * Shows the stored favorites list in a RecyclerView and lets the user filter it, edit it and
 * remove entries. Each load runs LoadFavoritesTask on AppCore.executor, which builds items from
 * the "FAVORITES" storage list, sorts them by the "OTHER_SORT" preference and hands them to
 * showData on the UI thread. The fragment and its task share isShowUpdateOnly and loadDataAsync:
 * the task reads the filter flag while it runs, and its result is shown only if it is still the
 * task held in loadDataAsync. arrManga is the same list object the adapter was built with, so each
 * load refills it in place and then notifies the adapter.
 */
package com.lorberio.es.activity;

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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.es.R;
import com.lorberio.es.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.RecyclerHelper;
import app.util.MangaParser;

public class FragmentFavorites extends Fragment {
    private RecyclerView mangaListView;
    /**
     * When true, loads keep only links for which MangaParser.hasUpdate returns true; the menu
     * toggles it and the background task reads it.
     */
    private boolean isShowUpdateOnly = false;
    private MangaAdap mangaAdapter;
    /**
     * Backing list given to the adapter in onCreateView; it is cleared and refilled rather than
     * replaced, so the adapter keeps seeing the current data.
     */
    private ArrayList<MangaItem> arrManga;
    /**
     * Most recently created load; onPostExecute compares itself against it to drop older results,
     * and onDetach cancels it.
     */
    private LoadFavoritesTask loadDataAsync;

    @Override
    public void onAttach(final Activity activity) {
        // Reports section 2 to the host; the cast requires the host activity to be Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // Clearing the shared executor's queue drops tasks that other screens queued but that have
        // not started yet; running tasks continue. The cast fails if executor is not a
        // ThreadPoolExecutor.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();


        mangaListView = rootView.findViewById(R.id.lstManga);
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), this.arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;

        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    /**
     * Empties arrManga and the adapter before loading, so entries from the previous filter
     * disappear at once while the new load, which reads the just-toggled isShowUpdateOnly, runs.
     */
    private void showUpdateOnly() {
        this.arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        this.loadData().executeOnExecutor(AppCore.executor);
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
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a load that
        // finishes after detach does not reach showData.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_mark_as_round) {
            // Each press flips the filter; icon alpha 255 marks it on and 100 marks it off, the
            // same values onPrepareOptionsMenu restores.
            this.isShowUpdateOnly = !this.isShowUpdateOnly;

            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.action_cancel) {
            mangaAdapter.editMode = false;
        }

        if (id == R.id.action_DONE) {

            // Each URL selected in the adapter's editList is removed from the stored list
            // (ArrayList.remove drops one occurrence per call), the list is written back, and
            // AppCore's data-changed flag is set.
            final ArrayList<String> lst = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");

            for (final String SelectedItem : mangaAdapter.editList) {
                lst.remove(SelectedItem);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", lst);
            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;

            // arrManga is not cleared here; the old rows stay visible until showData replaces them
            // with the reloaded list.
            this.loadData().executeOnExecutor(AppCore.executor);

        }

        // Runs for every menu item, so the editMode changes from edit and cancel are redrawn.
        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem update = menu.findItem(R.id.action_mark_as_round);

        if (update != null){
            // Reapplies the alpha from isShowUpdateOnly whenever the menu is rebuilt, so the icon
            // keeps matching the filter state.
            update.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Loads only when nothing is shown, so an empty result starts a fresh load on each resume.
        if (arrManga.size() == 0) {
            this.loadData().executeOnExecutor(AppCore.executor);
        }

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * The previous task is not cancelled here; if it finishes later, the loadDataAsync check in
     * onPostExecute drops its result.
     */
    private LoadFavoritesTask loadData() {
        loadDataAsync = new LoadFavoritesTask(this);
        return loadDataAsync;
    }

    private static class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFavorites> fragmentRef;

        private LoadFavoritesTask(FragmentFavorites fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Orders newest first by returning date2.compareTo(date1). Each item's time is read from
         * the preferences under its url. Strings longer than 12 characters are parsed as
         * "yyyy-MM-dd HH:mm:ss" (19 characters), and shorter ones as "MMM dd, yyyy" (12
         * characters). A missing or unparsable time counts as now, so that item sorts ahead of any
         * item with an earlier stored time. The caller creates now once per sort, so all such
         * items compare equal to each other.
         */
        private static int compareByDate(final SharedPreferences pref, final Date now, final MangaItem lhs, final MangaItem rhs) {

            final SimpleDateFormat databaseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            Date date1, date2;
            final String time1 = pref.getString(lhs.url, "");
            final String time2 = pref.getString(rhs.url, "");
            try {
                date1 = (time1.length() > 12) ? databaseFormat.parse(time1) : sdf.parse(time1);
            } catch (ParseException e) {
                date1 = now;
                e.printStackTrace();
            }

            try {
                date2 = (time2.length() > 12) ? databaseFormat.parse(time2) : sdf.parse(time2);
            } catch (ParseException e) {
                date2 = now;
                e.printStackTrace();
            }

            if (date2 != null && date1 != null) {
                return date2.compareTo(date1);
            }
            return 0;
        }

        /**
         * Orders by the url string, compared lexicographically and case-sensitively.
         */
        private static int compareByTitle(final MangaItem lhs, final MangaItem rhs) {
            return lhs.url.compareTo(rhs.url);
        }

        protected ArrayList<MangaItem> doInBackground(final String... params) {
            final ArrayList<MangaItem> favorites = new ArrayList<>();
            try {
                // Links longer than 150 characters are skipped; every kept link becomes a
                // MangaItem with only its url set.
                for (final String link : AppCore.getInstance().getStorage().getList("FAVORITES")) {
                    if (link.length() > 150)
                        continue;

                    final MangaItem aManga = new MangaItem();
                    aManga.url = link;

                    // If the fragment has been collected, get() returns null, and the exception
                    // goes to the catch below, which returns the items gathered so far.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (MangaParser.hasUpdate(link)) {
                            favorites.add(aManga);
                        }
                    } else {
                        favorites.add(aManga);
                    }
                }

                final SharedPreferences pref = MyApplication.getContext().getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                // Mode 1 sorts by url and mode 2 by stored time; the default 3, like any other
                // value, keeps the storage order.
                final int sortMode = pref.getInt("OTHER_SORT", 3);

                switch (sortMode) {
                    case 1:
                        Collections.sort(favorites, (lhs, rhs) -> compareByTitle(lhs, rhs));
                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(favorites, (lhs, rhs) -> compareByDate(pref, now, lhs, rhs));
                        break;
                }
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
            return favorites;
        }

        protected void onPostExecute(final ArrayList<MangaItem> result) {
            final FragmentFavorites fragment = fragmentRef.get();
            // Only the latest task shows its result, so a slower earlier load cannot overwrite a
            // newer list, and nothing is shown once the fragment is gone.
            if (fragment != null && fragment.loadDataAsync == this) {
                fragment.showData(result);
            }
        }
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showData(final ArrayList<MangaItem> result) {
        // replace the existing list with the new data
        arrManga.clear();
        arrManga.addAll(result);

        // notify the adapter that data has been updated
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }
}
