/*
 * Shows the stored favorite titles as a RecyclerView list. A background FavoritesLoadTask reads
 * the "FAVORITES" list, can keep only titles that MangaParser reports as updated, sorts them by
 * the saved OTHER_SORT preference and passes the result to showData on the main thread. showData
 * refills arrManga in place, which is the list handed to MangaAdap in onCreateView, and then
 * notifies the adapter. Each reload goes through loadData, which cancels the previous task so that
 * only the newest one delivers results. The options menu toggles the update filter, switches edit
 * mode and deletes from storage the titles the adapter collected in editList.
 */
package com.lorberio.pt.activity;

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
import com.lorberio.module.MangaItem;
import com.lorberio.pt.adapter.MangaAdap;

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
     * List handed to the adapter in onCreateView and refilled in place later; it is null until
     * onCreateView runs.
     */
    private ArrayList<MangaItem> arrManga;
    /**
     * Loads and orders the favorites off the main thread. It holds the fragment only through a
     * WeakReference, so a pending task does not keep a destroyed fragment alive.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFavorites> hostFragment;

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            // Created outside the try so that whatever was gathered before a failure is still
            // returned and shown.
            ArrayList<MangaItem> mangaList = new ArrayList();
            try {
                ArrayList<String> favoritesTitles = AppCore.getInstance().getStorage().getList("FAVORITES");

                for (String item : favoritesTitles) {
                    // Stored titles longer than 150 characters are skipped entirely.
                    if (item.length()>150) continue;
                    MangaItem mangaItem = new MangaItem();
                    mangaItem.title = item;

                    // The filter flag is read from the fragment for each item. When it is set,
                    // only titles for which MangaParser.hasUpdate returns true are kept.
                    if(hostFragment.get().isShowUpdateOnly){
                        if(MangaParser.hasUpdate(item)){
                            mangaList.add(mangaItem);
                        }
                    }else{
                            mangaList.add(mangaItem);
                    }
                }

                // Get Manga Info
              final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
              // Sort mode 1 sorts by title and mode 2 by a stored date. Any other value, including
              // the default 3, keeps the order of the stored list.
              int sortType = prefs.getInt("OTHER_SORT", 3);

                if (sortType==1){
                    // String.compareTo orders by UTF-16 code units, so the sort is case-sensitive:
                    // "Zeta" sorts before "alpha".
                    Comparator comparator = (Comparator<MangaItem>) (first, second) -> first.title.compareTo(second.title);

                    Collections.sort(mangaList,comparator);
                }else if (sortType==2){
                    // Captured once so that every unreadable date falls back to the same instant
                    // during one sort.
                    final Date now = new Date();
                    Comparator comparator = new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem first, MangaItem second) {
                            // Each title's date string is tried first as "Jan 05, 2020" and then
                            // as "05/01/2020". No Locale is passed, so month names are matched in
                            // the default locale. New formatters are built for every comparison.
                            SimpleDateFormat df1 = new SimpleDateFormat("MMM dd, yyyy");
                            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");

                            // The date for each title is stored in the same preferences file under
                            // the title itself. A missing key yields "", which matches neither
                            // format and falls back to now.
                            String s1 = prefs.getString(first.title,"");
                            String s2 = prefs.getString(second.title,"");

                            Date date1=null;
                            Date date2=null;

                            try {
                                date1 = df1.parse(s1);
                            } catch (ParseException e1) {
                                try{
                                    date1 = df2.parse(s1);
                                }catch (ParseException e2){
                                date1 = now;
                                e1.printStackTrace();
                                }
                            }

                            try {
                                date2 = df1.parse(s2);
                            } catch (ParseException el) {
                                try {
                                    date2 = df2.parse(s2);
                                } catch (ParseException e2) {
                                    date2 = now;
                                    el.printStackTrace();
                                }
                            }

                            if(date2==null||date1==null){
                                return 0;
                            }

                            // The reversed arguments put the newest date first. For example, "Jan
                            // 05, 2020" against "10/02/2020" (10 February) puts the second title
                            // first. A title with no readable date counts as now and rises to the
                            // top.
                            return date2.compareTo(date1);
                        }
                    };

                    Collections.sort(mangaList,comparator);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return mangaList;
        }


        @Override
        protected void onPostExecute(ArrayList<MangaItem> mangaList) {
            // Null once the fragment has been collected. AsyncTask does not call onPostExecute for
            // a cancelled task, so a replaced task never reaches showData.
            FragmentFavorites host = hostFragment.get();
            if (host != null) {
                host.showData(mangaList);
            }
        }

        private FavoritesLoadTask(FragmentFavorites context) {
            hostFragment = new WeakReference(context);
        }
    }


    private MangaAdap mangaAdapter;
    private FavoritesLoadTask loadDataAsync;
    private RecyclerView mangaListView;
    /**
     * Set from the menu on the main thread and read by the load task on its background thread.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Replaces the contents of arrManga rather than the list itself. isLoading is cleared before
     * the adapter is notified.
     */
    private void showData(ArrayList<MangaItem> mangaList) {
        // Show it

        this.arrManga.clear();
        this.arrManga.addAll(mangaList);

        mangaAdapter.isLoading = false;

        mangaAdapter.notifyDataSetChanged();

    }

    /**
     * Empties the list and the adapter's data first, so the old rows disappear while the filtered
     * reload runs.
     */
    private void showUpdateOnly() {

        // Clear
        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();

        // Start load again
        loadData().executeOnExecutor(AppCore.executor, new String[]{});
    }

    /**
     * Requires the host to be Main; any other activity throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2131624073, viewGroup, false);

        setHasOptionsMenu(true);

        // Remove Old Actions
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AppCore.executor;
        // Drops every queued but not yet started task on the shared executor; tasks already
        // running are left alone. AppCore.executor must be a ThreadPoolExecutor or the cast
        // throws.
        executor.getQueue().clear(); // Clean!

        mangaListView = view.findViewById(R.id.listView);

        this.arrManga = new ArrayList<>();
        // The values -1 and null are passed to MangaAdap as they stand.
        this.mangaAdapter = new MangaAdap(getActivity(), this.arrManga, -1, null);
        this.mangaAdapter.editMode = false;
        this.mangaAdapter.favoriteMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mangaListView.setLayoutManager(layoutManager);
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));

        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return view;
    }

    @Override
    public void onDestroy() {
        // Both onDestroyView and onDestroy pass the list's current adapter to
        // RecyclerHelper.releaseAdapter.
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
        if (loadDataAsync != null) {
            // Interrupts a running load so that it cannot post results into a detached fragment.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Toggles the filter, sets the icon fully opaque (255) when only updated titles are shown
        // and dims it to 100 otherwise, then reloads.
        if (id == R.id.filter) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.edit) {
            this.mangaAdapter.editMode = true;
        }

        if (id == R.id.normal) {
            this.mangaAdapter.editMode = false;
        }

        // Reads the stored list, removes each title selected in the adapter's editList and writes
        // the list back. ArrayList.remove drops only the first occurrence, so a duplicated title
        // keeps its other copies.
        if (id == R.id.delete) {
            ArrayList<String> arrString = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");

            for (String title : this.mangaAdapter.editList) {

                if (arrString.contains(title)) {
                    arrString.remove(title);
                }

            }

            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", arrString);


            // Marks the shared data as changed after the write.
            AppCore.getInstance().setDataChanged(getContext(), true);

            // Clean!
            this.mangaAdapter.editMode = false;
            this.mangaAdapter.favoriteMode = true;
            // Reloads from storage without clearing arrManga first, so the old rows stay visible
            // until showData replaces them.
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }

        // Runs for every menu item, so edit-mode changes redraw at once.
        this.mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.filter);
        if (item != null) {
            // Reapplies the filter icon's alpha whenever the menu is rebuilt, keeping it in step
            // with isShowUpdateOnly.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100); // 0-255
        }
        super.onPrepareOptionsMenu(menu);


    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so returning to the fragment keeps the data already
        // shown.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    // Async Task
    private FavoritesLoadTask loadData() {
        // Cancels any previous task before creating a new one, so at most one load can deliver
        // results. The returned task is not started here; every caller runs it on
        // AppCore.executor.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        FavoritesLoadTask task = new FavoritesLoadTask(this);
        loadDataAsync = task;
        return task;
    }

    public static FragmentFavorites newInstance() {
        FragmentFavorites fragment = new FragmentFavorites();
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
