/*
 * Shows the stored "FAVORITES" key list in a RecyclerView, with a filter for entries that have
 * updates, a user-chosen sort, and deletion in edit mode. Each load runs a LoadFavoritesTask on
 * AppCore.executor. The task builds one MangaItem per key in the background, filters and sorts the
 * items, and hands the list back to showData on the UI thread. loadDataAsync holds the newest
 * task, and only that task's result is displayed, so a superseded load is dropped.
 */
package com.lorberio.fr.activity;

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
import com.lorberio.fr.adapter.MangaAdap;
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
    /**
     * Toggled by the show/hide menu item and read by the background task for each key it visits.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Newest load task: onPostExecute compares itself to this field, and onDetach cancels it.
     */
    private LoadFavoritesTask loadDataAsync;

    /**
     * Refills arrManga in place rather than replacing it, so the list given to the adapter in
     * onCreateView stays the one shown, then clears the loading state and redraws.
     */
    private void showData(ArrayList<MangaItem> results) {

        arrManga.clear();
        arrManga.addAll(results);

        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();

    }

    /**
     * Empties the visible rows and the adapter's data right away, then reloads so the flipped
     * filter applies.
     */
    private void showUpdateOnly() {

        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppCore.executor);

    }

    /**
     * Reports section index 2 to the host; the cast requires the host activity to be Main.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Main mainActivity = ((Main) activity);
        mainActivity.onSectionAttached(2);

    }

    /*
     * VIEW CREATED
     * ----------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Before the list is wired, tasks still queued on the shared executor are dropped, and the
        // cast needs AppCore.executor to be a ThreadPoolExecutor; tasks already running are
        // unaffected. No data is loaded here, because onResume starts the first load.
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        setHasOptionsMenu(true);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        mangaListView = rootView.findViewById(R.id.fragment_main_list_manga);

        arrManga = new ArrayList<MangaItem>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);

        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;

        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;

    }

    /**
     * Static with a weak reference so a running task does not keep the fragment alive;
     * doInBackground catches every Throwable and returns the items gathered so far.
     */
    private static class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        private WeakReference<FragmentFavorites> fragmentRef;

        private LoadFavoritesTask(FragmentFavorites fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {

            ArrayList<MangaItem> results = new ArrayList<MangaItem>();

            try {

                ArrayList<String> mangaList = AppCore.getInstance().getStorage().getList("FAVORITES");

                for (String key : mangaList) {

                    // prevent use key string > 150 length
                    if (key.length() > 150) {
                        continue;
                    }

                    MangaItem manga = new MangaItem();
                    manga.title = key;

                    // With the filter on, only keys for which MangaParser.hasUpdate returns true
                    // are kept.
                    if (fragmentRef.get().isShowUpdateOnly) {

                        if (MangaParser.hasUpdate(key)) {
                            results.add(manga);
                        }

                    } else {
                        results.add(manga);
                    }

                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                // 1 sorts by title and 2 by the date stored under each title; any other value,
                // including the default 3, keeps the stored order.
                int sortPosition = prefs.getInt("OTHER_SORT", 3);

                if (sortPosition == 1) {

                    // String.compareTo is case-sensitive, so uppercase titles sort before
                    // lowercase ones.
                    Collections.sort(results, (MangaItem object1, MangaItem object2) -> object1.title.compareTo(object2.title));

                }

                if (sortPosition == 2) {

                    Collections.sort(results, new Comparator<MangaItem>() {

                        private final Date now = new Date();

                        @Override
                        public int compare(MangaItem object1, MangaItem object2) {

                            final String dateformat = "dd/MM/yy, HH:mm";

                            SimpleDateFormat sdf = new SimpleDateFormat(dateformat);

                            // A title with no stored date gets the default, which fails to parse
                            // and takes now instead. Now is fixed once per sort, so all such
                            // titles compare equal to each other and ahead of any earlier date.
                            String date1 = prefs.getString(object1.title, "");
                            String date2 = prefs.getString(object2.title, "");

                            Date thedate1;
                            Date thedate2;

                            try {
                                thedate1 = sdf.parse(date1);
                            } catch (ParseException e) {
                                thedate1 = now;
                                e.printStackTrace();
                            }

                            try {
                                thedate2 = sdf.parse(date2);
                            } catch (ParseException e) {
                                thedate2 = now;
                                e.printStackTrace();
                            }

                            if (thedate2 == null || thedate1 == null) {
                                return 0;
                            } else {
                                // The arguments are reversed, so the most recent date sorts first:
                                // a later stamp lands ahead of an earlier one.
                                return thedate2.compareTo(thedate1);
                            }

                        }

                    });

                }


            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            return results;

        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> results) {

            FragmentFavorites fragment = fragmentRef.get();
            // Skips the update when the fragment is gone or a later loadData call has replaced
            // this task, so an older list cannot overwrite a newer one. Cancelled tasks never get
            // here, as AsyncTask calls onCancelled instead.
            if (fragment != null && fragment.loadDataAsync == this) {
                fragment.showData(results);
            }

        }

    }

    @Override
    public void onDestroy() {

        // Releases the adapter through RecyclerHelper, as onDestroyView already did; both need
        // onCreateView to have set mangaListView.
        RecyclerView.Adapter adapter = mangaListView.getAdapter();

        RecyclerHelper.releaseAdapter(adapter);

        super.onDestroy();

    }

    /*
     * VIEW DESTROYED
     * ----------------------------------------------------------------------------------*/

    @Override
    public void onDestroyView() {

        RecyclerView.Adapter adapter = mangaListView.getAdapter();

        RecyclerHelper.releaseAdapter(adapter);

        super.onDestroyView();

    }

    @Override
    public void onDetach() {

        super.onDetach();

        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }

    }

    /*
     * MENU
     * ----------------------------------------------------------------------------------*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Each id is tested on its own, and notifyDataSetChanged below runs after every selection,
        // so rows redraw when edit mode is entered or left.
        if (id == R.id.action_showhide) {

            isShowUpdateOnly = !isShowUpdateOnly;

            if (isShowUpdateOnly) {

                // Full opacity marks the filter as on and alpha 100 as off, the same mapping
                // onPrepareOptionsMenu uses.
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

        if (id == R.id.action_delete) {

            // Removes each key picked in edit mode from the stored list and writes the list back.
            // ArrayList.remove drops only the first match, so a key stored twice keeps one copy.
            ArrayList<String> arrData = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");

            for (String key : mangaAdapter.editList) {
                arrData.remove(key);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", arrData);

            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;

            // arrManga is not cleared first, so the old rows stay visible until the reload's
            // result arrives.
            loadData().executeOnExecutor(AppCore.executor);

        }

        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem action_filter = menu.findItem(R.id.action_showhide);

        if (action_filter != null) {
            // Sets the filter icon to match the current filter state whenever the menu is prepared.
            action_filter.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);

    }

    /*
     * RESUME
     * ----------------------------------------------------------------------------------*/

    @Override
    public void onResume() {

        // Loads only while the list is empty, so a favorites list that is empty or fully filtered
        // out is reloaded on every resume; otherwise rows are only redrawn.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor);
        }

        mangaAdapter.notifyDataSetChanged();

        super.onResume();

    }

    /**
     * An AsyncTask runs only once, so each load needs a fresh instance; storing it marks it as the
     * one whose result will be shown.
     */
    private LoadFavoritesTask loadData() {

        loadDataAsync = new LoadFavoritesTask(this);

        return loadDataAsync;

    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

}
