/*
 * Shows the titles the user follows, read from the FOLLOW key in storage. FollowLoadTask runs on
 * AppCore.executor, filters the names to updated ones when the filter is on, sorts them by the
 * OTHER_SORT preference and passes the list to showData. showData refills the list that backs the
 * adapter. Menu actions toggle the filter, switch the adapter's edit mode, or remove the edited
 * names from storage and reload. loadData cancels the previous task before recording a new one, so
 * the fragment only ever tracks one task.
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

public class FragmentFollow extends Fragment {
    /**
     * Backing list handed to mangaAdapter; it is only reassigned in onCreateView, and showData
     * refills it in place so the adapter sees new rows after notifyDataSetChanged.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;

    /**
     * Filter flag read by the background task; when set, only names that MangaParser.hasUpdate
     * accepts are kept.
     */
    private boolean isShowUpdateOnly = false;
    private FollowLoadTask loadDataAsync;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);

        //Drop queued load tasks
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = view.findViewById(R.id.manga_list);
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // The adapter starts outside edit mode with followMode set.
        mangaAdapter.followMode = true;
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
        // cancel(true) may interrupt the running load, and AsyncTask then skips onPostExecute for
        // it.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            // The icon alpha shows the filter state: 255 when only updated titles are shown, 100
            // otherwise; onPrepareOptionsMenu restores the same value on menu rebuild.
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
            // Deletes one occurrence of each name from editList out of the stored FOLLOW list and
            // saves it, flags the data as changed and leaves edit mode. Unlike a plain reload, it
            // empties the rows at once before the new task runs.
            ArrayList<String> arrRemove = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
            for (String name : mangaAdapter.editList) arrRemove.remove(name);
            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", arrRemove);
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor);
        }

        // Applies to every menu item, so edit and cancel show their effect immediately.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_filter);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // The load starts only while the list is empty; an empty follow list therefore triggers a
        // fresh load on each resume.
        if (arrManga.size() == 0) loadData().executeOnExecutor(AppCore.executor);
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private FollowLoadTask loadData() {
        // Only the last task is remembered; an earlier one is cancelled so its result never shows.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    private void showData(ArrayList<MangaItem> chList) {
        // Replaces the rows wholesale with the task result and clears the adapter's isLoading
        // flag.
        arrManga.clear();
        arrManga.addAll(chList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly() {
        // Empties rows and adapter data before starting the filtered load, so stale titles are not
        // shown while it runs.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * Static nested task that reaches the fragment through a weak reference, so the load does not
     * keep it in memory.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFollow> fragmentRef;

        private FollowLoadTask(FragmentFollow fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> arrItem = new ArrayList<>();

            try {
                ArrayList<String> names = AppCore.getInstance().getStorage().getList("FOLLOW");
                for (String name : names) {
                    // Names over 150 characters are left out of the list.
                    if (name.length() > 150) continue;
                    MangaItem item = new MangaItem();
                    item.title = name;
                    // If the fragment has been collected, reading the flag throws; the catch below
                    // returns whatever was collected before that, without sorting.
                    if (!fragmentRef.get().isShowUpdateOnly || MangaParser.hasUpdate(name))
                        arrItem.add(item);
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaDeutschInfo", 0);
                // OTHER_SORT value 1 orders by title, 2 by the stored date for each title, newest
                // first; every other value, including the default 3, keeps the stored order.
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

                                // Each title's date comes from the preference named after it, in
                                // "MMM dd, yyyy" form. An absent value (empty string) or bad text
                                // is treated as the current time, so such titles sort ahead of
                                // titles with any earlier stored date.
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
            // Dereferences the weak reference without a check; a cancelled task never gets here
            // because AsyncTask calls onCancelled instead.
            fragmentRef.get().showData(chList);
        }
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

}
