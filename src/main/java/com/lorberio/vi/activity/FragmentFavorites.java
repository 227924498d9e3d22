/*
 * Shows the user's stored favorites as a list of manga rows, loading and sorting them off the main
 * thread. onCreateView builds an adapter over arrManga, and onResume starts a LoadFavoritesTask
 * while that list is empty. The task reads the "FAVORITES" list from storage, builds a title-only
 * MangaItem per entry, applies the update-only filter, and sorts by the "OTHER_SORT" preference;
 * onPostExecute passes the result to showData, which replaces the list contents. Menu actions
 * toggle the filter, switch the adapter's edit mode, and on save remove the edited titles from
 * storage before reloading; loadData cancels any earlier task first.
 */
package com.lorberio.vi.activity;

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
import com.lorberio.module.MangaItem;
import com.lorberio.vi.adapter.MangaAdap;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class FragmentFavorites extends Fragment {
    private RecyclerView mangaListView;
    private boolean isShowUpdateOnly = false;
    /**
     * The adapter is constructed over this same list, so showData changes it in place instead of
     * handing the adapter a new list.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * The most recent load task; loadData cancels the previous one before replacing it, and
     * onDetach cancels it.
     */
    private LoadFavoritesTask loadDataAsync;

    /**
     * Replaces the whole list with the task result, so a reload never duplicates rows, and clears
     * the adapter's isLoading flag.
     */
    private void showData(ArrayList<MangaItem> listData) {
        arrManga.clear();
        arrManga.addAll(listData);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Empties both the list and the adapter's data before reloading, so unfiltered rows are not
     * shown while the filtered load runs; the task reads isShowUpdateOnly in the background.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor, new String[]{});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fav, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        mangaListView = rootView.findViewById(R.id.listview);
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // favoriteMode makes the shared adapter behave as the favorites list rather than the
        // follow or home list.
        mangaAdapter.favoriteMode = true;

        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // mangaListView is still set here after onDestroyView, so the adapter is released in both
        // callbacks.
        RecyclerHelper.releaseAdapter( mangaListView.getAdapter());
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
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
            // run onPostExecute, so a late result cannot reach a detached fragment.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_showupdate) {
            // Each press flips the filter; the icon is fully opaque (255) when on and dimmed (100)
            // when off, and the list reloads in both cases.
            isShowUpdateOnly = !isShowUpdateOnly;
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

        if (id == R.id.action_save) {
            ArrayList<String> listNewfav = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");
            // List.remove(Object) drops only the first match, so a title stored twice keeps one
            // copy after a single save.
            for (String itemNewFav : mangaAdapter.editList) {
                listNewfav.remove(itemNewFav);
            }
            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", listNewfav);
            // Marks stored data as changed so other screens can tell the favorites were edited.
            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            // arrManga is not cleared here, so the old rows stay visible until showData replaces
            // them with the reloaded list.
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }

        // Runs after every menu item so edit-mode changes are redrawn even when no reload starts.
        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showupdate);

        if (item != null) {
            // Reapplies the alpha whenever the menu is rebuilt, keeping the icon in step with
            // isShowUpdateOnly.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, so returning to the screen keeps existing rows; with
        // no favorites stored, every resume loads again.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }

        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Returns a task that has not started; callers must execute it on AppCore.executor, and
     * cancelling the old one means its result is dropped.
     */
    private LoadFavoritesTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new LoadFavoritesTask(this);

        return loadDataAsync;
    }

    public static FragmentFavorites newInstance() {
        FragmentFavorites fragment = new FragmentFavorites();

        return fragment;
    }

    private static class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        /**
         * A weak reference keeps the running task from holding the fragment in memory after it is
         * gone.
         */
        private WeakReference<FragmentFavorites> fragmentRef;

        private LoadFavoritesTask(FragmentFavorites context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> arrData = new ArrayList<>();

            try {

                List<String> listFavor = AppCore.getInstance().getStorage().getList("FAVORITES");

                for (String element : listFavor) {

                    // Entries longer than 150 characters are skipped and never shown.
                    if (element.length() > 150) continue;

                    MangaItem newItem = new MangaItem();
                    newItem.title = element;

                    // hasUpdate is called only while the filter is on, because && stops at a false
                    // first operand.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(element)) {
                        continue;
                    }

                    arrData.add(newItem);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaVietInfo", 0);
                // The default 3 matches neither branch, so the list keeps the order it has in
                // storage.
                int sortType = prefs.getInt("OTHER_SORT", 3);

                if (sortType == 1) {
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                    // uppercase letters have lower code points.
                    Collections.sort(arrData, (left, right) -> compareByTitle(left, right));
                }

                else if (sortType == 2) {

                    // One shared instant is used for every unparsable date, so all such titles
                    // compare as equal to each other.
                    final Date now = new Date();
                    Collections.sort(arrData, new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem mangaL, MangaItem mangaR) {

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                            // The last-update time is stored under the manga title as a key in the
                            // same preferences file; a missing key yields "".
                            String lastUpdateL = prefs.getString(mangaL.title, "");
                            String lastUpdateR = prefs.getString(mangaR.title, "");

                            Date dateL;
                            Date dateR;
                            try {
                                dateL = sdf.parse(lastUpdateL);
                            } catch (ParseException ex) {
                                // An empty or malformed value fails to parse and counts as now,
                                // placing titles with no recorded update among the newest.
                                dateL = now;
                                ex.printStackTrace();
                            }
                            try {
                                dateR = sdf.parse(lastUpdateR);
                            } catch (ParseException ex) {
                                dateR = now;
                                ex.printStackTrace();
                            }
                            if (dateR != null && dateL != null) {
                                // Comparing right to left gives descending order, so the most
                                // recently updated title comes first.
                                return dateR.compareTo(dateL);
                            }
                            return 0;
                        }
                    });
                }

            } catch (Throwable e) {
                // Any failure, from storage, the filter or the sort, is printed and the items
                // gathered so far are returned, possibly unsorted.
                e.printStackTrace();
            }
            return arrData;
        }

        private static int compareByTitle(final MangaItem left, final MangaItem right) {

            return left.title.compareTo(right.title);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // If the fragment has already been collected the result is dropped.
            FragmentFavorites fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showData(result);
            }
        }
    }
}
