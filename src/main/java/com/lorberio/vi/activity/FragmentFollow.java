/*
 * Shows the user's followed manga as a list, loading and sorting them on a background executor.
 * onCreateView builds an adapter over arrManga in follow mode, and onResume starts a
 * LoadFollowTask while the list is empty. The task reads the "FOLLOW" list from storage, makes a
 * title-only MangaItem per entry, filters to updated titles when requested, and sorts by the
 * "OTHER_SORT" preference before showData replaces the list contents on the main thread. Menu
 * actions toggle the update filter, switch edit mode, and on save remove the edited titles from
 * storage, clear the list and reload; loadData cancels any task still running.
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

public class FragmentFollow extends Fragment {
    private RecyclerView mangaListView;
    private boolean isShowUpdateOnly = false;

    /**
     * The adapter is built over this list, so showData fills it in place and then notifies the
     * adapter.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * Holds the latest task so loadData and onDetach can cancel it.
     */
    private LoadFollowTask loadDataAsync;

    /**
     * Replaces rather than appends, so repeated loads never stack duplicate rows; also clears the
     * adapter's isLoading flag.
     */
    private void showData(ArrayList<MangaItem> listData) {
        arrManga.clear();
        arrManga.addAll(listData);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the rows and the adapter's data before reloading, so the previous filter's rows
     * disappear at once.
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
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        mangaListView = rootView.findViewById(R.id.listview);
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // followMode switches the shared adapter into its follow-list behaviour.
        mangaAdapter.followMode = true;

        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter is released both here and in onDestroyView, using the RecyclerView field
        // that is still set.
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
            // A cancelled AsyncTask skips onPostExecute, so its result is not delivered after
            // detach.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_showupdate) {
            // Flips the update-only filter; alpha 255 marks it on and 100 marks it off, and both
            // states trigger a reload.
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

            ArrayList<String> listNewFollow = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
            // remove(Object) deletes only the first matching title, so a title stored twice keeps
            // one copy after a single save.
            for (String itemNewFollow : mangaAdapter.editList) {
                listNewFollow.remove(itemNewFollow);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", listNewFollow);
            // Flags stored data as changed so other screens can tell the follow list was edited.
            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // The list is emptied before the reload, so removed titles vanish immediately instead
            // of lingering until the task finishes.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }

        // Runs for every menu item so edit-mode changes are redrawn.
        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showupdate);

        if (item != null) {
            // Keeps the filter icon's alpha consistent with isShowUpdateOnly whenever the menu is
            // prepared again.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // Loads only when nothing is shown; an empty follow list therefore reloads on every
        // resume.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }
        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * The returned task has not started; callers execute it on AppCore.executor, and the cancelled
     * predecessor's result is dropped.
     */
    private LoadFollowTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new LoadFollowTask(this);

        return loadDataAsync;
    }

    public static FragmentFollow newInstance() {
        FragmentFollow fragment = new FragmentFollow();

        return fragment;
    }

    private static class LoadFollowTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        /**
         * Weak reference so the background task does not keep the fragment alive.
         */
        private WeakReference<FragmentFollow> fragmentRef;

        private LoadFollowTask(FragmentFollow context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> arrData = new ArrayList<>();

            try {

                List<String> listFollow = AppCore.getInstance().getStorage().getList("FOLLOW");

                for (String element : listFollow) {

                    // Stored entries over 150 characters are skipped.
                    if (element.length() > 150) continue;

                    MangaItem newItem = new MangaItem();
                    newItem.title = element;

                    // MangaParser.hasUpdate runs only while the filter is on, because && stops at
                    // a false first operand.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(element)) {
                        continue;
                    }

                    arrData.add(newItem);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaVietInfo", 0);
                // Sort type 1 is by title, 2 by stored update time; the default 3 keeps storage
                // order.
                int sortType = prefs.getInt("OTHER_SORT", 3);

                if (sortType == 1) {
                    // Case-sensitive order: "Zeta" precedes "alpha" because uppercase code points
                    // are lower.
                    Collections.sort(arrData, (left, right) -> compareByTitle( left,  right));

                }
                else if (sortType == 2) {

                    // A single shared instant for unparsable dates makes those titles compare as
                    // equal to one another.
                    final Date now = new Date();
                    Collections.sort(arrData, new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem mangaL, MangaItem mangaR) {

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                            // Each title's last-update time is read from the same preferences
                            // file, keyed by the title; absent keys give "".
                            String lastUpdateL = prefs.getString(mangaL.title, "");
                            String lastUpdateR = prefs.getString(mangaR.title, "");

                            Date dateL;
                            Date dateR;
                            try {
                                dateL = sdf.parse(lastUpdateL);
                            } catch (ParseException ex) {
                                // A missing or malformed date counts as now, so titles with no
                                // record sort among the most recent.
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
                                // Right compared to left yields newest-first order.
                                return dateR.compareTo(dateL);
                            }
                            return 0;
                        }
                    });
                }

            } catch (Throwable e) {
                // Any error while reading, filtering or sorting is printed, and the partial list
                // built so far is returned.
                e.printStackTrace();
            }
            return arrData;
        }

        private static int compareByTitle(final MangaItem left, final MangaItem right) {

            return left.title.compareTo(right.title);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Delivers the sorted list to the fragment, which replaces its rows with it.
            fragmentRef.get().showData(result);
        }
    }
}
