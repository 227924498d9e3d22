/*
 * Shows the followed titles stored under the "FOLLOW" storage key in a RecyclerView. It can filter
 * to titles that MangaParser reports as updated, and it has an edit mode for removing titles.
 * FollowLoadTask does the loading on AppCore.executor: its background step builds MangaItems from
 * the stored titles and sorts them by a saved preference, then onPostExecute passes the list to
 * showData, which refills the shared arrManga and refreshes the adapter. loadData cancels any
 * earlier task before creating a new one, and a cancelled AsyncTask does not run onPostExecute.
 * Menu actions toggle the filter, switch edit mode, or remove the selected titles and reload.
 */
package com.lorberio.pl.activity;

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
import com.lorberio.pl.adapter.MangaAdap;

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

public class FragmentFollow extends Fragment {

    /**
     * Created once in onCreateView and handed to MangaAdap; after that it is only cleared and
     * refilled, never reassigned.
     */
    private ArrayList<MangaItem> arrManga; //ArrayList manga
    private RecyclerView mangaListView; //liste d'affichage de manga
    private MangaAdap mangaAdapter; //Adapteur pour la liste de manga
    /**
     * Read by FollowLoadTask on its background thread to decide whether to drop titles without
     * updates; toggled by the show-update menu action.
     */
    private boolean isShowUpdateOnly = false;
    /**
     * Most recent load task, kept so loadData and onDetach can cancel it.
     */
    private FollowLoadTask loadDataAsync;

    /**
     * Runs on the main thread from onPostExecute, replacing the whole list rather than appending,
     * and clears the adapter's isLoading flag.
     */
    private void showData(ArrayList<MangaItem> result) {
        arrManga.clear();
        arrManga.addAll(result);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Show Only Update Manga
     */
    private void showUpdateOnly() {
        // Empties both the fragment list and the adapter's own data before reloading, so entries
        // loaded under the previous filter state are not shown while the new load runs.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * The cast requires the host activity to be Main, otherwise attaching throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //add content
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        // Menu callbacks are only delivered after this call; the next step drops every task still
        // waiting in the executor queue, so loads queued by an earlier screen never start, though
        // tasks already running continue.
        setHasOptionsMenu(true);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        mangaListView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        arrManga = new ArrayList<>();
        //set adapter
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        // Starts in the normal follow view; the edit and cancel menu actions flip editMode later.
        mangaAdapter.editMode = false;
        mangaAdapter.followMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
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
        // Cancelling here keeps a pending load from calling showData after the fragment has left
        // its activity.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is tested separately, and the final notifyDataSetChanged runs for every item, so
        // an editMode change is redrawn at once.
        int id = item.getItemId();
        //if show manga that have Update
        if (id == R.id.action_showupdate_follow) {
            // Full icon alpha marks the filter as on and 100 marks it off. onPrepareOptionsMenu
            // sets the same alpha from the current state.
            this.isShowUpdateOnly = !this.isShowUpdateOnly;
            if (this.isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            // Reloads whether the filter was just turned on or off; the task reads the new
            // isShowUpdateOnly value.
            showUpdateOnly();
        }
        if (id == R.id.action_edit_follow) {
            mangaAdapter.editMode = true;
        }
        if (id == R.id.action_cancel_follow) {
            mangaAdapter.editMode = false;
        }
        // Removes every title in the adapter's editList from the stored follow list and writes it
        // back; List.remove(Object) drops only the first equal entry, so a duplicated title would
        // need removing twice.
        if (id == R.id.action_remove_follow) {
            ArrayList<String> followList = AppCore.getInstance().getStorage(getActivity())
                    .getList("FOLLOW");
            for (String rmManga : mangaAdapter.editList) {
                //remove item with name is rmManga
                followList.remove(rmManga);
            }
            AppCore.getInstance().getStorage(getActivity())
                    .putList("FOLLOW", followList);
            // Flags through AppCore that stored data has changed, then leaves edit mode and
            // reloads from storage.
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor);
        }
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showupdate_follow);
        if (item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only while the list is empty, such as the first resume after onCreateView; an
        // empty follow list therefore triggers a fresh load on every resume.
        if (arrManga.size() == 0)
            loadData().executeOnExecutor(AppCore.executor);
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * An AsyncTask can run only once, so each load needs a new instance; the task is returned
     * unstarted and the caller must call executeOnExecutor.
     */
    private FollowLoadTask loadData() {
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentFollow.
     */
    public static FragmentFollow newInstance() {
        FragmentFollow fragment = new FragmentFollow();
        return fragment;
    }

    /**
     * Holds the fragment through a WeakReference so a pending load does not keep it from being
     * collected.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        private WeakReference<FragmentFollow> fragmentRef;

        private FollowLoadTask(FragmentFollow context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            //result list manga
            ArrayList<MangaItem> arr = new ArrayList<>();
            try {
                //get list follow manga
                final ArrayList<String> mangaFollow = AppCore.getInstance().getStorage()
                        .getList("FOLLOW");
                // Titles longer than 150 characters are skipped; each stored title serves as both
                // display text and lookup key.
                for (String manga : mangaFollow) {
                    //skip entries that are too long
                    if (manga.length() > 150)
                        continue;
                    //create new Item
                    MangaItem newManga = new MangaItem();
                    newManga.title = manga;
                    //if only show update
                    if (fragmentRef.get().isShowUpdateOnly) {
                        // hasUpdate is called once per title, only when the filter is on.
                        if (!MangaParser.hasUpdate(manga))
                            continue;
                    }
                    //add new Item to Arraylist
                    arr.add(newManga);
                }
                //get Preference setting about sort other type
                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences(
                        "MangaPolishInfo", Context.MODE_PRIVATE);
                // Any value other than 1 or 2, including the default 3, leaves the list in storage
                // order.
                int sortOther = prefs.getInt("OTHER_SORT", 3);

                //sort base on setting
                switch (sortOther) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
                        // because uppercase code points come first.
                        Collections.sort(arr, (l,r)-> l.title.compareTo(r.title));
                        break;
                    case 2:
                        // Computed once so every unparsable timestamp falls back to the same
                        // instant and compares equal.
                        final Date now = new Date();
                        Collections.sort(arr, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem o1, MangaItem o2) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                // Each title's saved timestamp is read from the same preferences
                                // under the title as key; a missing value gives "", which fails to
                                // parse and becomes now, so such titles sort as newest.
                                String chapTime1 = prefs.getString(o1.title, "");
                                String chapTime2 = prefs.getString(o2.title, "");
                                Date date1;
                                Date date2;
                                try {
                                     date1 = sdf.parse(chapTime1);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                     date2 = sdf.parse(chapTime2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                // Comparing date2 to date1 reverses the order, so later timestamps
                                // come first.
                                if (date2 != null && date1 != null)
                                    return date2.compareTo(date1);
                                return 0;
                            }
                        });
                        break;
                }

            } catch (Throwable e) {
                // Any error ends the work early and the list built so far is returned as it
                // stands.
                e.printStackTrace();
            }
            return arr;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Not called when the task was cancelled.
            fragmentRef.get().showData(result);
        }
    }
}
